/*
 * Fetches a unit's recall list and saves it in the data store under the same id used in the path.
 * The save happens only when the answer has a list, and the response is returned in every case.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.RecallsResponse;

/**
 * Fetches the recalls of a unit's car and stores them for CachedRecallsRequest.
 */
public class RecallsRequest extends AppRequest<RecallsResponse> {
    /**
     * Used both in the request path and as the key the recalls are saved under.
     */
    private final long vehicleId;

    public RecallsRequest(long vehicleId) {
        super(RecallsResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public RecallsResponse loadDataFromNetwork() throws Exception {
        RecallsResponse response = ServerClient.call("GET", "/vehicles/" + vehicleId + "/recalls", null,
                RecallsResponse.class);
        if (response.getRecalls() != null) {
            UBIApplication.getDataStore().saveRecalls(vehicleId, response.getRecalls());
        }
        return response;
    }
}
