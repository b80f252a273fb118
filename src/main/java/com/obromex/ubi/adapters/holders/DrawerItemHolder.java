/*
 * Looks up a drawer row's title and badge views once, when the holder is built, so later updates
 * reuse them instead of searching the row again.
 */
package com.obromex.ubi.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.obromex.ubi.R;

/** The views of one drawer menu row (R.layout.drawer_list_item). */
public class DrawerItemHolder {

    private final TextView titleView;
    private final TextView badgeView;

    public DrawerItemHolder(View row) {
        titleView = row.findViewById(R.id.tvDrawerItemTitle);
        badgeView = row.findViewById(R.id.tvDrawerItemBadge);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBadgeView() {
        return badgeView;
    }
}
