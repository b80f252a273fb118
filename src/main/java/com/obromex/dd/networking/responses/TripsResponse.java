/*
 * Holds a server answer's trips. getTrips swaps a null field for a new empty list, so callers
 * always get a list to read.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit's trips, newest first.
 */
public class TripsResponse extends BaseResponse {
    private List<Trip> trips = new ArrayList<>();

    public TripsResponse() {
    }

    public TripsResponse(List<Trip> trips) {
        this.trips = trips;
    }

    public List<Trip> getTrips() {
        return trips != null ? trips : new ArrayList<>();
    }
}
