package com.obromex.dd.networking.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A destination limit: a named place with an arrival radius.
 */
public class DestinationItem {
    private String name;
    private double latitude;
    private double longitude;
    /** Metres. */
    private double radius;

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getRadius() {
        return radius;
    }
}
