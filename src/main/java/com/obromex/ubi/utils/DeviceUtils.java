package com.obromex.ubi.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import com.obromex.ubi.R;

import java.util.Observer;

/**
 * The device's tracking state: `tracking_enabled` (default on) is whether this phone records
 * trips; `deviceType` is the session's device, "smartphone" or "obd".
 */
public class DeviceUtils {

    public static final String TRACKING_STATE_ACTION = "com.obromex.tracking.state";
    static final String TRACKING_ENABLED = "tracking_enabled";

    public static String getDeviceType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("deviceType", "");
    }

    public static boolean isTrackingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TRACKING_ENABLED, true);
    }

    /**
     * Turns tracking on at once, or off after a confirmation; then announces the change and
     * updates the observer with the new state (a Boolean).
     */
    public static void toggleTracking(FragmentManager fm, Activity activity, Observer observer) {
        if (isTrackingEnabled(activity)) {
            DialogUtils.showConfirmDialog(fm, (dialog, which) -> setTrackingEnabled(activity, false, observer),
                    activity.getString(R.string.utils_tracking_off_title),
                    activity.getString(R.string.utils_tracking_off_button), activity,
                    activity.getString(R.string.utils_tracking_off_message));
        } else {
            setTrackingEnabled(activity, true, observer);
        }
    }

    private static void setTrackingEnabled(Context context, boolean enabled, Observer observer) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKING_ENABLED, enabled).apply();
        notifyTrackingChanged(context);
        if (observer != null) observer.update(null, enabled);
    }

    /** The car counts as connected while Bluetooth audio (the car's head unit) is connected. */
    public static boolean isCarConnected(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled()
                    && (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void notifyTrackingChanged(Context context) {
        context.sendBroadcast(new Intent(TRACKING_STATE_ACTION));
    }
}
