/*
 * Issues one GET for a unit's boundaries and returns the parsed response as it is. It writes
 * nothing to the data store, so no copy is kept for later reads.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TripRoutesResponse;

/**
 * Fetches the geofences (boundaries) of a unit, drawn on its trip maps.
 */
public class TripRoutesRequest extends AppRequest<TripRoutesResponse> {
    private final long vehicleId;

    public TripRoutesRequest(long vehicleId) {
        super(TripRoutesResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public TripRoutesResponse loadDataFromNetwork() throws Exception {
        return ServerClient.call("GET", "/vehicles/" + vehicleId + "/boundaries", null, TripRoutesResponse.class);
    }
}
