package com.obromex.dd.networking.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence drawn on the trip map: a "circle" (center and radius) or a "polygon" (points, each
 * [latitude, longitude]).
 */
public class BoundaryItem {
    private String type;
    private String color = "#3F51B5";
    private double latitude;
    private double longitude;
    /** Metres. */
    private double radius;
    private List<double[]> points = new ArrayList<>();

    public String getType() {
        return type;
    }

    /** "#RRGGBB". */
    public String getColor() {
        return color;
    }

    public LatLng getCenter() {
        return new LatLng(latitude, longitude);
    }

    public double getRadius() {
        return radius;
    }

    public List<LatLng> getPoints() {
        return Trip.toLatLngs(points);
    }
}
