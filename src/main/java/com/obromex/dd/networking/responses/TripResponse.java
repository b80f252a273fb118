/*
 * Carries the alerts spec of a server answer; it stays null unless the answer fills it.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.AlertsSpec;

/**
 * A trip's driving events.
 */
public class TripResponse extends BaseResponse {
    private AlertsSpec alertsSpec;

    public AlertsSpec getAlertsSpec() {
        return alertsSpec;
    }
}
