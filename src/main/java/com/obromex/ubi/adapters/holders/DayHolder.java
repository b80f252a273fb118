package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obromex.ubi.R;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Map;

/**
 * One weekday toggle of the tracking schedule, added to the parent. dayValue is a Calendar day
 * constant (Calendar.SUNDAY..Calendar.SATURDAY).
 */
public class DayHolder {

    public interface OnDayCheckedListener {
        void onDayChecked(boolean checked, int dayValue);
    }

    private final Context context;
    private final ViewGroup parent;
    private final TextView dayView;
    private final int dayValue;
    private boolean checked;

    public DayHolder(Context context, LayoutInflater inflater, ViewGroup parent, int dayValue, boolean checked,
                     final OnDayCheckedListener listener) {
        this.context = context;
        this.parent = parent;
        this.dayValue = dayValue;
        dayView = (TextView) inflater.inflate(R.layout.day_item, parent, false);
        dayView.setText(new DateFormatSymbols(Locale.US).getShortWeekdays()[dayValue]);
        dayView.setTag(this);
        parent.addView(dayView);
        setChecked(checked);

        dayView.setOnClickListener(v -> {
            setChecked(!this.checked);
            listener.onDayChecked(this.checked, dayValue);
            // The listener refuses an empty schedule (it toasts and keeps its own state): the last
            // checked day then stays checked.
            if (!this.checked && !anyDayChecked()) setChecked(true);
        });
    }

    private boolean anyDayChecked() {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object tag = parent.getChildAt(i).getTag();
            if (tag instanceof DayHolder && ((DayHolder) tag).isChecked()) return true;
        }
        return false;
    }

    private void setChecked(boolean checked) {
        this.checked = checked;
        dayView.setSelected(checked);
        dayView.setTextColor(ContextCompat.getColor(context, checked ? R.color.views_day_checked_text : R.color.views_day_text));
        dayView.setBackgroundResource(checked ? R.drawable.views_day_checked_bg : R.drawable.views_day_bg);
    }

    /** Shows this day's state in dayStates (Calendar day constant to checked). */
    public void showState(Map<Integer, Boolean> dayStates) {
        setChecked(dayStates.get(dayValue));
    }

    public boolean isChecked() {
        return checked;
    }

    /** The English day name, e.g. "Monday" (the schedule sends it lower-cased). */
    public String getDayName() {
        return new DateFormatSymbols(Locale.US).getWeekdays()[dayValue];
    }
}
