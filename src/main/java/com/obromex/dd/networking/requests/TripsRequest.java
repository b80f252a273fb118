package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TripsResponse;

/**
 * Fetches a unit's trips, newest first: the driver's own ones, or with notMine the ones marked
 * as driven by someone else. They are stored.
 */
public class TripsRequest extends AppRequest<TripsResponse> {
    private final long vehicleId;
    private final boolean notMine;

    public TripsRequest(long vehicleId, boolean notMine) {
        super(TripsResponse.class);
        this.vehicleId = vehicleId;
        this.notMine = notMine;
    }

    @Override
    public TripsResponse loadDataFromNetwork() throws Exception {
        TripsResponse response = ServerClient.call("GET", "/vehicles/" + vehicleId + "/trips?not_mine=" + notMine,
                null, TripsResponse.class);
        UBIApplication.getDataStore().saveTrips(response.getTrips());
        return response;
    }
}
