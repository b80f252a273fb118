package com.obromex.ubi.utils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;

import java.util.List;

/**
 * Roles come from the session's `role`: owner and dispatch manage the fleet; driver and restricted
 * (a driver with fewer rights) drive their own vehicle; customer is neither.
 */
public class RoleUtils {

    private static String role() {
        return UBIApplication.getPreferences().getString("role", "");
    }

    public static boolean isManager() {
        return role().equals("owner") || role().equals("dispatch");
    }

    public static boolean isDriver() {
        return role().equals("driver") || role().equals("restricted");
    }

    /** Open setup tasks (driver invites, device pairing...) over all vehicles. */
    public static int countPendingSetupTasks(List<Vehicle> vehicles) {
        int count = 0;
        for (Vehicle vehicle : vehicles) {
            count += vehicle.getPendingTasks();
        }
        return count;
    }

    /** Alerts over all vehicles. */
    public static int countVehicleAlerts(List<Vehicle> vehicles) {
        int count = 0;
        for (Vehicle vehicle : vehicles) {
            count += vehicle.getAlertsCount();
        }
        return count;
    }
}
