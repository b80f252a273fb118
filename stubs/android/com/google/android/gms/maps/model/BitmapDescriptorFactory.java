// Stand-in for Google Maps' BitmapDescriptorFactory: icons from app resources.
package com.google.android.gms.maps.model;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;

public final class BitmapDescriptorFactory {
    /**
     * Needs Maps initialized (a MapView or MapsInitializer); an unknown id throws
     * Resources.NotFoundException.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        Context context = MapsInitializer.getContext();
        if (context == null) {
            throw new IllegalStateException("Maps are not initialized");
        }
        return new BitmapDescriptor(resourceId, context.getResources().getResourceEntryName(resourceId));
    }
}
