/*
 * A Spinner with only pass-through constructors; the attribute-set one lets layouts inflate it
 * from XML.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** The trip log's date-range filter picker. */
public class TripLogSpinner extends Spinner {

    public TripLogSpinner(Context context) {
        super(context);
    }

    public TripLogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
