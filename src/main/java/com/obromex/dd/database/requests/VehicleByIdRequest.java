/*
 * Reads one unit from the local store only, with no server call, and turns a unit missing from the
 * store into a failure of the request.
 */
package com.obromex.dd.database.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.requests.AppRequest;

/**
 * Reads a stored unit; fails when it is not stored.
 */
public class VehicleByIdRequest extends AppRequest<Vehicle> {
    private final long vehicleId;

    public VehicleByIdRequest(long vehicleId) {
        super(Vehicle.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Vehicle loadDataFromNetwork() throws Exception {
        Vehicle vehicle = UBIApplication.getDataStore().getVehicle(vehicleId);
        // Throwing here makes the request fail rather than deliver a null unit, with a message
        // such as "No stored vehicle 7".
        if (vehicle == null) {
            throw new IllegalStateException("No stored vehicle " + vehicleId);
        }
        return vehicle;
    }
}
