package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.DestinationItem;

/** Draws geofences and destination limits on the trip map, under the route (z 0). */
public class MapOverlayUtils {

    private static final int FILL_ALPHA = 0x40;
    private static final int DESTINATION_COLOR = 0xFF2E7D32;

    /** A "circle" boundary as a circle, any other with points as a polygon, in its own colour. */
    public static void drawBoundary(Context context, GoogleMap map, BoundaryItem item) {
        int color = Color.parseColor(item.getColor());
        int fill = (color & 0x00FFFFFF) | (FILL_ALPHA << 24);
        float stroke = DimenUtils.dpToPx(context, 2);
        if ("circle".equals(item.getType())) {
            map.addCircle(new CircleOptions().center(item.getCenter()).radius(item.getRadius())
                    .strokeColor(color).strokeWidth(stroke).fillColor(fill).zIndex(0));
        } else if (!item.getPoints().isEmpty()) {
            map.addPolygon(new PolygonOptions().addAll(item.getPoints())
                    .strokeColor(color).strokeWidth(stroke).fillColor(fill).zIndex(0));
        }
    }

    /** A marker named after the destination, with its arrival radius around it. */
    public static void drawDestination(GoogleMap map, DestinationItem item) {
        map.addMarker(new MarkerOptions().position(item.getLatLng()).title(item.getName()));
        if (item.getRadius() > 0) {
            map.addCircle(new CircleOptions().center(item.getLatLng()).radius(item.getRadius())
                    .strokeColor(DESTINATION_COLOR).strokeWidth(2)
                    .fillColor((DESTINATION_COLOR & 0x00FFFFFF) | (FILL_ALPHA << 24)).zIndex(0));
        }
    }
}
