/*
 * Holds the vehicle of a server answer; null unless the answer fills it.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Vehicle;

public class TripVehicleResponse extends BaseResponse {
    private Vehicle vehicle;

    public Vehicle getVehicle() {
        return vehicle;
    }
}
