// Stand-in for Google Maps' Polygon: a filled outline on the map, made by GoogleMap.addPolygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final PolygonOptions o;

    public Polygon(PolygonOptions options) {
        o = new PolygonOptions().addAll(options.points).strokeColor(options.strokeColor)
                .strokeWidth(options.strokeWidth).fillColor(options.fillColor).zIndex(options.zIndex);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(o.points);
    }

    public int getStrokeColor() {
        return o.strokeColor;
    }

    public float getStrokeWidth() {
        return o.strokeWidth;
    }

    public int getFillColor() {
        return o.fillColor;
    }

    public float getZIndex() {
        return o.zIndex;
    }
}
