/*
 * Serves a unit's recalls from the local store without contacting the server, wrapping them in a
 * RecallsResponse, or throwing when the store holds none for that unit.
 */
package com.obromex.dd.local.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.RecallsResponse;

/**
 * Reads the recalls last fetched for a unit; fails when none are stored.
 */
public class CachedRecallsRequest extends AppRequest<RecallsResponse> {
    private final long vehicleId;

    public CachedRecallsRequest(long vehicleId) {
        super(RecallsResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public RecallsResponse loadDataFromNetwork() throws Exception {
        RecallsResponse.Recalls recalls = UBIApplication.getDataStore().getRecalls(vehicleId);
        // A null from the store means nothing is cached for this unit. The exception makes the
        // request fail, for example with "No stored recalls for vehicle 7".
        if (recalls == null) {
            throw new IllegalStateException("No stored recalls for vehicle " + vehicleId);
        }
        return new RecallsResponse(recalls);
    }
}
