package com.obromex.ubi.utils;

import android.content.Context;

/** Patterns for trip dates and times (the time carries the zone it is shown in). */
public class DateFormats {

    public static final String DATE_PATTERN = "EEE, MMM d, yyyy";
    public static final String TIME_PATTERN = "h:mm a z";

    /**
     * Some languages write day and month names in lower case; the date heads a line, so its first
     * letter is upper-cased in the app's locale.
     */
    public static String localizeDate(String date, Context context) {
        if (date.isEmpty()) return date;
        return date.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale) + date.substring(1);
    }
}
