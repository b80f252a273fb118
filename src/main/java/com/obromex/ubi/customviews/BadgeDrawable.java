package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * A count in a filled circle at the top right of its bounds, used as the badge layer of an icon.
 * Nothing is drawn while the count is 0 or less.
 */
public class BadgeDrawable extends Drawable {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final float sizeRatio;
    private String count = "";

    /**
     * @param sizeRatio the bounds' smaller side divided by this gives the circle's diameter
     * @param colorRes  colour resource of the circle
     */
    public BadgeDrawable(Context context, float sizeRatio, int colorRes) {
        this.sizeRatio = sizeRatio;
        circlePaint.setColor(ContextCompat.getColor(context, colorRes));
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(int count) {
        this.count = count > 0 ? String.valueOf(count) : "";
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count.isEmpty()) return;
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / sizeRatio / 2f;
        float cx = bounds.right - radius;
        float cy = bounds.top + radius;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius * (count.length() > 1 ? 1.1f : 1.4f));
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        canvas.drawText(count, cx, cy + textBounds.height() / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
