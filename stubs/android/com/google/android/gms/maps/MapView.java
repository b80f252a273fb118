// Stand-in for Google Maps' MapView (Play services Maps cannot run here): an empty FrameLayout that
// hands over a GoogleMap asynchronously and reports it loaded once the view is resumed.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MapsInitializer.initialize(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliverLater();
    }

    public void onResume() {
        resumed = true;
        deliverLater();
    }

    public void onPause() {
        resumed = false;
    }

    /** Drops waiting callbacks and anything still posted. */
    public void onDestroy() {
        destroyed = true;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        // The stand-in holds no tiles or caches, so there is nothing to release.
    }

    /**
     * Hands this view's map to the callback on the main looper once onCreate has run; the map
     * then loads (OnMapLoadedCallback) once the view is also resumed.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (!created || destroyed) {
            return;
        }
        handler.post(() -> {
            while (!waiting.isEmpty()) {
                waiting.remove(0).onMapReady(map);
            }
            if (resumed) {
                handler.post(map::load);
            }
        });
    }

    void runLater(Runnable runnable) {
        handler.post(runnable);
    }
}
