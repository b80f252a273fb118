package com.obromex.dd.networking.model;

import java.util.List;

/**
 * A trip's driving events, in time order.
 */
public class AlertsSpec {
    private List<Trip.TripPoint> alerts;

    public List<Trip.TripPoint> getAlerts() {
        return alerts;
    }
}
