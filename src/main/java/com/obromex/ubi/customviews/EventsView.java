/*
 * Rebuilds a vertical list of text rows from an AlertsSpec, one per alert: the formatted time in
 * bold, then the alert's title from NumberUtils, with the alert type's icon on the left. The time
 * zone from setTimeZone is read only while rows are built, so it must be set before setAlertsSpec
 * to affect them.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.Trip;
import com.obromex.ubi.R;
import com.obromex.ubi.utils.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** A trip's alerts, one row each: the event's icon, its time in the set time zone and its type. */
public class EventsView extends LinearLayout {

    /**
     * Until setTimeZone is called, the formatter uses the device's default time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    public EventsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setTimeZone(TimeZone timeZone) {
        timeFormat.setTimeZone(timeZone);
    }

    public void setAlertsSpec(AlertsSpec alertsSpec) {
        removeAllViews();
        // 6 dp in pixels; the rows use it as padding and twice it, 12 dp, between icon and text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (Trip.TripPoint alert : alertsSpec.getAlerts()) {
            SpannableStringBuilder text = new SpannableStringBuilder(timeFormat.format(alert.getTime()));
            // The bold span is set before the title is appended and is exclusive at both ends, so
            // only the time is bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("   ").append(NumberUtils.getPointTitle(alert.getType(), alert));

            TextView row = new TextView(getContext());
            row.setText(text);
            row.setTextColor(ContextCompat.getColor(getContext(), R.color.views_text_dark));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablesWithIntrinsicBounds(Trip.getEventIcon(alert.getType()), 0, 0, 0);
            row.setCompoundDrawablePadding(padding * 2);
            row.setPadding(padding, padding, padding, padding);
            addView(row);
        }
    }
}
