package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.networking.model.FeedbackItem;
import com.obromex.ubi.R;

import java.util.List;

/** A trip's driving feedback: one row (title and text) per definition whose key the trip earned. */
public class FeedbackView extends LinearLayout {

    public FeedbackView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * @param tripFeedback keys of the feedback items the trip earned
     * @param definitions  every feedback item, in display order
     */
    public void setFeedback(List<String> tripFeedback, List<FeedbackItem> definitions) {
        removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (FeedbackItem item : definitions) {
            if (!tripFeedback.contains(item.getKey())) continue;
            SpannableStringBuilder text = new SpannableStringBuilder(item.getTitle());
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (item.getText() != null) text.append("\n").append(item.getText());

            TextView row = new TextView(getContext());
            row.setText(text);
            row.setTextColor(ContextCompat.getColor(getContext(), R.color.views_text_dark));
            row.setPadding(padding, padding, padding, padding);
            addView(row);
        }
    }
}
