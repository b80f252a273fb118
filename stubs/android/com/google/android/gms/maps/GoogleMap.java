// Stand-in for Google Maps' GoogleMap (Play services Maps cannot run here): keeps what was drawn,
// the map type, padding and camera, and calls the load and marker-click callbacks.
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click, so the default (centre on the marker) is skipped. */
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Rect padding = new Rect();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerClickListener markerClickListener;
    private boolean loaded;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(polylines, new Polyline(options));
    }

    public Marker addMarker(MarkerOptions options) {
        return add(markers, new Marker(options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(circles, new Circle(options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(polygons, new Polygon(options));
    }

    private static <T> T add(List<T> list, T item) {
        list.add(item);
        return item;
    }

    /** Removes every polyline, marker, circle and polygon; type, padding, camera and listeners stay. */
    public void clear() {
        polylines.clear();
        markers.clear();
        circles.clear();
        polygons.clear();
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public Rect getPadding() {
        return new Rect(padding);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.resolve(view.getWidth(), view.getHeight(), padding);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called once the map has loaded; if it already has, soon after (posted to the main looper). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded && callback != null) {
            loadedCallback = null;
            view.runLater(callback::onMapLoaded);
        } else {
            loadedCallback = callback;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Clicks a marker as a tap on it would (for tests): the listener runs first; if it does not
     * handle the click, the camera centres on the marker. Returns whether the listener handled it.
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
        return false;
    }

    /** Marks the map loaded (MapView does it once the map is handed over and shown). */
    void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }
}
