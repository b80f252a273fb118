/*
 * Draws the sectors set by setChartSectors as filled wedges in a square centred inside the
 * padding, recomputing every angle from the current array on each draw.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A pie chart: each sector's angle is its share of the sum of all values, clockwise from the top. */
public class PieChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private Sector[] sectors = new Sector[0];

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChartSectors(Sector[] sectors) {
        this.sectors = sectors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (Sector s : sectors) total += s.value;
        // An empty array or a total of zero or less draws nothing, which also avoids dividing by
        // zero below.
        if (total <= 0) return;

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // The side is the smaller inner dimension, centred along the other: with no padding and a
        // 300 by 200 view, size is 200, left 50, top 0.
        oval.set(left, top, left + size, top + size);

        // drawArc measures angles clockwise from three o'clock, so -90 starts at twelve; values 1
        // and 3 give sweeps of 90 and 270 degrees.
        float start = -90f;
        for (Sector s : sectors) {
            float sweep = s.value / total * 360f;
            paint.setColor(s.color);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }

    /** One slice: its value and its colour. */
    public class Sector {
        final float value;
        final int color;

        public Sector(float value, int color) {
            this.value = value;
            this.color = color;
        }
    }
}
