package com.obromex.dd.database.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.TripDetailsResponse;

/**
 * Reads a stored trip; the response's trip is null when it is not stored.
 */
public class TripByIdRequest extends AppRequest<TripDetailsResponse> {
    private final long tripId;

    public TripByIdRequest(long tripId) {
        super(TripDetailsResponse.class);
        this.tripId = tripId;
    }

    @Override
    public TripDetailsResponse loadDataFromNetwork() {
        return new TripDetailsResponse(UBIApplication.getDataStore().getTrip(tripId));
    }
}
