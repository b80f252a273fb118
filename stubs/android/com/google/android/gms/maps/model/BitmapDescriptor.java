// Stand-in for Google Maps' BitmapDescriptor: names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final String resourceName;

    BitmapDescriptor(int resourceId, String resourceName) {
        this.resourceId = resourceId;
        this.resourceName = resourceName;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** The resource's entry name, e.g. "marker_speeding_small". */
    public String getResourceName() {
        return resourceName;
    }
}
