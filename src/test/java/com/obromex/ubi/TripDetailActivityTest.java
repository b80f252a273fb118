/*
 * Opens the trip detail screen for seeded vehicles and trips after filling the app's data store by
 * calling request classes' loadDataFromNetwork directly. Starting the screen while holding the
 * server's monitor lets a test see the first bind from the store before any server answer arrives.
 * settle then waits for the spice manager's queues to empty, so the follow-up requests are done.
 * Assertions read text through texts, which flattens a view tree, the map through reflection, and
 * dialogs by fragment tag.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.DriverRequest;
import com.obromex.dd.networking.requests.FeedbackRequest;
import com.obromex.dd.networking.requests.TripVehicleRequest;
import com.obromex.dd.networking.requests.TripsRequest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** TripDetailActivity on the server and Maps stand-ins; the store is seeded by the app's own requests. */
public class TripDetailActivityTest extends AppTestBase {
    /**
     * Both fields are replaced by each show, so helpers always act on the latest screen.
     */
    private TripDetailActivity a;
    private View v;

    /**
     * The vehicle and then its trips are loaded synchronously on the test thread into the data
     * store.
     */
    private void seed(long vehicle) throws Exception {
        new TripVehicleRequest(vehicle).loadDataFromNetwork();
        new TripsRequest(vehicle, false).loadDataFromNetwork();
    }

    private void open(long vehicle, long trip) throws Exception {
        seed(vehicle);
        synchronized (server) {
            // The monitor is held across start, so anything bound at this point came from the
            // store.
            start(vehicle, trip);
        }
    }

    private void start(long vehicle, long trip) {
        show(create(vehicle, trip));
    }

    /**
     * Only onCreate runs here, so a test can act between creation and onStart.
     */
    private ActivityController<TripDetailActivity> create(long vehicle, long trip) {
        return Robolectric.buildActivity(TripDetailActivity.class, new Intent(app, TripDetailActivity.class)
                .putExtra("_id", vehicle).putExtra("tripId", trip)).create();
    }

    /** The rest of setup(): start (which sends the vehicle lookup), resume and show. */
    private void show(ActivityController<TripDetailActivity> created) {
        a = created.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        v = a.getWindow().getDecorView();
    }

    /**
     * There are three passes because answers handled after a count of zero can queue further
     * requests.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            waitFor(() -> a.spiceManager.getPendingRequestCount() + a.spiceManager.getRequestToLaunchCount() == 0);
        }
    }

    /**
     * Depth-first, with each TextView's text followed by "|"; a stat layout whose only text is
     * "16.40 km" gives "16.40 km|", and a view with no text gives "".
     */
    private static String texts(View view) {
        String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }

    private String text(int id) {
        return texts(v.findViewById(id));
    }

    private String stat(int id) {
        return texts(v.findViewById(id).findViewById(R.id.tvStatValue));
    }

    private int icon(int id) {
        // The drawable shadow reports the resource id it was loaded from, so this can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MaterialDialog dialog(String tag) {
        return (MaterialDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void click(int id) {
        v.findViewById(id).performClick();
    }

    private GoogleMap map() {
        return ReflectionHelpers.getField(a, "map");
    }

    @Test
    public void bindsStoredTripAtOnceInVehicleZone() throws Exception {
        open(101, 1001);
        assertTrue(text(R.id.tvTripTitle).startsWith("Driving events detected"));
        // The title's colour is the background of its parent, not of the text view.
        assertEquals(ContextCompat.getColor(a, R.color.red),
                ((ColorDrawable) ((View) v.findViewById(R.id.tvTripTitle).getParent()).getBackground()).getColor());
        assertEquals(R.drawable.ic_attention_white, icon(R.id.ivTripTitle));
        // Times are shown in the vehicle's zone, CDT here.
        assertEquals("Mon, May 6, 2024|8:00 AM CDT|8:25 AM CDT|", text(R.id.tvTripDate)
                + text(R.id.tvTripStartTime) + text(R.id.tvTripStopTime));
        assertEquals("16.40 km|0h 25min|112 km/h|39 km/h|1.30 liters|", stat(R.id.llTripDistance)
                + stat(R.id.llTripDuration) + stat(R.id.llTripMaxSpeed) + stat(R.id.llTripAvgSpeed) + stat(R.id.llTripFuel));
        // Idle time is hidden for the driver role, and the loading text is already gone because
        // the stored trip was bound at once.
        assertEquals(View.GONE, v.findViewById(R.id.llTripIdleTime).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tvLoading).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ibTripTypeAlert).getVisibility());
    }

    @Test
    public void storedTripWithoutStoredVehicleShowsInTheLoadedVehiclesZone() throws Exception {
        // Only the trips are stored, not the vehicle.
        new TripsRequest(101, false).loadDataFromNetwork();
        ActivityController<TripDetailActivity> c;
        synchronized (server) {
            c = create(101, 1001);
        }
        // The session unit's load stores the vehicle before onStart sends the screen's lookup.
        waitFor(() -> UBIApplication.getDataStore().getVehicle(101) != null);
        show(c);
        settle();
        assertEquals("8:00 AM CDT|", text(R.id.tvTripStartTime));
        assertTrue(text(R.id.events_container).startsWith("2 events|"));
    }

    @Test
    public void loadingTextCyclesUntilServerTripIsBound() throws Exception {
        prefs.edit().putString("units", "imperial").commit();
        String seen = "";
        new TripVehicleRequest(101).loadDataFromNetwork();
        synchronized (server) {
            // Trip 1003 was not seeded and the server is held, so the loading text keeps cycling:
            // each 500 ms step shows the next of three messages, and the fourth step wraps back to
            // the first.
            start(101, 1003);
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                seen += text(R.id.tvLoading);
            }
        }
        assertEquals("Loading trip…|Fetching the route…|Almost there…|Loading trip…|", seen);
        // Once the monitor is released, the server's trip arrives and hides the loading text.
        waitFor(() -> v.findViewById(R.id.tvLoading).getVisibility() == View.GONE);
        assertTrue(text(R.id.tvTripTitle).startsWith("No driving events"));
        // A trip with no events gets the smile icon.
        assertEquals(R.drawable.ic_smile_white, icon(R.id.ivTripTitle));
        // A missing max speed shows an empty value in grey.
        assertEquals("|", stat(R.id.llTripMaxSpeed));
        assertEquals(ContextCompat.getColor(a, R.color.gray),
                ((TextView) v.findViewById(R.id.llTripMaxSpeed).findViewById(R.id.tvStatValue)).getCurrentTextColor());
        // With imperial units, fuel is shown in gallons.
        assertEquals("0.26 gallons|", stat(R.id.llTripFuel));
    }

    @Test
    public void requestChainGeocodesTagsAlertsAndFeedback() throws Exception {
        open(101, 1001);
        settle();
        // The geocoding request writes point 1's address into the stored trip.
        assertEquals("10900 N MoPac Expy, Austin, TX 78759",
                UBIApplication.getDataStore().getTrip(1001).getPoints().get(1).getAddress());
        assertEquals("Business|", text(R.id.btnTagTrip));
        assertEquals(Color.WHITE, ((TextView) v.findViewById(R.id.btnTagTrip)).getCurrentTextColor());
        assertEquals("2 events|8:12 AM   Speeding at 08:12|8:18 AM   Hard braking at 08:18|", text(R.id.events_container));
        assertEquals("Watch your speed\nYou went over the speed limit on this trip.|", text(R.id.lvFeedback));
    }

    @Test
    public void drawMapDrawsRouteEventsAndOverlaysFittingCameraOnce() throws Exception {
        open(101, 1001);
        // The camera is read before settle so that later requests can be checked against it.
        CameraPosition fitted = map().getCameraPosition();
        settle();
        // The expected colours are matched to the polylines index by index, in drawing order.
        int[] colors = {R.color.TripDetail_polyline_general_route, R.color.TripDetails_speeding, R.color.gray,
                R.color.TripDetails_speeding_monitor};
        assertEquals(4, map().getPolylines().size());
        for (int i = 0; i < 4; i++) {
            assertEquals(ContextCompat.getColor(a, colors[i]), map().getPolylines().get(i).getColor());
        }
        String markers = "";
        for (Marker m : map().getMarkers()) {
            // Each marker contributes its title, plus its icon resource name when it has one.
            markers += m.getTitle() + (m.getIcon() == null ? "" : ":" + m.getIcon().getResourceName()) + "|";
        }
        assertEquals("Office|Airport|Start:marker_event_other|Speeding:marker_speeding_small|"
                + "Hard braking:marker_event_braking|Stop:marker_event_other|", markers);
        // Circles and polygons are counted together.
        assertEquals(4, map().getCircles().size() + map().getPolygons().size());
        assertNotEquals(0, fitted.target.latitude, 0);
        // The very same position object after settle shows that later requests did not move the
        // fitted camera.
        assertSame(fitted, map().getCameraPosition());
    }

    @Test
    public void speedMonitorFallsBackToStoredDriverWhenOffline() throws Exception {
        // The driver is stored first, then the server is stopped, so the speed monitor can only
        // come from the store.
        new DriverRequest(101).loadDataFromNetwork();
        seed(101);
        server.stop();
        start(101, 1001);
        waitFor(() -> v.findViewById(R.id.speeding_monitor_container).getVisibility() == View.VISIBLE);
        assertEquals(4, map().getPolylines().size());
        server.start(0);
    }

    @Test
    public void notMyDrivingFlipsFlagOnServerAndReenablesAfterError() throws Exception {
        open(101, 1001);
        settle();
        TextView b = v.findViewById(R.id.btnNotMyDriving);
        // The first flip: the dialog title says "Not my driving".
        b.performClick();
        assertEquals("Not my driving", dialog("MaterialDialog").getTitleView().getText() + "");
        dialog("MaterialDialog").getActionButton(DialogAction.POSITIVE).performClick();
        // The button stays disabled while the request runs, and comes back enabled with white text
        // once it is answered.
        assertFalse(b.isEnabled());
        waitFor(() -> b.getCurrentTextColor() == Color.WHITE && b.isEnabled());
        assertTrue(server.getData().getAsJsonArray("trips").get(0).getAsJsonObject().get("notMine").getAsBoolean());
        // With the server stopped, the second flip fails; its title is "My driving" because the
        // flag was already set, and the button is still re-enabled afterwards.
        server.stop();
        b.performClick();
        assertEquals("My driving", dialog("MaterialDialog").getTitleView().getText() + "");
        dialog("MaterialDialog").getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(b.isEnabled());
        waitFor(b::isEnabled);
        assertEquals(Color.WHITE, b.getCurrentTextColor());
        server.start(0);
    }

    @Test
    public void tagThisTripStoresPickedTagAndRefusesOthersVehicles() throws Exception {
        open(101, 1001);
        settle();
        TextView b = v.findViewById(R.id.btnTagTrip);
        b.performClick();
        // Idling lets the dialog fragment's commit run, so it can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The third row has tag id 3, shown as "Commute".
        dialog("TripTagsDialog").getRecyclerView().getChildAt(2).performClick();
        waitFor(() -> UBIApplication.getDataStore().getTrip(1001).getTagId() == 3);
        assertEquals(3, server.getData().getAsJsonArray("trips").get(0).getAsJsonObject().get("tagId").getAsInt());
        assertEquals("Commute", b.getText().toString());
        assertEquals(Color.BLACK, b.getCurrentTextColor());
        // Vehicle 102 is not this trip's vehicle 101, so a driver's tap is refused with a toast.
        prefs.edit().putLong("vehicle_id", 102).commit();
        b.performClick();
        assertEquals("You cannot tag this trip.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerSeesIdleTimeTagsAnyVehicleAndOpensMileagePoint() throws Exception {
        // Owner session: owner key, role and account id, with an empty device type.
        prefs.edit().putString("auth_key", "owner-key-1").putString("role", "owner").putLong("id", 1)
                .putString("deviceType", "").commit();
        open(102, 1004);
        // Owners get no not-my-driving button but do see idle time and can tag any vehicle's trip.
        assertEquals(View.GONE, v.findViewById(R.id.btnNotMyDriving).getVisibility());
        assertEquals("0h 9min|", stat(R.id.llTripIdleTime));
        click(R.id.btnTagTrip);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog("TripTagsDialog"));
        click(R.id.daily_mileage);
        assertEquals("Daily mileage", dialog("PointDialog").getTitleView().getText() + "");
        // The point dialog text ends with the time zone and the point's distance.
        assertTrue(texts(dialog("PointDialog").getCustomView()).endsWith("CDT\nDistance: 250.00 km|"));
    }

    @Test
    public void markerTapOpensPointDialogThatLateAddressUpdates() throws Exception {
        seed(101);
        TextView t;
        // The monitor holds back the geocoding answer, so the dialog first shows the address
        // placeholder.
        synchronized (server) {
            start(101, 1001);
            shadowOf(Looper.getMainLooper()).idle();
            for (Marker m : map().getMarkers()) {
                if (m.getTitle().equals("Speeding")) map().clickMarker(m);
            }
            assertEquals("Speeding", dialog("PointDialog").getTitleView().getText() + "");
            t = dialog("PointDialog").getCustomView().findViewById(R.id.tvTripPointDialogText);
            assertEquals("8:12 AM CDT\nLooking up the address…\nSpeed: 112 km/h (limit 100 km/h)", t.getText().toString());
        }
        // After release, the late address replaces the placeholder inside the dialog already
        // shown.
        waitFor(() -> t.getText().toString().contains("\n10900 N MoPac Expy, Austin, TX 78759\n"));
    }

    @Test
    public void lowGpsRouteHelpSatelliteAndPanel() throws Exception {
        open(101, 1002);
        settle();
        // Low-GPS trip 1002 shows the alert button, which opens the weak signal dialog.
        click(R.id.ibTripTypeAlert);
        assertEquals("Weak GPS signal", dialog("MaterialDialog").getTitleView().getText() + "");
        click(R.id.lvRouteType);
        assertTrue(dialog("MaterialDialog").getContentView().getText().toString().endsWith("speed monitor limit."));
        ImageView sat = v.findViewById(R.id.ibSatellite);
        // The satellite toggle sets the map type and tints the icon; a second tap restores the
        // normal type and clears the tint.
        sat.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        assertNotNull(sat.getDrawable().getColorFilter());
        sat.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertNull(sat.getDrawable().getColorFilter());
        SlidingUpPanelLayout panel = v.findViewById(R.id.sliding_layout);
        // The float button expands the panel; each pass advances three seconds with computeScroll
        // driving the slide, checks the state, then presses back, so the first back collapses the
        // panel.
        click(R.id.buttonFloat);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                panel.computeScroll();
            }
            assertEquals(i == 0 ? PanelState.EXPANDED : PanelState.COLLAPSED, panel.getPanelState());
            a.onBackPressed();
        }
    }

    @Test
    public void feedbackUsesStoredDefinitionsAndHidesWhenTurnedOff() throws Exception {
        // The definitions are stored and then removed from the server, so the names shown must
        // come from the store.
        new FeedbackRequest().loadDataFromNetwork();
        server.getData().remove("feedback");
        open(101, 1002);
        settle();
        // The regex drops each entry's text from its newline up to the "|", leaving only the
        // titles.
        assertEquals("Smooth braking|Night driving|", text(R.id.lvFeedback).replaceAll("\n[^|]*", ""));
        // Driving feedback is turned off both in account 1's server settings and in the
        // preferences before the screen is started again.
        server.getData().getAsJsonArray("accounts").get(1).getAsJsonObject().getAsJsonObject("settings")
                .addProperty("driving_feedback", false);
        prefs.edit().putBoolean("driving_feedback", false).commit();
        start(101, 1002);
        settle();
        assertEquals(View.GONE, v.findViewById(R.id.feedback_container).getVisibility());
    }
}
