/*
 * Exercises the tracking schedule screen against schedules kept in the server's JSON data. open
 * builds the screen for a driver_id and waits until the progress view is hidden or the screen is
 * finishing. tap clicks a control and waits the same way. stored finds a driver's schedule object,
 * so tests can seed days beforehand and read back what the screen sent. checkedDays reads the day
 * labels by text colour. Other tests check the shared preferences the screen writes and call
 * ScheduleUtils' status text directly.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obromex.ubi.utils.ScheduleUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TrackingSettingsActivityTest extends AppTestBase {

    /**
     * The finishing check matters for a missing id or a failed load, where the progress view may
     * never be hidden; getVisibility() != 0 means not View.VISIBLE.
     */
    private TrackingSettingsActivity open(long id) {
        TrackingSettingsActivity a = Robolectric.buildActivity(TrackingSettingsActivity.class,
                new Intent(app, TrackingSettingsActivity.class).putExtra("driver_id", id)).setup().get();
        waitFor(() -> a.isFinishing() || a.findViewById(R.id.vwProgress).getVisibility() != 0);
        return a;
    }

    private void tap(TrackingSettingsActivity a, int id) {
        a.findViewById(id).performClick();
        // The same wait follows a click so the request it sent has been answered before the test
        // asserts.
        waitFor(() -> a.findViewById(R.id.vwProgress).getVisibility() != 0);
    }

    private static String text(TrackingSettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A linear search over the schedules array that returns the first object whose driverId
     * matches, or null when none does, read while holding the server's monitor.
     */
    private JsonObject stored(long id) {
        synchronized (server) {
            for (JsonElement e : server.getData().getAsJsonArray("schedules"))
                if (e.getAsJsonObject().get("driverId").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private void storeDays(String days) {
        synchronized (server) {
            // JsonObject.add replaces any existing "days" member; JsonParser.parseString is
            // lenient, so the single-quoted list used by one test is accepted too.
            stored(201).add("days", JsonParser.parseString(days));
        }
    }

    /** The days shown checked (their text takes the checked colour). */
    private static String checkedDays(TrackingSettingsActivity a) {
        // Labels are concatenated in child order, so a Tuesday, Thursday and Saturday schedule
        // reads "TueThuSat".
        ViewGroup days = a.findViewById(R.id.flScheduleDaysParent);
        String shown = "";
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView day = (TextView) days.getChildAt(i);
            if (day.getCurrentTextColor() == a.getColor(R.color.views_day_checked_text)) shown += day.getText();
        }
        return shown;
    }

    @Test
    public void driverOpensTheUnitsDriversScheduleFromAppSettings() {
        // Moving both the schedule and the first driver to id 777 means the screen only shows
        // Saturday if it opens the schedule for the loaded driver's id.
        storeDays("['saturday']");
        synchronized (server) {
            stored(201).addProperty("driverId", 777);
            server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("id", 777);
        }
        DriverActivity home = launch().get();
        // The menu is opened only after vehicle 101 is active and the progress bar is gone.
        waitFor(() -> home.getActiveVehicle().getId() == 101 && home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        tapMenu(home, "App settings");
        SettingsIssuesActivity settings = next(home, SettingsIssuesActivity.class).get();
        settings.findViewById(R.id.btnTrackingSchedule).performClick();
        TrackingSettingsActivity a = next(settings, TrackingSettingsActivity.class).get();
        waitFor(() -> a.findViewById(R.id.vwProgress).getVisibility() != 0);
        assertEquals("Sat", checkedDays(a));
    }

    @Test
    public void withoutDriverIdOrAfterAFailedLoadToastsAndCloses() {
        // Driver id 0 is treated as no driver: a toast and finish, with no load.
        TrackingSettingsActivity a = open(0);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.driver_id_not_info), ShadowToast.getTextOfLatestToast());
        // With the server stopped, the load for 201 fails; the total of 2 toasts shows that each
        // of the two opens toasted once.
        server.stop();
        TrackingSettingsActivity b = open(201);
        assertTrue(b.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void showsEachDriversLoadedSchedule() {
        TrackingSettingsActivity a = open(201);
        assertEquals("Tracking is SCHEDULED.", text(a, R.id.tvTrackingState));
        assertTrue(((RadioButton) a.findViewById(R.id.weekly_schedule_radio)).isChecked());
        assertEquals("08:00 AM", text(a, R.id.tvStartTime));
        assertEquals("06:00 PM", text(a, R.id.tvStopTime));
        assertEquals(7, ((ViewGroup) a.findViewById(R.id.flScheduleDaysParent)).getChildCount());
        // Loading the schedule also writes its mode into the shared preferences.
        assertEquals("schedule", prefs.getString("tracking_mode", ""));

        // The owner's key and role are set before opening driver 202's schedule.
        prefs.edit().putString("auth_key", "owner-key-1").putString("role", "owner").commit();
        TrackingSettingsActivity b = open(202);
        assertEquals("Tracking is ALWAYS ON.", text(b, R.id.tvTrackingState));
        assertTrue(((RadioButton) b.findViewById(R.id.always_on_radio)).isChecked());
        // In always-on mode the schedule part is dimmed to an alpha of 0.6.
        assertEquals(0.6f, b.findViewById(R.id.schedule_container).getAlpha(), 0);
    }

    @Test
    public void carIconTurnsGreenWhenTheCarConnects() {
        TrackingSettingsActivity a = open(201);
        Drawable icon = ((ImageView) a.findViewById(R.id.car_icon)).getDrawable();
        // PorterDuffColorFilter compares by colour and mode, so equal filters compare equal.
        assertEquals(new PorterDuffColorFilter(0xff888888, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // With A2DP reported as connected, this broadcast makes the screen re-read the state and
        // recolour the car icon.
        app.sendBroadcast(new Intent("com.obromex.tracking.state"));
        waitFor(() -> true);
        assertEquals(new PorterDuffColorFilter(a.getColor(R.color.green_car_color), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    @Test
    public void aTrackingStateBroadcastBeforeTheScheduleLoadsLeavesItToTheLoad() {
        TrackingSettingsActivity a;
        // Holding the server's monitor keeps the schedule answer back, so the broadcast is handled
        // first.
        synchronized (server) {
            a = Robolectric.buildActivity(TrackingSettingsActivity.class,
                    new Intent(app, TrackingSettingsActivity.class).putExtra("driver_id", 201L)).setup().get();
            app.sendBroadcast(new Intent("com.obromex.tracking.state"));
            // Idling the main looper runs the broadcast receiver while the load is still pending;
            // the load's result must still decide the state once the monitor is released.
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> a.findViewById(R.id.vwProgress).getVisibility() != 0);
        assertEquals("Tracking is SCHEDULED.", text(a, R.id.tvTrackingState));
    }

    @Test
    public void pickedTimesAreSentAndALateStopIsFlagged() {
        TrackingSettingsActivity a = open(201);
        a.findViewById(R.id.tvStopTime).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 07:30 is earlier than the 08:00 start, so the stop falls on the next day.
        d.updateTime(7, 30);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.vwProgress).getVisibility() != 0);
        // The server and the preferences store 24-hour "HH:mm", while the screen shows 12-hour
        // time with AM/PM.
        assertEquals("07:30", stored(201).get("stopTime").getAsString());
        assertEquals("07:30", prefs.getString("tracking_stop", ""));
        assertEquals("07:30 AM", text(a, R.id.tvStopTime));
        // The expected stop info uses ScheduleUtils' current day states and start time with the
        // flag set to true, the same flag that moves the named day one further on.
        assertEquals("Tracking stops " + ScheduleUtils.buildStatusText(a, ScheduleUtils.getDayStates(),
                ScheduleUtils.createStartCalendar(), true), text(a, R.id.tvStopInfo));
    }

    @Test
    public void theLastDayStays() {
        storeDays("[\"monday\"]");
        TrackingSettingsActivity a = open(201);
        ViewGroup days = a.findViewById(R.id.flScheduleDaysParent);
        // Child 0 is Monday, the only checked day; unchecking it would leave no day, so a toast is
        // shown and Monday stays checked.
        days.getChildAt(0).performClick();
        assertEquals(a.getString(R.string.tracking_settings_empty_schedule_popup), ShadowToast.getTextOfLatestToast());
        assertEquals("Mon", checkedDays(a));
    }

    @Test
    public void loadedDaysShowAndATapSendsThemWithIt() {
        storeDays("[\"tuesday\",\"thursday\",\"saturday\"]");
        TrackingSettingsActivity a = open(201);
        // Child 4 is Friday; the sent list keeps week order, so friday lands between thursday and
        // saturday.
        assertEquals("TueThuSat", checkedDays(a));
        ((ViewGroup) a.findViewById(R.id.flScheduleDaysParent)).getChildAt(4).performClick();
        // Day taps are awaited on the server's data rather than on the progress view.
        waitFor(() -> stored(201).getAsJsonArray("days").size() == 4);
        assertEquals("[\"tuesday\",\"thursday\",\"friday\",\"saturday\"]", stored(201).get("days").toString());
    }

    @Test
    public void choosingAModeSendsAndAppliesIt() {
        TrackingSettingsActivity a = open(201);
        tap(a, R.id.always_on_radio);
        assertEquals("always_on", stored(201).get("mode").getAsString());
        assertEquals("Tracking is ALWAYS ON.", text(a, R.id.tvTrackingState));
        assertTrue(prefs.getBoolean("tracking_enabled", false));

        // Now is taken before the tap, so a resume between 59 and 121 seconds later (about one to
        // two minutes on) allows for the time the request takes.
        long now = System.currentTimeMillis();
        tap(a, R.id.auto_restart_container);
        assertEquals("restart", stored(201).get("mode").getAsString());
        assertEquals("Tracking is RESTART.", text(a, R.id.tvTrackingState));
        // Restart mode turns tracking_enabled off and stores the time tracking resumes.
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        long resume = prefs.getLong("tracking_resume", 0);
        assertTrue(resume > now + 59000 && resume < now + 121000);
        assertFalse(text(a, R.id.tvResumeDate).isEmpty());
    }

    @Test
    public void refusedScheduleShowsTheServersMessage() {
        // "holiday" is not a weekday, so the server refuses any save of this schedule.
        storeDays("[\"holiday\"]");
        TrackingSettingsActivity a = open(201);
        // Confirming the start time unchanged still sends a save, and the server's refusal message
        // reaches the toast.
        a.findViewById(R.id.tvStartTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.vwProgress).getVisibility() != 0);
        assertEquals("A schedule needs at least one day", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusTextNamesTheNextCheckedDay() {
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        // The start is today's midnight, a time already past.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        Map<Integer, Boolean> days = new HashMap<>();
        for (int d : ScheduleUtils.dayValues) days.put(d, false);
        // With no day checked, the text is empty.
        assertEquals("", ScheduleUtils.buildStatusText(app, days, start, false));
        days.put(now.get(Calendar.DAY_OF_WEEK), true);
        // With only today checked, the text is "on" plus the full weekday name (%tA in the default
        // locale).
        assertEquals(String.format("on %tA", now), ScheduleUtils.buildStatusText(app, days, start, false));
        days.put(now.get(Calendar.DAY_OF_WEEK), false);
        now.add(Calendar.DAY_OF_YEAR, 1);
        days.put(now.get(Calendar.DAY_OF_WEEK), true);
        // With only tomorrow checked, the text is the word "tomorrow".
        assertEquals("tomorrow", ScheduleUtils.buildStatusText(app, days, start, false));
        now.add(Calendar.DAY_OF_YEAR, 1);
        // With the same days and the flag set to true, the named day moves one further on, to the
        // day after tomorrow.
        assertEquals(String.format("on %tA", now), ScheduleUtils.buildStatusText(app, days, start, true));
    }
}
