// Stand-in for Google Maps' Polyline: a line on the map, made by GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions o;

    public Polyline(PolylineOptions options) {
        o = new PolylineOptions().addAll(options.getPoints()).color(options.getColor())
                .width(options.getWidth()).zIndex(options.getZIndex());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(o.getPoints());
    }

    public int getColor() {
        return o.getColor();
    }

    public float getWidth() {
        return o.getWidth();
    }

    public float getZIndex() {
        return o.getZIndex();
    }
}
