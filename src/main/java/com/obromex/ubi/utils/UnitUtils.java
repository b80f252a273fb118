package com.obromex.ubi.utils;

import com.obromex.dd.UBIApplication;

import java.text.DecimalFormat;

/** Distances and fuel are stored in kilometres and litres; imperial is converted for display. */
public class UnitUtils {

    private static final double MILES_PER_KILOMETER = 0.621371;
    private static final float GALLONS_PER_LITER = 0.264172f;

    /** The account's unit system, the `units` preference: "metric" (default) or "imperial". */
    public static boolean isMetric() {
        return !"imperial".equals(UBIApplication.getPreferences().getString("units", "metric"));
    }

    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("0.00");
    }

    /** Litres to US gallons. */
    public static float toImperialVolume(float liters) {
        return liters * GALLONS_PER_LITER;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers * MILES_PER_KILOMETER;
    }
}
