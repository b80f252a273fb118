/*
 * Tests the work MainActivity does beyond its menu: log uploads, notification banners, title bar
 * styling, crash report data, handing the active vehicle to the data service, broadcast handling
 * and the airplane-mode receiver. Every test builds TripsNotMineActivity through build() and
 * checks prefs, views, started intents or the fake server's data. banners() turns the banner
 * container into one string, with the hex ARGB colour and the text of each child, so a whole
 * banner set is compared at once. send() broadcasts and then idles the main looper so registered
 * receivers have run before the next assertion.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.DataService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.ErrorHandler;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** MainActivity's services (logs, banners, title bar, crash data, data service, broadcasts), hosted by TripsNotMineActivity. */
public class MainActivityServicesTest extends AppTestBase {
    /**
     * Expected banners() output: hex ARGB colour, a space, the banner text and a semicolon. RED
     * and YELLOW share the text and differ only in colour.
     */
    static final String RED = "ffb71c1c Some settings need your attention. Tap to fix.;";
    static final String YELLOW = "ffffc107 Some settings need your attention. Tap to fix.;";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ActivityController<TripsNotMineActivity> build() {
        return Robolectric.buildActivity(TripsNotMineActivity.class).setup();
    }

    /**
     * Every child of the banner container must be a TextView with a ColorDrawable background; an
     * empty result means no banners are shown.
     */
    static String banners(MainActivity a) {
        LinearLayout l = a.findViewById(R.id.llNotificationBanners);
        String s = "";
        for (int i = 0; i < l.getChildCount(); i++)
            s += Integer.toHexString(((ColorDrawable) l.getChildAt(i).getBackground()).getColor()) + " " + ((TextView) l.getChildAt(i)).getText() + ";";
        return s;
    }

    /**
     * Takes the uploaded archive at the given index, in the order the server received them, and
     * joins each entry as "name: content", so one contains() check covers both file names and
     * contents.
     */
    private String zipText(int upload) throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getUploadedLogs().get(upload)));
        String s = "";
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) s += e.getName() + ": " + new String(zip.readAllBytes());
        return s;
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendLogsUploadsZipOfLogFilesAutoOncePer24hAndManuallyWithToasts() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Writes one analytics event and one handled error so both log files exist and hold known
        // text before the first upload.
        AnalyticsTracker.trackEvent(app, "Before upload");
        ErrorHandler.handle(new Exception("boom"), app, "Failed here");
        TripsNotMineActivity a = build().get();
        // Building the activity triggers the automatic upload; "last_files_send" turning positive
        // marks that it finished.
        waitFor(() -> prefs.getLong("last_files_send", 0) > 0);
        String zip = zipText(0);
        assertTrue(zip, zip.contains("analytics.log: ") && zip.contains("EVENT Before upload") && zip.contains("errors.log: ") && zip.contains("boom"));

        // The result for request code 4244 adds no upload, since the count below stays at two
        // after the manual send through code 4243, which also shows the "Logs sent." toast.
        a.onRequestPermissionsResult(4244, STORAGE, new int[]{0, 0});
        a.onRequestPermissionsResult(4243, STORAGE, new int[]{0, 0});
        waitFor(() -> "Logs sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.getUploadedLogs().size());
        assertFalse(zipText(1).contains("ModusLog.zip"));

        // A wrong "auth_key" makes the server refuse the manual upload, which shows the failure
        // toast.
        prefs.edit().putString("auth_key", "wrong").commit();
        a.onRequestPermissionsResult(4243, STORAGE, new int[]{0, 0});
        waitFor(() -> "The logs could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsAndLowPowerBannersFollowTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<TripsNotMineActivity> c = build();
        TripsNotMineActivity a = c.get();
        // With location already granted, startup requests permissions with code 4244. The yellow
        // banner shown at first must clear on its own and stay cleared after a resume.
        assertEquals(4244, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(YELLOW, banners(a));
        waitFor(() -> banners(a).isEmpty());
        c.pause().resume();
        assertEquals("", banners(a));

        // A Bluetooth-off state change brings the yellow settings banner back.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(YELLOW, banners(a));

        // Airplane mode turns the settings banner red; the last banner opens
        // SettingsIssuesActivity when tapped.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        send(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertTrue(banners(a).contains(RED));
        LinearLayout l = a.findViewById(R.id.llNotificationBanners);
        l.getChildAt(l.getChildCount() - 1).performClick();
        assertEquals(SettingsIssuesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // With airplane mode off and battery saver on, the red settings banner goes away and a red
        // battery banner appears; turning battery saver off removes it.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        send(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        assertFalse(banners(a).contains(RED));
        assertTrue(banners(a).contains("ffb71c1c Battery saver is on: trips may be missed.;"));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        send(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        assertFalse(banners(a).contains("Battery"));
    }

    @Test
    public void inTripBannerAndInTripScreenOncePerTrip() {
        shadowOf(app).grantPermissions(STORAGE);
        prefs.edit().putBoolean("inTripNow", true).commit();
        ActivityController<TripsNotMineActivity> c;
        TripsNotMineActivity a;
        // The session unit's load answers (a vehicles update) only once the in-trip screen is shown.
        synchronized (server) {
            c = build();
            a = c.get();
            // With "inTripNow" set, startup opens InTripActivity flagged as opened from the app;
            // setting it up here counts as the in-trip screen having been shown.
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(InTripActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue(opened.getBooleanExtra("openedfromapp", false));
            Robolectric.buildActivity(InTripActivity.class, opened).setup();
        }
        c.pause().resume();
        // A second resume starts nothing, so the in-trip screen opens only once per trip.
        assertNull(shadowOf(a).getNextStartedActivity());

        // The green in-trip banner is last, and tapping it opens InTripActivity again; after
        // "inTripNow" is cleared, the vehicles update broadcast removes it.
        assertTrue(banners(a).endsWith("ff1b7a3a You are on a trip. Tap to see it.;"));
        LinearLayout l = a.findViewById(R.id.llNotificationBanners);
        l.getChildAt(l.getChildCount() - 1).performClick();
        assertEquals(InTripActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putBoolean("inTripNow", false).commit();
        send("com.obromex.updateVehicles");
        assertFalse(banners(a).contains("trip"));
    }

    @Test
    public void titleBarTakesAccountSettingsColourOrImageAndMenuLogo() throws Exception {
        File png = new File(app.getFilesDir(), "bar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG file gives the menu logo and later the title bar image a real file to
            // load.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putString("menu_logo", "file://" + png).commit();
        ActivityController<TripsNotMineActivity> c = build();
        TripsNotMineActivity a = c.get();
        // Waits for the server's settings to be stored and for the logo bitmap to load, then
        // resumes so the title bar colours are applied from those settings.
        waitFor(() -> prefs.getBoolean("social_share_enabled", false) && "support@obromex.example".equals(prefs.getString("support_email", "")));
        waitFor(() -> ((ImageView) a.findViewById(R.id.imageLogo)).getDrawable() instanceof BitmapDrawable);
        c.pause().resume();
        assertEquals(0xff1e3a5f, ((ColorDrawable) a.toolbar.getBackground()).getColor());
        assertEquals(0xffffffff, a.titleView.getCurrentTextColor());

        // A missing image file falls back to "title_bar_bg_color" as a plain colour background; an
        // existing file is then shown as a bitmap background.
        prefs.edit().putString("title_bar_bg_image", "file:///missing.png").putString("title_bar_bg_color", "#00ff00").commit();
        c.pause().resume();
        waitFor(() -> a.toolbar.getBackground() instanceof ColorDrawable && ((ColorDrawable) a.toolbar.getBackground()).getColor() == 0xff00ff00);
        prefs.edit().putString("title_bar_bg_image", "file://" + png).commit();
        c.pause().resume();
        waitFor(() -> a.toolbar.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void crashDataListsRecentScreensNewestFirstVehicleAndUser() {
        // Tracks eleven screens, "Sa" to "Sk", in order before the activity adds its own screen.
        for (char ch = 'a'; ch <= 'k'; ch++) AnalyticsTracker.trackScreen(app, "S" + ch);
        build();
        CrashManagerListener listener = CrashManager.getListener();
        String description = listener.getDescription();
        // Newest first: the activity's screen comes before "Sk", "Sc" is kept and "Sb" is not, so
        // the list runs from the activity's screen down to "Sc".
        assertTrue(description, description.startsWith("Current Vehicle =101\n")
                && description.indexOf("Not My Trips Screen") < description.indexOf(" Sk\n")
                && description.contains(" Sc\n") && !description.contains(" Sb\n"));
        // A second call returns only the vehicle line, so the screen list is used up by the first
        // call; the user ID joins email, role and server URL with newlines.
        assertEquals("Current Vehicle =101\n", listener.getDescription());
        assertEquals("ana@fleet.example\ndriver\n" + server.getUrl(), listener.getUserID());
    }

    @Test
    public void dataServiceKeepsActiveVehicleWithPendingHandOver() {
        // The vehicle saved in the store for id 101 becomes the activity's active vehicle.
        UBIApplication.getDataStore().saveVehicle(ServerClient.GSON.fromJson("{\"id\":101,\"name\":\"Ana's phone\"}", Vehicle.class));
        ActivityController<TripsNotMineActivity> c = build();
        TripsNotMineActivity a = c.get();
        assertEquals("Ana's phone", a.getActiveVehicle().getName());

        DataService.DataServiceBinder binder = MainActivity.dataServiceBinder;
        // With the static binder cleared, the new crash vehicle can't be handed to the data
        // service at once; after the binder is restored, pause hands over the pending vehicle.
        MainActivity.dataServiceBinder = null;
        a.setCrashDataVehicle(ServerClient.GSON.fromJson("{\"id\":102}", Vehicle.class));
        MainActivity.dataServiceBinder = binder;
        c.pause();
        assertEquals(102, binder.getVehicle().getId());

        MainActivity.dataServiceBinder = null;
        a.setCrashDataVehicle(ServerClient.GSON.fromJson("{\"id\":103}", Vehicle.class));
        MainActivity.dataServiceBinder = binder;
        // Saving instance state also hands the pending vehicle over and stores its id in
        // "crash_data_vehicle_id".
        c.saveInstanceState(new Bundle());
        assertEquals(103, binder.getVehicle().getId());
        assertEquals(103, prefs.getLong("crash_data_vehicle_id", 0));
    }

    @Test
    public void broadcastsRedrawMenuRefreshBannersAndLogOut() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The session unit's load sends no vehicles update (a redraw, a broadcast) while this runs.
        synchronized (server) {
            ActivityController<TripsNotMineActivity> c = build();
            TripsNotMineActivity a = c.get();
            // A one-element array lets the anonymous observer count adapter changes.
            int[] redraws = {0};
            a.menuAdapter.registerDataSetObserver(new DataSetObserver() {
                public void onChanged() { redraws[0]++; }
            });
            // Turning tracking off plus the tracking broadcast gives the red banner and one menu
            // redraw; the activity result with request code 3900 redraws again.
            prefs.edit().putBoolean("tracking_enabled", false).commit();
            send("com.obromex.tracking.state");
            assertEquals(RED, banners(a));
            assertEquals(1, redraws[0]);
            a.onActivityResult(3900, 0, null);
            assertEquals(2, redraws[0]);
            prefs.edit().putBoolean("tracking_enabled", true).commit();
            // A location providers change rebuilds the banners, which are now empty with tracking
            // back on, without another menu redraw.
            send(LocationManager.PROVIDERS_CHANGED_ACTION);
            assertEquals("", banners(a));
            assertEquals(2, redraws[0]);

            // The logout broadcast finishes the activity and removes "auth_key"; stopping
            // afterwards makes ENTER_BACKGROUND the last broadcast sent.
            send("com.obromex.logout");
            assertTrue(a.isFinishing());
            assertFalse(prefs.contains("auth_key"));
            c.pause().stop();
            assertEquals("com.obromex.ENTER_BACKGROUND", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        }
    }

    @Test
    public void airplaneModeReceiverReportsDeviceState() {
        // The "state" extra drives the reported event, on for true and off for false.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        waitFor(() -> {
            // Reads the account's events while holding the server lock so the server thread does
            // not change the data during the read.
            synchronized (server) {
                String events = String.valueOf(server.getData().getAsJsonArray("accounts").get(1).getAsJsonObject().get("events"));
                return events.contains("\"airplane_mode_on\"") && events.contains("\"airplane_mode_off\"");
            }
        });
    }
}
