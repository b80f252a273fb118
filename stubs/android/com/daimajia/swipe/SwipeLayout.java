// Stand-in for com.daimajia.swipe's SwipeLayout (not served): a FrameLayout whose second child (the
// surface) slides left, by drag or open(), to reveal its first child (the bottom view).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;
    private float dragOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** A disabled layout neither follows drags nor opens. */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /** Whether the bottom view is revealed (or sliding open). */
    public boolean isOpen() {
        return open;
    }

    /** Slides the surface left by the bottom view's width; does nothing while swiping is disabled. */
    public void open() {
        if (swipeEnabled) {
            slide(true);
        }
    }

    /** Slides the surface back over the bottom view. */
    public void close() {
        slide(false);
    }

    private View bottom() {
        return getChildAt(0);
    }

    private View surface() {
        return getChildAt(1);
    }

    private void slide(boolean toOpen) {
        open = toOpen;
        surface().animate().translationX(toOpen ? -bottom().getWidth() : 0).setDuration(200);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        track(event);
        return true;
    }

    /**
     * Follows a mostly horizontal drag past the touch slop; on release the layout opens when the
     * surface was dragged more than half the bottom view's width left. Returns whether it drags.
     */
    private boolean track(MotionEvent event) {
        View surface = surface();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = surface.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    dragOffset = startOffset + dx;
                    surface.animate().cancel();
                    surface.setTranslationX(Math.max(-bottom().getWidth(), Math.min(0, dragOffset)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slide(dragOffset < -bottom().getWidth() / 2f);
                    return true;
                }
                break;
        }
        return dragging;
    }
}
