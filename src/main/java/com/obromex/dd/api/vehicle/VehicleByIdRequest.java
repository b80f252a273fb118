package com.obromex.dd.api.vehicle;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.requests.TripVehicleRequest;

/**
 * Fetches a unit from the server and stores it (see TripVehicleRequest); the result is the unit.
 */
public class VehicleByIdRequest extends AppRequest<Vehicle> {
    private final long vehicleId;

    public VehicleByIdRequest(long vehicleId) {
        super(Vehicle.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Vehicle loadDataFromNetwork() throws Exception {
        return new TripVehicleRequest(vehicleId).loadDataFromNetwork().getVehicle();
    }
}
