/*
 * Tests MainActivity's drawer menu under Robolectric, hosted by TripsNotMineActivity and driven by
 * shared preferences and by the fake server's account data from AppTestBase. Each test first edits
 * prefs or the server's account settings, then calls open(), so the menu is built from that state.
 * Prefs are not reset between open() calls inside one test, so each edit adds to the earlier ones.
 * The helpers read rendered row titles from the menu adapter, press the positive button of the
 * shown MaterialDialog, and pop the next started activity. Tapping rows by label goes through
 * tapMenu from the base class.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.google.gson.JsonObject;
import com.obromex.dd.*;
import com.obromex.dd.networking.requests.TripVehicleRequest;
import com.obromex.ubi.customviews.BadgeDrawable;
import com.obromex.ubi.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** MainActivity's drawer menu and its entries, hosted by TripsNotMineActivity. */
public class MainActivityMenuTest extends AppTestBase {

    /**
     * Removing "support_email" first and then waiting for it to reappear means the activity is
     * returned only after the startup work that stores that preference has run, so later
     * assertions see the settings it loaded.
     */
    private MainActivity open() {
        prefs.edit().remove("support_email").commit();
        MainActivity a = Robolectric.buildActivity(TripsNotMineActivity.class).setup().get();
        waitFor(() -> prefs.contains("support_email"));
        return a;
    }

    /**
     * The account at index 1 of the server's "accounts" array; tests change its "settings" in
     * place before open() so startup picks them up, and read its "events" to see what the app
     * reported.
     */
    private JsonObject account() {
        return server.getData().getAsJsonArray("accounts").get(1).getAsJsonObject();
    }

    /**
     * Builds every row through the adapter and reads its title, so the list reflects the adapter's
     * current state; for example, after the tracking toggle it already shows the new "Tracking"
     * label.
     */
    private List<String> titles(MainActivity a) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < a.menuAdapter.getCount(); i++) t.add(view(a, i, R.id.tvDrawerItemTitle).getText().toString());
        return t;
    }

    /**
     * Passing a null convertView makes the adapter inflate a fresh row on each call, with the
     * drawer list as parent, so colours, drawables and badges are read as the adapter sets them.
     */
    private TextView view(MainActivity a, int row, int id) {
        return a.menuAdapter.getView(row, null, a.findViewById(R.id.left_drawer)).findViewById(id);
    }


    /**
     * Needs a dialog fragment shown under the "MaterialDialog" tag; the cast assumes that fragment
     * is a support DialogFragment holding a MaterialDialog.
     */
    private MaterialDialog dialog(MainActivity a) {
        return (MaterialDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MaterialDialog")).getDialog();
    }

    private void confirm(MainActivity a) {
        dialog(a).getActionButton(DialogAction.POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the caller
        // asserts on prefs or on the activity's state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started(MainActivity a) {
        // Each call takes the next intent from the shadow's queue of started activities, so
        // repeated calls in a loop check successive starts in order.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entriesFollowRoleDeviceAndFlags() {
        // These flags make the optional "Find a mechanic" and "Share the app" rows part of the
        // expected driver list; with the default role the list has eleven rows.
        prefs.edit().putBoolean("findMechanicEnabled", true).putBoolean("social_share_enabled", true)
                .putString("social_url", "u").commit();
        MainActivity a = open();
        assertEquals(Arrays.asList("Profile", "Notifications", "Not my trips", "Find a mechanic", "Trip logs", "Support",
                "Tracking: ON", "App settings", "Share the app", "Log out", "Reset app"), titles(a));
        // Row 9 is "Log out" and row 10 is "Reset app", which by default are shown in orange and
        // red; row 0 carries the profile icon as its left compound drawable.
        assertEquals(a.getColor(R.color.orange), view(a, 9, R.id.tvDrawerItemTitle).getCurrentTextColor());
        assertEquals(a.getColor(R.color.red), view(a, 10, R.id.tvDrawerItemTitle).getCurrentTextColor());
        assertEquals(R.drawable.profile, shadowOf(view(a, 0, R.id.tvDrawerItemTitle).getCompoundDrawables()[0]).getCreatedFromResId());

        // Setting "default_menu_colors" on the server account, then reopening, is what stops
        // "Reset app" from being red in the owner menu below.
        account().getAsJsonObject("settings").addProperty("default_menu_colors", true);
        prefs.edit().putString("role", "owner").putString("deviceType", "obd").putBoolean("feedback", false)
                .putBoolean("account_order_create", true).commit();
        a = open();
        assertEquals(Arrays.asList("Home", "Setup tasks", "Groups", "Vehicles and drivers", "System users",
                "Add a device", "Notifications", "App settings", "Share the app", "Log out", "Reset app"), titles(a));
        assertNotEquals(a.getColor(R.color.red), view(a, 10, R.id.tvDrawerItemTitle).getCurrentTextColor());

        // The customer role with sharing turned off keeps only five rows; the restricted role
        // still begins with "Profile".
        prefs.edit().putString("role", "customer").putBoolean("social_share_enabled", false).commit();
        assertEquals(Arrays.asList("Notifications", "Support", "App settings", "Log out", "Reset app"), titles(open()));
        prefs.edit().putString("role", "restricted").commit();
        assertEquals("Profile", titles(open()).get(0));
    }

    @Test
    public void drawerOpensAndClosesFromButtonKeyHomeAndBack() {
        MainActivity a = open();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        ImageButton menu = a.findViewById(R.id.btnMenu);
        // The drawer opens from the END side; while it is open the menu button shows the close
        // icon and the logo is visible, and closing swaps both back.
        menu.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertEquals(R.drawable.ic_menu_close, shadowOf(menu.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageLogo).getVisibility());
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertEquals(R.drawable.ic_menu, shadowOf(menu.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.imageLogo).getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        // With the drawer already closed, back no longer closes anything and instead starts
        // DriverActivity.
        a.onBackPressed();
        assertEquals(DriverActivity.class.getName(), started(a));
    }

    @Test
    public void accountButtonColourShowsOnMenuAndCloseButtons() {
        // The colour is set on the server account, so the test waits until startup stores it in
        // prefs and then pauses and resumes so the activity applies it.
        account().getAsJsonObject("settings").addProperty("title_bar_buttons_color", "#00ff00");
        ActivityController<DriverActivity> c = launch();
        waitFor(() -> "#00ff00".equals(prefs.getString("title_bar_buttons_color", "")));
        c.pause().resume();
        ImageButton menu = c.get().findViewById(R.id.btnMenu);
        // Opaque green with SRC_ATOP is the filter expected from "#00ff00"; it must still be on
        // the close icon that replaces the menu icon after the drawer opens.
        PorterDuffColorFilter green = new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
        assertEquals(green, menu.getDrawable().getColorFilter());
        menu.performClick();
        settle(c.get().findViewById(R.id.drawer_layout));
        assertEquals(R.drawable.ic_menu_close, shadowOf(menu.getDrawable()).getCreatedFromResId());
        assertEquals(green, menu.getDrawable().getColorFilter());
    }

    @Test
    public void menuKeyOpensAndClosesDrawer() {
        DriverActivity a = launch().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Each pass sends one full key press (down then up); the first press should open the
        // drawer and the second should close it.
        for (boolean open : new boolean[]{true, false}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            settle(drawer);
            assertEquals(open, drawer.isDrawerOpen(Gravity.END));
        }
    }

    /**
     * Advances virtual time 30 times by 20 ms, 600 ms in all, and calls computeScroll after each
     * step so the drawer's slide moves forward and isDrawerOpen reports the final state.
     */
    private void settle(DrawerLayout drawer) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void entriesOpenTheirScreens() {
        prefs.edit().putBoolean("findMechanicEnabled", true).commit();
        MainActivity a = open();
        // Labels and screens are paired by index; each tap must start the matching activity.
        String[] labels = {"Profile", "Not my trips", "Find a mechanic", "Notifications", "Trip logs"};
        Class<?>[] screens = {SettingsActivity.class, TripsNotMineActivity.class, FindMechanicActivity.class,
                NotificationSettingActivity.class, TripLogActivity.class};
        for (int i = 0; i < labels.length; i++) {
            tapMenu(a, labels[i]);
            assertEquals(screens[i].getName(), started(a));
        }
        tapMenu(a, "App settings");
        // "App settings" is started for a result; delivering RESULT_OK back to the activity has to
        // make it finish.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        prefs.edit().putString("role", "owner").putBoolean("account_order_create", true).commit();
        a = open();
        labels = new String[]{"Home", "Setup tasks", "Groups", "Vehicles and drivers",
                "System users", "Add a device", "Notifications"};
        screens = new Class<?>[]{DriverActivity.class, SetupDriversActivity.class, GroupManagementActivity.class,
                AssignVehicleDriverActivity.class, UserActivity.class, AddDeviceActivity.class, NotificationSettingsActivity.class};
        for (int i = 0; i < labels.length; i++) {
            tapMenu(a, labels[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Index 1 is "Setup tasks", whose intent must carry "isDriver" set to true.
            if (i == 1) assertTrue(started.getBooleanExtra("isDriver", false));
        }
        assertFalse(a.isFinishing());
        // Without "auth_key", tapping a menu entry ends the session, so the activity finishes
        // instead of staying open as it did above.
        prefs.edit().remove("auth_key").commit();
        tapMenu(a, "Groups");
        assertTrue(a.isFinishing());
    }

    @Test
    public void trackingEntryTurnsTrackingOffAfterConfirmAndOnAgain() {
        MainActivity a = open();
        tapMenu(a, "Tracking: ON");
        // Turning tracking off needs the confirmation dialog, while turning it back on below needs
        // no confirm call; the row label follows the stored value.
        confirm(a);
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertTrue(titles(a).contains("Tracking: OFF"));
        tapMenu(a, "Tracking: OFF");
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertTrue(titles(a).contains("Tracking: ON"));
    }

    @Test
    public void logoutConfirmEndsSessionAndCloses() {
        MainActivity a = open();
        tapMenu(a, "Log out");
        confirm(a);
        // Logging out disables the AirplaneModeReceiver component and clears "auth_key" but keeps
        // "url" equal to the server's address.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AirplaneModeReceiver.class)));
        assertEquals("", prefs.getString("auth_key", ""));
        assertEquals(server.getUrl(), prefs.getString("url", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resetConfirmClearsStoreAndPreferences() throws Exception {
        // Loads vehicle 101 into the local store first so the reset has stored vehicles to clear.
        new TripVehicleRequest(101).loadDataFromNetwork();
        MainActivity a = open();
        // A load still running (the session unit's) stores only once the reset is checked.
        synchronized (server) {
            tapMenu(a, "Reset app");
            confirm(a);
            assertTrue(UBIApplication.getDataStore().getVehicles().isEmpty());
            assertTrue(prefs.getAll().isEmpty());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void supportSendUploadsLogsAndOpensMailChooser() throws Exception {
        // Writes a log file so the upload started by the support flow has a known entry,
        // "app.log", to look for.
        Files.write(new File(FileUtils.getLogDirectory(), "app.log").toPath(), "hello".getBytes());
        MainActivity a = open();
        tapMenu(a, "Support");
        assertTrue(((TextView) dialog(a).getCustomView()).getText().toString().contains("support@obromex.example"));
        confirm(a);
        // The started intent is a chooser whose EXTRA_INTENT holds the mail intent addressed to
        // the support address.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@obromex.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent upload = null;
        // Robolectric only records started services, so the loop finds the upload service's intent
        // and the next line runs that service by hand; if several match, the last one is kept.
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (UploadLogsIntentService.class.getName().equals(i.getComponent().getClassName())) upload = i;
        Robolectric.buildIntentService(UploadLogsIntentService.class, upload).create().startCommand(0, 1);
        waitFor(() -> !server.getUploadedLogs().isEmpty());
        assertTrue(new String(server.getUploadedLogs().get(0)).contains("app.log"));

        // Once Robolectric checks whether a started intent can be resolved and no mail app exists,
        // the same flow shows the "no clients" toast instead of a chooser.
        shadowOf(app).checkActivities(true);
        tapMenu(a, "Support");
        confirm(a);
        assertEquals(a.getString(R.string.send_mail_dialog_no_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensChooserWithSocialTextAndUrl() {
        prefs.edit().putBoolean("social_share_enabled", true).putString("social_url", "u").commit();
        MainActivity a = open();
        tapMenu(a, "Share the app");
        // The share chooser wraps a send intent whose text is the share message followed by the
        // app link.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I drive safely with Obromex UBI https://obromex.example/ubi", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void managerMenuIconAndRowsShowBadgesOthersPlainIcon() throws Exception {
        // A dispatch role with the owner key and id 1, plus two loaded vehicles, gives the badge
        // counts checked below: "1" on row 1 and "2" on row 3.
        prefs.edit().putString("role", "dispatch").putString("auth_key", "owner-key-1").putLong("id", 1).commit();
        new TripVehicleRequest(101).loadDataFromNetwork();
        new TripVehicleRequest(102).loadDataFromNetwork();
        MainActivity a = open();
        // For that role the menu icon is a LayerDrawable with a BadgeDrawable layer; for the
        // driver role it stays the plain menu icon.
        LayerDrawable icon = (LayerDrawable) ((ImageButton) a.findViewById(R.id.btnMenu)).getDrawable();
        assertTrue(icon.findDrawableByLayerId(R.id.ic_badge) instanceof BadgeDrawable);
        assertEquals("1", view(a, 1, R.id.tvDrawerItemBadge).getText());
        assertEquals("2", view(a, 3, R.id.tvDrawerItemBadge).getText());

        prefs.edit().putString("role", "driver").commit();
        a = open();
        assertEquals(R.drawable.ic_menu, shadowOf(((ImageButton) a.findViewById(R.id.btnMenu)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pluggedEventIsSentOnceForSmartphoneWithTrackingOnly() {
        prefs.edit().putString("deviceType", "obd").commit();
        open();
        // Clearing "device_plugged" lets the smartphone opens start with no stored flag; the first
        // opens use an OBD device or tracking off.
        prefs.edit().putString("deviceType", "smartphone").putBoolean("tracking_enabled", false).remove("device_plugged").commit();
        open();
        prefs.edit().putBoolean("tracking_enabled", true).commit();
        open();
        open();
        // The "end" event is sent after the four opens, and its arrival at the server is what the
        // wait checks. Two events in total means one plugged event from the four opens plus this
        // "end".
        UBIApplication.getDataStore().sendDeviceEvent(new DeviceStateEvent("end"), 2);
        waitFor(() -> String.valueOf(account().get("events")).contains("end"));
        assertEquals(2, account().getAsJsonArray("events").size());
    }
}
