package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** A TextView whose typeface is loaded from a font file in the app's assets. */
public class TypefacedTextView extends TextView {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param fontAssetPath path of the font inside assets, e.g. "fonts/Light.ttf" */
    public void setTypeface(String fontAssetPath) {
        Typeface typeface = CACHE.get(fontAssetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), fontAssetPath);
            CACHE.put(fontAssetPath, typeface);
        }
        setTypeface(typeface);
    }
}
