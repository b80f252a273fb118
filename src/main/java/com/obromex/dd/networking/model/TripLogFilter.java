package com.obromex.dd.networking.model;

import android.content.Context;

import com.obromex.ubi.R;

/**
 * Time ranges of the trip log. The key names the range in requests and in the local store.
 */
public enum TripLogFilter {
    ALL("all", R.string.all_time),
    THIS_MONTH("this_month", R.string.TripLog_filter_this_month),
    LAST_MONTH("last_month", R.string.TripLog_filter_last_month);

    private final String key;
    private final int titleRes;

    TripLogFilter(String key, int titleRes) {
        this.key = key;
        this.titleRes = titleRes;
    }

    public String getKey() {
        return key;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * The key of the filter whose upper-cased title is the given spinner text; ALL's key when none
     * matches.
     */
    public static String keyForTitle(Context context, String title) {
        for (TripLogFilter filter : values()) {
            if (context.getString(filter.titleRes).toUpperCase().equals(title)) {
                return filter.key;
            }
        }
        return ALL.key;
    }
}
