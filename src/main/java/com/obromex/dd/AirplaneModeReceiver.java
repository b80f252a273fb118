/*
 * Reports each airplane-mode switch to the server as a device event, tagged with the session's
 * "id" preference.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obromex.ubi.DeviceStateEvent;

/**
 * Tells the server when airplane mode is switched on or off.
 */
public class AirplaneModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
            // The "state" extra is true when airplane mode has just been turned on; a missing
            // extra counts as off.
            String state = intent.getBooleanExtra("state", false) ? "airplane_mode_on" : "airplane_mode_off";
            // With no stored "id", the event is sent with id 0.
            UBIApplication.getDataStore().sendDeviceEvent(new DeviceStateEvent(state),
                    UBIApplication.getPreferences().getLong("id", 0));
        }
    }
}
