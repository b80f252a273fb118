package com.obromex.dd.networking.model;

/**
 * Per-vehicle alert thresholds for diagnostics readings. A reading outside its threshold, or any
 * trouble code while codeAlerts is on, counts as a diagnostics alert.
 */
public class DiagnosticsSettings {
    private boolean codeAlerts = true;
    private double minBatteryVoltage = 11.8;
    private double maxCoolantTemperature = 110;
    private int minFuelLevel = 10;

    public boolean isCodeAlerts() {
        return codeAlerts;
    }

    public double getMinBatteryVoltage() {
        return minBatteryVoltage;
    }

    public double getMaxCoolantTemperature() {
        return maxCoolantTemperature;
    }

    public int getMinFuelLevel() {
        return minFuelLevel;
    }
}
