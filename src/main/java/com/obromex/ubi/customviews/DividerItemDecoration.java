/*
 * Reserves a gap under each RecyclerView row except the last and paints that gap with a filled
 * rectangle spanning the list's inner width.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A solid line of the given colour and height below every row but the last. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public DividerItemDecoration(Context context, int colorRes, int heightPx) {
        paint.setColor(ContextCompat.getColor(context, colorRes));
        height = heightPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get height pixels of bottom offset and position 4 gets
        // none, so no line trails the list.
        outRect.set(0, 0, 0, position < state.getItemCount() - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Same last-item rule as getItemOffsets, so a line is drawn only where a gap was
            // reserved.
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) continue;
            // The line starts below the child's bottom margin, where the layout placed the
            // reserved offset.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
