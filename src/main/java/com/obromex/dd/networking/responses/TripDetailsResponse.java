/*
 * Holds one trip of a server answer. The no-argument constructor leaves it null, and the other
 * sets it directly.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Trip;

public class TripDetailsResponse extends BaseResponse {
    private Trip trip;

    public TripDetailsResponse() {
    }

    public TripDetailsResponse(Trip trip) {
        this.trip = trip;
    }

    public Trip getTrip() {
        return trip;
    }
}
