/*
 * Runs DriverActivity under Robolectric against AppTestBase's stub server. Most tests either
 * launch the driver session or use manage to switch to the owner with a picked vehicle, edit the
 * server's JSON before the screen is built, and then wait for tabs by tag. Tabs are found through
 * the TabHost shadow. Icons are compared by the drawable resource they were created from. The last
 * test calls ColorUtils.countAlerts directly on parsed JSON.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.obromex.dd.networking.ServerClient.GSON;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obromex.dd.DataService;
import com.obromex.dd.networking.model.DiagnosticsSettings;
import com.obromex.dd.networking.responses.DiagnosticsResponse;
import com.obromex.dd.networking.requests.TripVehicleRequest;
import com.obromex.ubi.utils.ColorUtils;

import java.lang.reflect.Field;
import java.util.function.ToIntFunction;

import butterknife.Unbinder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** DriverActivity: tabs by role and driver info, tab icons and tint, vehicles broadcast, Back, pause, recreation. */
public class DriverActivityTest extends AppTestBase {

    /** Makes vehicle id the active one, as the screen that picked it would have. */
    private void activate(long id) throws Exception {
        // Binds a fresh DataService by hand and puts its binder in MainActivity's static field,
        // replacing whatever was there before.
        MainActivity.dataServiceBinder = (DataService.DataServiceBinder) Robolectric.setupService(DataService.class).onBind(null);
        // The vehicle is fetched synchronously on the test thread from the stub server, so it is
        // already the binder's vehicle before any screen is created.
        MainActivity.dataServiceBinder.setVehicle(new TripVehicleRequest(id).loadDataFromNetwork().getVehicle());
    }

    /** The owner with scoring and diagnostics on, having picked vehicle id. */
    private ActivityController<DriverActivity> manage(long id) throws Exception {
        // Switches the session to owner account 1 with the scoring and diagnostic flags on;
        // commit, not apply, writes them before the screen reads them.
        prefs.edit().putString("auth_key", "owner-key-1").putString("role", "owner").putLong("id", 1)
                .putBoolean("scoring", true).putBoolean("diagnostic", true).commit();
        activate(id);
        // Returned unbuilt, so a test can still change the server data before setup; the _id extra
        // carries the same vehicle id.
        return Robolectric.buildActivity(DriverActivity.class, new Intent(app, DriverActivity.class).putExtra("_id", id));
    }

    /**
     * getSpecByTag gives null for a tag with no tab, which the tests use to check that a tab is
     * absent.
     */
    private static ShadowTabHost tabs(DriverActivity a) {
        return shadowOf((TabHost) a.findViewById(android.R.id.tabhost));
    }

    private static View tab(DriverActivity a, String tag) {
        return shadowOf(tabs(a).getSpecByTag(tag)).getIndicatorAsView();
    }

    /**
     * Only works on an existing tab, so callers check the tab's presence first, as the left side
     * of each && in waitFor does.
     */
    static int icon(DriverActivity a, String tag) {
        return shadowOf(((ImageView) tab(a, tag).findViewById(R.id.imageIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void managerSeesVehicleTabsWithDiagnosticsAlertsAndInTripTint() throws Exception {
        DriverActivity a = manage(102).setup().get();
        // Waits for both the tab and its alerts icon, since requests answer on other threads and
        // the icon can lag behind the tab.
        waitFor(() -> tabs(a).getSpecByTag("Vehicle health") != null
                && icon(a, "Vehicle health") == R.drawable.ic_tab_diagnostics_alerts);
        // The health tab's label turns red along with its alerts icon.
        assertEquals(a.getColor(R.color.red), ((TextView) tab(a, "Vehicle health").findViewById(R.id.tabsText)).getCurrentTextColor());
        assertNotNull(tabs(a).getSpecByTag("Driver score"));
        assertNull(tabs(a).getSpecByTag("Limits"));
        assertEquals(R.drawable.bg_green_alert, icon(a, "Alerts"));
        assertNotNull(((ImageView) tab(a, "Driver").findViewById(R.id.imageIcon)).getDrawable().getColorFilter());
        // The screen must also have asked for a runtime permission under request code 102.
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void limitsReplaceAlertsAndDisabledTabsAreRemoved() throws Exception {
        ActivityController<DriverActivity> c = manage(101);
        // Edited after manage but before setup, so scoring is already off for the first driver
        // when the screen loads.
        server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("scoringEnabled", false);
        DriverActivity a = c.setup().get();
        // Waits for both the toast and the Limits tab before the null checks, so the tabs are
        // checked only after the tab set is built.
        waitFor(() -> "No diagnostics for this vehicle".equals(ShadowToast.getTextOfLatestToast())
                && tabs(a).getSpecByTag("Limits") != null);
        assertNull(tabs(a).getSpecByTag("Alerts"));
        assertNull(tabs(a).getSpecByTag("Your score"));
        assertNull(tabs(a).getSpecByTag("Vehicle setup"));
    }

    @Test
    public void setupTabAndSelectedTabSurviveRecreation() throws Exception {
        ActivityController<DriverActivity> c = manage(101);
        // Diagnostics enabled for the first driver is what lets the Vehicle setup tab appear for
        // 101.
        server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("diagnosticsEnabled", true);
        c.setup();
        waitFor(() -> tabs(c.get()).getSpecByTag("Vehicle setup") != null);
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Index 3 must be the Vehicle setup tab; its fragment is added after the switch, hence the
        // wait, and is created with setup mode 1.
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("Vehicle setup") != null);
        assertEquals(1, c.get().getSupportFragmentManager().findFragmentByTag("Vehicle setup").getArguments()
                .getInt(VehicleSetupFragment.ARG_SETUP_MODE));
        c.recreate();
        // Limits reappearing shows that the tabs were rebuilt after recreate; the selected tab
        // must come back from saved state.
        waitFor(() -> tabs(c.get()).getSpecByTag("Limits") != null);
        assertEquals("Vehicle setup", tabs(c.get()).getCurrentTabSpec().getTag());
    }

    @Test
    public void tabsFollowTheUnitPickedBeforeRecreation() throws Exception {
        ActivityController<DriverActivity> c = manage(102).setup();
        // Makes 101 active after the screen was built for 102, so the rebuilt tabs and trips must
        // follow 101 rather than the intent's _id.
        activate(101);
        c.recreate();
        waitFor(() -> tabs(c.get()).getSpecByTag("Trips") != null);
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Waiting for a non-empty list before asserting exactly 2 keeps the count from being read
        // before the trips arrive.
        waitFor(() -> c.get().findViewById(R.id.rvTrips) != null
                && ((RecyclerView) c.get().findViewById(R.id.rvTrips)).getAdapter().getItemCount() > 0);
        assertEquals(2, ((RecyclerView) c.get().findViewById(R.id.rvTrips)).getAdapter().getItemCount());
    }

    @Test
    public void refusedDriverRequestUsesTheUnitsCachedDriverInfo() {
        DriverActivity first = launch().get();
        waitFor(() -> tabs(first).getSpecByTag("Alerts") != null);
        // With the first driver removed, the second launch gets no driver record from the server.
        server.getData().getAsJsonArray("drivers").remove(0);
        // Reset as in AppTestBase's setup, so the second launch starts from the same binder state
        // as the first.
        MainActivity.dataServiceBinder = null;
        DriverActivity a = launch().get();
        waitFor(() -> tabs(a).getSpecByTag("Alerts") != null);
        // The progress bar must be hidden, so the failed driver request still ends the loading
        // state.
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void driverSeesOwnUnitsTabsAfterRecreationAndBackGoesToFirstTabBeforeLeaving() {
        prefs.edit().putBoolean("scoring", true).commit();
        ActivityController<DriverActivity> c = launch();
        waitFor(() -> tabs(c.get()).getSpecByTag("Your score") != null);
        assertNull(tabs(c.get()).getSpecByTag("Limits"));
        c.recreate();
        DriverActivity a = c.get();
        waitFor(() -> tabs(a).getSpecByTag("Your score") != null);
        TabHost host = a.findViewById(android.R.id.tabhost);
        host.setCurrentTab(1);
        // Back from a later tab only returns to tab 0; only the second Back finishes the screen.
        a.onBackPressed();
        assertEquals(0, host.getCurrentTab());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadedUnitRefreshesDiagnosticsAlertsAndInTripTint() {
        prefs.edit().putBoolean("diagnostic", true).commit();
        JsonObject data = server.getData();
        // Diagnostics are switched on in the session flag, the account's settings and the driver
        // record. The first diagnostics record is tied to vehicle 101 and the first vehicle is
        // marked as in a trip.
        data.getAsJsonArray("accounts").get(1).getAsJsonObject().getAsJsonObject("settings").addProperty("diagnostic", true);
        data.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("diagnosticsEnabled", true);
        data.getAsJsonArray("vehicles").get(0).getAsJsonObject().addProperty("inTrip", true);
        data.getAsJsonArray("diagnostics").get(0).getAsJsonObject().addProperty("vehicleId", 101);
        DriverActivity a = launch().get();
        waitFor(() -> tabs(a).getSpecByTag("Vehicle setup") != null
                && icon(a, "Vehicle setup") == R.drawable.ic_tab_diagnostics_alerts);
        // The driver sees the red alerts icon, where the owner test above expects the green one.
        assertEquals(R.drawable.ic_red_alerts, icon(a, "Alerts"));
        assertNotNull(((ImageView) tab(a, "Driver").findViewById(R.id.imageIcon)).getDrawable().getColorFilter());
    }

    @Test
    public void pausedScreenIgnoresTapsAndAttachesTabsOnResume() {
        ActivityController<DriverActivity> c;
        // Holds the server object's lock while building and pausing, and checks the visible
        // progress bar before the block releases it.
        synchronized (server) {
            c = Robolectric.buildActivity(DriverActivity.class).setup().pause();
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.progress_bar).getVisibility());
        }
        DriverActivity a = c.get();
        TabHost host = a.findViewById(android.R.id.tabhost);
        // Loading ends while the screen is paused, yet the tab widget stays disabled and the
        // Driver tab is only attached on resume.
        waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertFalse(host.getTabWidget().isEnabled());
        assertNull(tabs(a).getSpecByTag("Driver"));
        c.resume();
        assertTrue(host.getTabWidget().isEnabled());
        assertNotNull(tabs(a).getSpecByTag("Driver"));
    }

    @Test
    public void shownFragmentLeavesAtFirstTabChange() {
        DriverActivity a = launch().get();
        waitFor(() -> tabs(a).getSpecByTag("Trips") != null);
        ScoringFragment f = new ScoringFragment();
        // showFragment puts an outside fragment into the tab content container; the first tab
        // change must remove it.
        a.showFragment(f);
        waitFor(f::isAdded);
        assertEquals(R.id.realtabcontent, f.getId());
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> !f.isAdded());
    }

    @Test
    public void driverTabBindsEveryViewAndUnbindsOnce() throws Exception {
        DriverActivity a = launch().get();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("Driver") != null);
        DriverDetailsFragment f = (DriverDetailsFragment) a.getSupportFragmentManager().findFragmentByTag("Driver");
        // Each View field must have been bound. Field.get is called without setAccessible, so
        // these fields cannot be private.
        for (Field v : DriverDetailsFragment.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(v.getType())) assertNotNull(v.getName(), v.get(f));
        }
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> f.getView() == null);
        // Once the view is destroyed, every View field must be cleared again.
        for (Field v : DriverDetailsFragment.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(v.getType())) assertNull(v.getName(), v.get(f));
        }
        // A second unbind throws, which shows the fragment already unbound its views when its view
        // went away.
        assertThrows(IllegalStateException.class, ((Unbinder) ReflectionHelpers.getField(f, "unbinder"))::unbind);
    }

    @Test
    public void diagnosticsAlertsCountCodesAndReadingsPastTheThresholds() {
        // Alerts fire for battery below 12, coolant above 100 and fuel below 10; code alerts are
        // off.
        DiagnosticsSettings s = GSON.fromJson("{codeAlerts:false,minBatteryVoltage:12,maxCoolantTemperature:100,minFuelLevel:10}",
                DiagnosticsSettings.class);
        ToIntFunction<String> alerts = json -> ColorUtils.countAlerts(GSON.fromJson(json, DiagnosticsResponse.class), s);
        // Codes are ignored with codeAlerts off, and out-of-range readings count nothing without a
        // time.
        assertEquals(0, alerts.applyAsInt("{codes:[P1],batteryVoltage:1,coolantTemperature:200}"));
        // Readings exactly at the thresholds are not alerts, so the limits are inclusive.
        assertEquals(0, alerts.applyAsInt("{codes:[P1],batteryVoltage:12,coolantTemperature:100,fuelLevel:10,time:1}"));
        // Each reading just past its limit counts once: 11.9 < 12, 101 > 100, 9 < 10, giving 3.
        assertEquals(3, alerts.applyAsInt("{batteryVoltage:11.9,coolantTemperature:101,fuelLevel:9,time:1}"));
        // With default settings each trouble code counts as one alert, so two codes give 2.
        assertEquals(2, ColorUtils.countAlerts(GSON.fromJson("{codes:[P1,P2]}", DiagnosticsResponse.class), new DiagnosticsSettings()));
    }
}
