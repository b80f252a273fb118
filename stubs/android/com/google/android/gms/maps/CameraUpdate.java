// Stand-in for Google Maps' CameraUpdate: a camera move, resolved against the map view's size.
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Highest zoom; at zoom 0 the world is 256 px wide and each level doubles that. */
    private static final double MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera this update gives on a width x height view with the map's padding. */
    CameraPosition resolve(int width, int height, Rect mapPadding) {
        if (bounds == null) {
            return position;
        }
        double w = width - mapPadding.left - mapPadding.right - 2.0 * padding;
        double h = height - mapPadding.top - mapPadding.bottom - 2.0 * padding;
        if (width == 0 || height == 0 || w <= 0 || h <= 0) {
            throw new IllegalStateException("Map size can't be 0 (view " + width + "x" + height
                    + ", " + w + "x" + h + " after padding): layout has not yet happened for the map view.");
        }
        // Web Mercator, world = 1 x 1 at zoom 0 (256 px).
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double zoom = Math.min(log2(w / (256 * (east - west))), log2(h / (256 * (south - north))));
        LatLng target = new LatLng(latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
        return new CameraPosition(target, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
