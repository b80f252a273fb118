package com.obromex.dd.networking.model;

/**
 * A tracked unit (a driver with a smartphone or an OBD device in a car) as the server lists it.
 * id is the unit's own id, used in the app's requests; vehicleId is the id of the car it drives,
 * which recalls belong to.
 */
public class Vehicle {
    private long id;
    private long vehicleId;
    private String vin = "";
    private String name = "";
    private String photoUrl = "";
    private String deviceType = "";
    private String timeZone;
    private boolean inTrip;
    private boolean limitsEnabled;
    private int alertsCount;
    private int pendingTasks;
    private DiagnosticsSettings diagnosticsSettings = new DiagnosticsSettings();

    public long getId() {
        return id;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    /** Never null: an empty string when the car has no VIN yet. */
    public String getVin() {
        return vin != null ? vin : "";
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /** "smartphone" or "obd". */
    public String getDeviceType() {
        return deviceType != null ? deviceType : "";
    }

    /** A java.util.TimeZone id such as "America/Chicago", or null when unknown. */
    public String getTimeZone() {
        return timeZone;
    }

    public boolean isInTrip() {
        return inTrip;
    }

    public boolean isLimitsEnabled() {
        return limitsEnabled;
    }

    public int getAlertsCount() {
        return alertsCount;
    }

    /** Setup tasks (driver invite, device pairing...) still open for this unit. */
    public int getPendingTasks() {
        return pendingTasks;
    }

    public DiagnosticsSettings getDiagnosticsSettings() {
        return diagnosticsSettings != null ? diagnosticsSettings : new DiagnosticsSettings();
    }
}
