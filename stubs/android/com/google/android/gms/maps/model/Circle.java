// Stand-in for Google Maps' Circle: a circle on the map, made by GoogleMap.addCircle.
package com.google.android.gms.maps.model;

/**
 * Only getters here; Maps' Circle also has setters such as setRadius, and remove.
 */
public final class Circle {
    private final CircleOptions o;

    public Circle(CircleOptions options) {
        o = new CircleOptions().center(options.center).radius(options.radius).strokeColor(options.strokeColor)
                .strokeWidth(options.strokeWidth).fillColor(options.fillColor).zIndex(options.zIndex);
    }

    public LatLng getCenter() {
        return o.center;
    }

    public double getRadius() {
        return o.radius;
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
