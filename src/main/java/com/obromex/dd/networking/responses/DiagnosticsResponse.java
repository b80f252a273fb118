package com.obromex.dd.networking.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit's latest diagnostics readings: trouble codes, battery voltage, coolant temperature
 * (°C) and fuel level (%), read at time (epoch ms).
 */
public class DiagnosticsResponse extends BaseResponse {
    private List<String> codes = new ArrayList<>();
    private double batteryVoltage;
    private double coolantTemperature;
    private int fuelLevel;
    private long time;

    public List<String> getCodes() {
        return codes != null ? codes : new ArrayList<>();
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    public double getCoolantTemperature() {
        return coolantTemperature;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public long getTime() {
        return time;
    }
}
