package com.obromex.dd.api.vehicle;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.DiagnosticsRequest;

/**
 * Fetches (and stores) a unit's latest diagnostics with the app's session.
 */
public class VehicleDiagnosticsRequest extends DiagnosticsRequest {

    public VehicleDiagnosticsRequest(long vehicleId) {
        super(UBIApplication.getAppContext(), vehicleId);
    }
}
