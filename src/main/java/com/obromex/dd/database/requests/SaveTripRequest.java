package com.obromex.dd.database.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.requests.AppRequest;

/**
 * Writes a trip of a unit to the store; the result is the trip.
 */
public class SaveTripRequest extends AppRequest<Trip> {
    private final Trip trip;
    private final long vehicleId;

    public SaveTripRequest(Trip trip, long vehicleId) {
        super(Trip.class);
        this.trip = trip;
        this.vehicleId = vehicleId;
    }

    @Override
    public Trip loadDataFromNetwork() {
        trip.setVehicleId(vehicleId);
        UBIApplication.getDataStore().saveTrip(trip);
        return trip;
    }
}
