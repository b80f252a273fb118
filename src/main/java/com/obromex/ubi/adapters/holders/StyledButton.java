/*
 * Wraps an existing TextView found by id and applies a background, icon, text colour and text to
 * it in one constructor call; each setter can change one of these later.
 */
package com.obromex.ubi.adapters.holders;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

/** A button (any TextView) styled as a whole: background, left icon, text colour and text. */
public class StyledButton {

    private final TextView button;

    public StyledButton(Activity activity, int viewId, int backgroundRes, int iconRes, int textColor, String text) {
        // Every setter acts on this one view, so the wrapper and the activity's own view always
        // show the same state.
        button = activity.findViewById(viewId);
        setBackgroundResource(backgroundRes);
        setIconResource(iconRes);
        setTextColor(textColor);
        setText(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setVisibility(int visibility) {
        button.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    public void setBackgroundResource(int backgroundRes) {
        button.setBackgroundResource(backgroundRes);
    }

    public void setBackground(Drawable background) {
        button.setBackground(background);
    }

    public void setIconResource(int iconRes) {
        setIcon(ContextCompat.getDrawable(button.getContext(), iconRes));
    }

    public void setIcon(Drawable icon) {
        // The icon goes on the left at its intrinsic size; passing null for the other three sides
        // clears any top, right or bottom drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }
}
