package com.obromex.ubi.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.DiagnosticsSettings;
import com.obromex.dd.networking.responses.DiagnosticsResponse;
import com.obromex.ubi.R;

/** Session, settings-issue and colour checks shared by the screens. */
public class ColorUtils {

    /** The session's preferences; `url` stays so the next sign-in reaches the same server. */
    private static final String[] SESSION_KEYS = {"auth_key", "role", "id", "vehicle_id", "deviceType",
            "logged_in_account", "first_name", "last_name"};

    /** A screen without a session (no auth_key) logs where it noticed, and logs out. */
    public static void checkSession(SharedPreferences prefs, Activity activity, String where) {
        if (prefs.getString("auth_key", "").isEmpty() && !activity.isFinishing()) {
            FileUtils.appendLog("session.log", "No session in " + activity.getClass().getSimpleName() + "." + where);
            logout(activity, true, false);
        }
    }

    /**
     * Ends the session: removes the session preferences, or with clearAll every preference and
     * the stored data; then closes the screen when finish is set.
     */
    public static void logout(Activity activity, boolean finish, boolean clearAll) {
        SharedPreferences.Editor editor = UBIApplication.getPreferences().edit();
        if (clearAll) {
            UBIApplication.getDataStore().clear(null);
            editor.clear();
        } else {
            for (String key : SESSION_KEYS) editor.remove(key);
        }
        editor.commit();
        if (finish) activity.finish();
    }

    /** Asks, then clears the stored data and all preferences and closes the screen. */
    public static void confirmReset(FragmentManager fm, Activity activity) {
        DialogUtils.showConfirmDialog(fm, (dialog, which) -> logout(activity, true, true),
                activity.getString(R.string.utils_reset_title), activity.getString(R.string.utils_reset_button),
                activity, activity.getString(R.string.utils_reset_message));
    }

    /** The account setting `default_menu_colors`: LOGOUT and RESET keep the normal menu colour. */
    public static boolean useDefaultMenuColors() {
        return UBIApplication.getPreferences().getBoolean("default_menu_colors", false);
    }

    private static boolean isSmartphone(Context context) {
        return DeviceUtils.getDeviceType(context).equals("smartphone");
    }

    /** A smartphone that has tracking turned off. */
    public static boolean hasTrackingIssue(Context context) {
        return isSmartphone(context) && !DeviceUtils.isTrackingEnabled(context);
    }

    /** A smartphone with GPS off. */
    public static boolean hasLocationIssue(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isSmartphone(context) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** A smartphone without the fine location permission. */
    public static boolean hasPermissionIssue(Context context) {
        return isSmartphone(context)
                && !PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /** No connected network, or airplane mode on. */
    public static boolean hasConnectivityIssue(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null || !info.isConnected()
                || Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Recommended, not required: Bluetooth on for a smartphone, so it can notice the car. */
    public static boolean hasRecommendedSettingIssue(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return isSmartphone(context) && adapter != null && !adapter.isEnabled();
    }

    /** True when white text reads better than black on the colour (perceived brightness under half). */
    public static boolean isDark(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5;
    }

    /**
     * Diagnostics alerts against the vehicle's thresholds: each trouble code (when code alerts are
     * on), and, when there are readings, a low battery, a hot engine and low fuel.
     */
    public static int countAlerts(DiagnosticsResponse response, DiagnosticsSettings settings) {
        int count = settings.isCodeAlerts() ? response.getCodes().size() : 0;
        if (response.getTime() > 0) {
            if (response.getBatteryVoltage() < settings.getMinBatteryVoltage()) count++;
            if (response.getCoolantTemperature() > settings.getMaxCoolantTemperature()) count++;
            if (response.getFuelLevel() < settings.getMinFuelLevel()) count++;
        }
        return count;
    }
}
