package com.obromex.dd.networking.model;

/**
 * The features enabled for the driver of a unit.
 */
public class DriverInfo {
    private long id;
    private boolean scoringEnabled;
    private boolean diagnosticsEnabled;
    private boolean featureEnabled;
    private boolean speedMonitorEnabled;

    public long getId() {
        return id;
    }

    public boolean isScoringEnabled() {
        return scoringEnabled;
    }

    public boolean isDiagnosticsEnabled() {
        return diagnosticsEnabled;
    }

    /** Whether the account's optional features (limits, alerts) are on for this driver. */
    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public boolean isSpeedMonitorEnabled() {
        return speedMonitorEnabled;
    }
}
