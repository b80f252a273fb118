package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Number and styled-text helpers. */
public class NumberUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Rounds half up to the given decimal places and returns the whole part. */
    public static int round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).intValue();
    }

    /**
     * Joins the parts (with a space between them when spaced), each in its own typeface and
     * relative size.
     */
    public static CharSequence formatStyled(String[] parts, Typeface[] typefaces, float[] sizes, boolean spaced) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (spaced && i > 0) text.append(" ");
            int start = text.length();
            text.append(parts[i]);
            text.setSpan(new TypefaceSpan(typefaces[i]), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(sizes[i]), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** As formatStyled, with a colour per part instead of a typeface. */
    public static CharSequence buildStyledText(String[] parts, float[] sizes, Integer[] colors, boolean spaced) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (spaced && i > 0) text.append(" ");
            int start = text.length();
            text.append(parts[i]);
            text.setSpan(new ForegroundColorSpan(colors[i]), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(sizes[i]), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** Points with a map marker: all but daily mileage and driving time, which have buttons. */
    public static boolean isMarkerEvent(String type) {
        return type != null && !type.equals(Trip.EventType.DAILY_MILEAGE) && !type.equals(Trip.EventType.DRIVING_TIME);
    }

    /** The point's own title, else its type in words ("hard_braking" gives "Hard braking"). */
    public static CharSequence getPointTitle(String type, Trip.TripPoint point) {
        if (!isEmpty(point.getTitle())) return point.getTitle();
        String words = type == null ? "" : type.replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * The point's time (in the vehicle's zone), address (a marker event's address is looked up, so
     * until it comes, that it is pending) and, by type, the speed and limit, the distance or the
     * driving time; all in the given typeface.
     */
    public static CharSequence getPointDescription(Vehicle vehicle, String type, Trip.TripPoint point, Typeface typeface) {
        Context context = UBIApplication.getAppContext();
        SimpleDateFormat format = new SimpleDateFormat(DateFormats.TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(vehicle != null && vehicle.getTimeZone() != null ? vehicle.getTimeZone() : "GMT+00:00"));
        StringBuilder text = new StringBuilder(format.format(point.getTime()));
        if (!isEmpty(point.getAddress())) text.append('\n').append(point.getAddress());
        else if (isMarkerEvent(type)) text.append('\n').append(context.getString(R.string.utils_point_address_pending));
        boolean metric = UnitUtils.isMetric();
        if (Trip.EventType.SPEEDING.equals(type) || Trip.EventType.MONITOR_SPEEDING.equals(type)) {
            String unit = context.getString(metric ? R.string.kmh : R.string.mph);
            text.append('\n').append(context.getString(R.string.utils_point_speed,
                    speed(point.getSpeed(), metric) + " " + unit, speed(point.getValue(), metric) + " " + unit));
        } else if (Trip.EventType.DAILY_MILEAGE.equals(type)) {
            double distance = metric ? point.getValue() : UnitUtils.kilometersToMiles(point.getValue());
            text.append('\n').append(context.getString(R.string.utils_point_distance,
                    UnitUtils.getDecimalFormat().format(distance) + " " + context.getString(metric ? R.string.km : R.string.mile)));
        } else if (Trip.EventType.DRIVING_TIME.equals(type)) {
            int minutes = (int) point.getValue();
            text.append('\n').append(context.getString(R.string.utils_point_driving_time, minutes / 60, minutes % 60));
        }
        return formatStyled(new String[]{text.toString()}, new Typeface[]{typeface}, new float[]{1f}, false);
    }

    private static long speed(double kmh, boolean metric) {
        return Math.round(metric ? kmh : UnitUtils.kilometersToMiles(kmh));
    }

    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            updateMeasureState(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
