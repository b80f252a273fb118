package com.obromex.dd.local.requests;

/**
 * Reads a stored unit; fails when it is not stored (the same read as the database package's).
 */
public class VehicleByIdRequest extends com.obromex.dd.database.requests.VehicleByIdRequest {

    public VehicleByIdRequest(long vehicleId) {
        super(vehicleId);
    }
}
