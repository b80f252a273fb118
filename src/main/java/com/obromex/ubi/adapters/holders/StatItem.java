/*
 * Fills a layout container with one inflated stat row and keeps its value view for later updates;
 * the icon and title are fixed when it is built.
 */
package com.obromex.ubi.adapters.holders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.ubi.R;

/** One trip statistic (icon, title, value) drawn into the empty container with the given id. */
public class StatItem {

    private final View container;
    private final TextView valueView;

    public StatItem(Activity activity, int viewId, int iconRes, String title) {
        ViewGroup parent = activity.findViewById(viewId);
        // Clearing first means building a StatItem again for the same id replaces the row instead
        // of adding a second one.
        parent.removeAllViews();
        // With attachToRoot true, inflate returns the parent, so container is the whole ViewGroup
        // and setVisibility hides it along with its row.
        container = activity.getLayoutInflater().inflate(R.layout.stat_item, parent, true);
        ((ImageView) container.findViewById(R.id.ivStatIcon)).setImageResource(iconRes);
        ((TextView) container.findViewById(R.id.tvStatTitle)).setText(title);
        valueView = container.findViewById(R.id.tvStatValue);
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }
}
