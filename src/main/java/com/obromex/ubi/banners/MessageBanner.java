package com.obromex.ubi.banners;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.ubi.R;

import java.util.List;

/**
 * A coloured message strip under the toolbar. Two banners with the same colour and text are
 * equal, so a banner rebuilt for the same message replaces, not duplicates, the shown one.
 */
public class MessageBanner {

    private final int colorRes;
    private final String text;
    private final View.OnClickListener onClickListener;
    private int textColorRes = R.color.views_banner_text;

    public MessageBanner(int colorRes, String text, View.OnClickListener onClickListener) {
        this.colorRes = colorRes;
        this.text = text;
        this.onClickListener = onClickListener;
    }

    public void setTextColor(int colorRes) {
        textColorRes = colorRes;
    }

    /** Replaces the container's views with one view per banner, in list order. */
    public static void showBanners(Activity activity, LayoutInflater inflater, LinearLayout container,
                                   List<MessageBanner> banners) {
        container.removeAllViews();
        for (MessageBanner banner : banners) {
            TextView view = (TextView) inflater.inflate(R.layout.message_banner, container, false);
            view.setBackgroundColor(ContextCompat.getColor(activity, banner.colorRes));
            view.setTextColor(ContextCompat.getColor(activity, banner.textColorRes));
            view.setText(banner.text);
            if (banner.onClickListener != null) view.setOnClickListener(banner.onClickListener);
            container.addView(view);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageBanner)) return false;
        MessageBanner other = (MessageBanner) o;
        return colorRes == other.colorRes && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return 31 * colorRes + text.hashCode();
    }
}
