/*
 * Reverse-geocodes one point. The GET sends the given coordinates, then the stored trip named by
 * the point's trip id is loaded. Every stored point with the same time and type gets the returned
 * address, and the trip is saved back. If that trip is not in the store, the address is only
 * returned.
 */
package com.obromex.dd.networking.requests;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.responses.TripPointTagResult;
import com.obromex.ubi.data.AppDataStore;

/**
 * Asks the server for the address of a trip point's position (the nearest known place) and
 * writes it into that point of the stored trip (point.getTripId()).
 */
public class TripPointTagRequest extends AppRequest<TripPointTagResult> {
    /**
     * The coordinates sent; they are taken as given, not read from point.
     */
    private final LatLng latLng;
    private final Trip.TripPoint point;

    public TripPointTagRequest(LatLng latLng, Trip.TripPoint point) {
        super(TripPointTagResult.class);
        this.latLng = latLng;
        this.point = point;
    }

    @Override
    public TripPointTagResult loadDataFromNetwork() throws Exception {
        TripPointTagResult result = ServerClient.call("GET", "/geocode?lat=" + latLng.latitude
                + "&lng=" + latLng.longitude, null, TripPointTagResult.class);
        AppDataStore store = UBIApplication.getDataStore();
        Trip trip = store.getTrip(point.getTripId());
        if (trip != null) {
            for (Trip.TripPoint stored : trip.getPoints()) {
                // The point passed in is matched by its time and type, not by reference, so it
                // finds its copy in the trip read from the store. Every point sharing both values
                // gets the address.
                if (stored.getTime().equals(point.getTime()) && stored.getType().equals(point.getType())) {
                    stored.setAddress(result.getAddress());
                }
            }
            // The trip is saved even when no point matched.
            store.saveTrip(trip);
        }
        return result;
    }
}
