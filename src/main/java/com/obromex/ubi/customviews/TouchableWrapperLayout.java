/*
 * Adds nothing to FrameLayout: both constructors only pass through, the second being the one used
 * when inflated from XML.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame that holds the driver screen's map. */
public class TouchableWrapperLayout extends FrameLayout {

    public TouchableWrapperLayout(Context context) {
        super(context);
    }

    public TouchableWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
