/*
 * Fetches one trip by unit and trip id. When the answer contains a trip, each of its points that
 * came without an address is filled from the cached trip's point of the same time and type. The
 * merged trip is then saved to the data store. The constructor taking a Trip enables this merge,
 * while the one taking only an id saves the trip as the server sent it.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.TripDetailsResponse;

/**
 * Fetches a trip of a unit with its route and points and stores it. Given the cached trip, the
 * addresses already found for its points are kept, so they are not looked up again.
 */
public class TripRefreshRequest extends AppRequest<TripDetailsResponse> {
    private final Vehicle vehicle;
    private final long tripId;
    /**
     * Null when built from an id alone; then no addresses are carried over.
     */
    private final Trip cached;

    public TripRefreshRequest(Vehicle vehicle, Trip trip) {
        super(TripDetailsResponse.class);
        this.vehicle = vehicle;
        this.tripId = trip.getId();
        this.cached = trip;
    }

    public TripRefreshRequest(Vehicle vehicle, long tripId) {
        super(TripDetailsResponse.class);
        this.vehicle = vehicle;
        this.tripId = tripId;
        this.cached = null;
    }

    @Override
    public TripDetailsResponse loadDataFromNetwork() throws Exception {
        TripDetailsResponse response = ServerClient.call("GET", "/vehicles/" + vehicle.getId() + "/trips/" + tripId,
                null, TripDetailsResponse.class);
        Trip trip = response.getTrip();
        if (trip != null) {
            if (cached != null) {
                for (Trip.TripPoint point : trip.getPoints()) {
                    for (Trip.TripPoint old : cached.getPoints()) {
                        // Only null or empty addresses are filled, so an address the server sends
                        // is kept. Because the check repeats for every cached point, the first
                        // cached match with a non-empty address is the one that stays.
                        if ((point.getAddress() == null || point.getAddress().isEmpty())
                                && old.getTime().equals(point.getTime()) && old.getType().equals(point.getType())) {
                            point.setAddress(old.getAddress());
                        }
                    }
                }
            }
            // Saved only when a trip came back; a null trip leaves the store alone and the
            // response is still returned.
            UBIApplication.getDataStore().saveTrip(trip);
        }
        return response;
    }
}
