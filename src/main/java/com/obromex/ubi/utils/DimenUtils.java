/*
 * Converts dp to whole pixels for the current display and loads image URLs into views through the
 * shared ImageLoader.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class DimenUtils {

    public static int dpToPx(Context context, float dp) {
        // The result is rounded to the nearest pixel, so 2 dp at density 1.5 gives 3 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** Loads the photo into the view; without a url the view keeps its own image. */
    public static void loadVehicleImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) return;
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is set up once, with a default configuration built from the application
        // context.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(imageView.getContext().getApplicationContext()));
        loader.displayImage(url, imageView);
    }
}
