/*
 * Carries a unit's driver info, which may be null; DriverRequest stores it only when present.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.DriverInfo;

public class DriverResponse extends BaseResponse {
    private DriverInfo driverInfo;

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }
}
