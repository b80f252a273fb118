package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.ubi.R;

/**
 * A BGARefreshLayout that sets up its own pull-down header, so it works straight from XML.
 * Holds exactly one content child (the list).
 */
public class BGARefreshLayoutWithHolder extends BGARefreshLayout {

    public BGARefreshLayoutWithHolder(Context context) {
        this(context, null);
    }

    public BGARefreshLayoutWithHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        BGANormalRefreshViewHolder holder = new BGANormalRefreshViewHolder(context, false);
        holder.setPullDownRefreshText(context.getString(R.string.views_refresh_pull));
        holder.setReleaseRefreshText(context.getString(R.string.views_refresh_release));
        holder.setRefreshingText(context.getString(R.string.views_refresh_refreshing));
        setRefreshViewHolder(holder);
    }
}
