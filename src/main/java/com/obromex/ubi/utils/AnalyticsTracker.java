package com.obromex.ubi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Records events and screens in analytics.log in the log folder. Screens also go to the
 * crash_data_recent_screens set, time-stamped so that natural order is the order they were seen.
 */
public class AnalyticsTracker {

    private static final int MAX_RECENT_SCREENS = 10;

    public static void trackEvent(Context context, String event) {
        FileUtils.appendLog("analytics.log", "EVENT " + event);
    }

    public static void trackScreen(Context context, String screen) {
        FileUtils.appendLog("analytics.log", "SCREEN " + screen);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TreeSet<String> screens = new TreeSet<>(prefs.getStringSet("crash_data_recent_screens", new TreeSet<String>()));
        screens.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + screen);
        while (screens.size() > MAX_RECENT_SCREENS) {
            screens.remove(screens.first());
        }
        prefs.edit().putStringSet("crash_data_recent_screens", screens).apply();
    }
}
