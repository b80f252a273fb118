/*
 * Builds alpha animations that fade a view in (0 to 1) or out (1 to 0) over the system's short
 * animation time. Nothing here starts an animation or touches the view.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Fade animations for a progress overlay; the caller sets the view's visibility. */
public class ProgressAnimations {

    /**
     * The returned animation is not bound to the given view; the caller starts it.
     */
    public static Animation createShowAnimation(Context context, View view) {
        return createFade(context, 0f, 1f);
    }

    public static Animation createHideAnimation(Context context, View view) {
        return createFade(context, 1f, 0f);
    }

    private static Animation createFade(Context context, float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        // The duration comes from the platform resource config_shortAnimTime, in milliseconds, not
        // from a fixed value here.
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        return animation;
    }
}
