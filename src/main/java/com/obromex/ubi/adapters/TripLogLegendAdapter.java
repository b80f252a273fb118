/*
 * Binds a list of per-tag trip-log totals to legend rows. Each row's colour and name come from the
 * TagInfoProvider by tag id, while its trip count and distance come from the CategoriesStateSpec
 * itself. The distance is shown in kilometres or converted to whole miles, depending on
 * UnitUtils.isMetric().
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obromex.dd.networking.model.CategoriesStateSpec;
import com.obromex.ubi.R;
import com.obromex.ubi.utils.NumberUtils;
import com.obromex.ubi.utils.UnitUtils;

import java.util.List;

/** The trip log legend: per tag its colour, name, trip count and distance (km or miles). */
public class TripLogLegendAdapter extends BaseAdapter {

    /** Names and colours of tags by id. */
    public interface TagInfoProvider {
        String getTagName(int tagId);

        int getTagColor(int tagId);
    }

    private final Context context;
    private final TagInfoProvider tagInfoProvider;
    /**
     * Not final: setItems swaps it, and getCount, getItem, getItemId and getView read whichever
     * list is current.
     */
    private List<CategoriesStateSpec> items;

    public TripLogLegendAdapter(Context context, List<CategoriesStateSpec> items, TagInfoProvider tagInfoProvider) {
        this.context = context;
        this.items = items;
        this.tagInfoProvider = tagInfoProvider;
    }

    public void setItems(List<CategoriesStateSpec> items) {
        // Only swaps the reference; rows already on screen change when the list view next asks for
        // them, as after notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoriesStateSpec getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The tag id doubles as the row id.
        return items.get(position).getTagId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and every field below is rewritten, so nothing from
        // its earlier position stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trip_log_legend_item, parent, false);
        }
        CategoriesStateSpec item = items.get(position);
        convertView.findViewById(R.id.vLegendColor).setBackgroundColor(tagInfoProvider.getTagColor(item.getTagId()));
        ((TextView) convertView.findViewById(R.id.tvLegendName)).setText(tagInfoProvider.getTagName(item.getTagId()));
        ((TextView) convertView.findViewById(R.id.tvLegendTrips)).setText(item.getTripCount() + " "
                + context.getString(item.getTripCount() == 1 ? R.string.trip : R.string.trips));

        int distance;
        String units;
        if (UnitUtils.isMetric()) {
            distance = item.getDistance();
            // Kilometres are shown unconverted, and the singular label is used only for exactly 1.
            units = context.getString(distance == 1 ? R.string.units_Kilometer : R.string.units_Kilometer_plural);
        } else {
            // The miles are rounded to a whole number before the singular check, so the label
            // matches the number shown.
            distance = NumberUtils.round(UnitUtils.kilometersToMiles(item.getDistance()), 0);
            units = context.getString(distance == 1 ? R.string.mile_ : R.string.miles_);
        }
        ((TextView) convertView.findViewById(R.id.tvLegendDistance)).setText(distance + " " + units);
        return convertView;
    }
}
