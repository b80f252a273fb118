/*
 * Fetches one unit by id and, when the answer carries a vehicle, saves it via saveVehicle. That
 * call takes only the vehicle, so the id requested here is not passed to the store.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TripVehicleResponse;

/**
 * Fetches a unit (its trip state, position, settings) and stores it.
 */
public class TripVehicleRequest extends AppRequest<TripVehicleResponse> {
    private final long vehicleId;

    public TripVehicleRequest(long vehicleId) {
        super(TripVehicleResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public TripVehicleResponse loadDataFromNetwork() throws Exception {
        TripVehicleResponse response = ServerClient.call("GET", "/vehicles/" + vehicleId, null,
                TripVehicleResponse.class);
        // A missing vehicle skips the save and the response is returned unchanged; AppRequest
        // gives no retry.
        if (response.getVehicle() != null) {
            UBIApplication.getDataStore().saveVehicle(response.getVehicle());
        }
        return response;
    }
}
