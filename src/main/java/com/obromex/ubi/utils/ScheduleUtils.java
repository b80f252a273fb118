package com.obromex.ubi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TrackingScheduler;
import com.obromex.ubi.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The tracking schedule kept in the preferences: tracking_mode ("always_on", "schedule",
 * "restart"), tracking_start/tracking_stop ("HH:mm", local), tracking_resume (epoch ms) and
 * tracking_days (lower-case English day names). Unset values read as 08:00, 18:00, now and
 * Monday to Friday.
 */
public class ScheduleUtils {

    /** Calendar day constants, in the order the days are shown. */
    public static final int[] dayValues = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private static final String[] DEFAULT_DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday"};

    private static SharedPreferences prefs() {
        return UBIApplication.getPreferences();
    }

    private static String dayName(int dayValue) {
        return new DateFormatSymbols(Locale.US).getWeekdays()[dayValue].toLowerCase(Locale.US);
    }

    /** Stores the server's schedule; its empty values unset the stored ones. */
    public static void saveSchedule(TrackingScheduler schedule) {
        SharedPreferences.Editor editor = prefs().edit().putString("tracking_mode", schedule.getMode());
        putOrRemove(editor, "tracking_start", schedule.getStartTimeText());
        putOrRemove(editor, "tracking_stop", schedule.getStopTimeText());
        editor.remove("tracking_resume");
        if (!schedule.getResumeTimeText().isEmpty()) {
            try {
                editor.putLong("tracking_resume", new SimpleDateFormat(TrackingScheduler.RESUME_FORMAT, Locale.US)
                        .parse(schedule.getResumeTimeText()).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (schedule.getDays().isEmpty()) editor.remove("tracking_days");
        else editor.putStringSet("tracking_days", new HashSet<>(schedule.getDays()));
        editor.apply();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value == null || value.isEmpty()) editor.remove(key);
        else editor.putString(key, value);
    }

    public static String getTrackingMode() {
        return prefs().getString("tracking_mode", "always_on");
    }

    public static void saveTrackingMode(String mode) {
        prefs().edit().putString("tracking_mode", mode).apply();
    }

    /** Every day of dayValues, true when it is in the stored days. */
    public static Map<Integer, Boolean> getDayStates() {
        Set<String> days = prefs().getStringSet("tracking_days", new HashSet<>(java.util.Arrays.asList(DEFAULT_DAYS)));
        Map<Integer, Boolean> states = new HashMap<>();
        for (int dayValue : dayValues) states.put(dayValue, days.contains(dayName(dayValue)));
        return states;
    }

    public static void saveDayStates(Map<Integer, Boolean> dayStates) {
        Set<String> days = new HashSet<>();
        for (int dayValue : dayValues) if (Boolean.TRUE.equals(dayStates.get(dayValue))) days.add(dayName(dayValue));
        prefs().edit().putStringSet("tracking_days", days).apply();
    }

    public static Calendar createStartCalendar() {
        return timeCalendar(prefs().getString("tracking_start", "08:00"));
    }

    public static Calendar createStopCalendar() {
        return timeCalendar(prefs().getString("tracking_stop", "18:00"));
    }

    /** Today at the given "HH:mm". */
    private static Calendar timeCalendar(String time) {
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar createResumeCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(prefs().getLong("tracking_resume", System.currentTimeMillis()));
        return calendar;
    }

    public static void saveStartCalendar(Calendar calendar) {
        prefs().edit().putString("tracking_start", formatTime(calendar)).apply();
    }

    public static void saveStopCalendar(Calendar calendar) {
        prefs().edit().putString("tracking_stop", formatTime(calendar)).apply();
    }

    public static void saveResumeCalendar(Calendar calendar) {
        prefs().edit().putLong("tracking_resume", calendar.getTimeInMillis()).apply();
    }

    private static String formatTime(Calendar calendar) {
        return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /** Compares the times of day only: negative, zero or positive as first is before, at or after second. */
    public static int compareTimes(Calendar first, Calendar second) {
        return Integer.compare(minuteOfDay(first), minuteOfDay(second));
    }

    private static int minuteOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * When the schedule next starts: "today", "tomorrow" or "on Monday" - the first checked day
     * from now whose start time is still ahead. With nextDay (a stop not after its start) the day
     * after that. Empty when no day is checked.
     */
    public static String buildStatusText(Context context, Map<Integer, Boolean> dayStates, Calendar start, boolean nextDay) {
        Calendar now = Calendar.getInstance();
        for (int offset = 0; offset <= 7; offset++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_YEAR, offset);
            if (Boolean.TRUE.equals(dayStates.get(day.get(Calendar.DAY_OF_WEEK)))
                    && (offset > 0 || compareTimes(start, now) > 0)) {
                int days = offset;
                if (nextDay) {
                    day.add(Calendar.DAY_OF_YEAR, 1);
                    days++;
                }
                if (days == 0) return context.getString(R.string.utils_schedule_today);
                if (days == 1) return context.getString(R.string.utils_schedule_tomorrow);
                return context.getString(R.string.utils_schedule_on_day,
                        new DateFormatSymbols(Locale.US).getWeekdays()[day.get(Calendar.DAY_OF_WEEK)]);
            }
        }
        return "";
    }

    /**
     * Sets the tracking state from the stored schedule: always on; in "schedule" mode on during a
     * checked day's start-stop window (a stop not after the start ends the next day); in
     * "restart" mode off until the resume time. The caller announces the change.
     */
    public static void applyTrackingSettings(Context context) {
        Calendar now = Calendar.getInstance();
        boolean enabled;
        switch (getTrackingMode()) {
            case "schedule":
                Map<Integer, Boolean> days = getDayStates();
                Calendar start = createStartCalendar();
                Calendar stop = createStopCalendar();
                int today = now.get(Calendar.DAY_OF_WEEK);
                int yesterday = today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1;
                if (compareTimes(start, stop) < 0) {
                    enabled = days.get(today) && compareTimes(now, start) >= 0 && compareTimes(now, stop) < 0;
                } else {
                    enabled = (days.get(today) && compareTimes(now, start) >= 0)
                            || (days.get(yesterday) && compareTimes(now, stop) < 0);
                }
                break;
            case "restart":
                enabled = !now.before(createResumeCalendar());
                break;
            default:
                enabled = true;
        }
        prefs().edit().putBoolean(DeviceUtils.TRACKING_ENABLED, enabled).apply();
    }
}
