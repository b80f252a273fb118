/*
 * Issues one GET for a unit's driver. When the answer carries driver info, it saves that info to
 * the data store under the same unit id it was fetched for. The response is returned either way.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.DriverResponse;

/**
 * Fetches the driver of a unit and stores it, where AppDataStore.getDriverInfo(vehicleId) finds it.
 */
public class DriverRequest extends AppRequest<DriverResponse> {
    private final long vehicleId;

    public DriverRequest(long vehicleId) {
        super(DriverResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public DriverResponse loadDataFromNetwork() throws Exception {
        DriverResponse response = ServerClient.call("GET", "/vehicles/" + vehicleId + "/driver", null,
                DriverResponse.class);
        // Without driver info nothing is written, so whatever the store held for this unit stays
        // as it was.
        if (response.getDriverInfo() != null) {
            UBIApplication.getDataStore().saveDriverInfo(vehicleId, response.getDriverInfo());
        }
        return response;
    }
}
