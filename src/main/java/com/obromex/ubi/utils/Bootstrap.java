/*
 * Fetches the account's settings with an AccountSettingsRequest through the activity's spice
 * manager. On success it copies each top-level value of the returned JSON object into the app
 * preferences, while a failure only writes a line to errors.log.
 */
package com.obromex.ubi.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.AccountSettingsRequest;
import com.obromex.ubi.MainActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Map;

/**
 * Loads the account's settings (title bar colours and image, menu logo, feature flags, support
 * e-mail, share text...) from the server into the preferences, under the server's keys.
 */
public class Bootstrap {

    /**
     * The activity must be a MainActivity; any other Activity makes the cast throw a
     * ClassCastException.
     */
    public static void init(Activity activity) {
        ((MainActivity) activity).spiceManager.execute(new AccountSettingsRequest(), new RequestListener<JsonObject>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                FileUtils.appendLog("errors.log", "Account settings not loaded: " + e);
            }

            @Override
            public void onRequestSuccess(JsonObject settings) {
                SharedPreferences.Editor editor = UBIApplication.getPreferences().edit();
                for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                    JsonElement value = entry.getValue();
                    // Nested objects, arrays and JSON nulls are skipped.
                    if (!value.isJsonPrimitive()) continue;
                    // Numbers are stored as strings, so a value of 5 is read back with getString
                    // as "5".
                    if (value.getAsJsonPrimitive().isBoolean()) editor.putBoolean(entry.getKey(), value.getAsBoolean());
                    else editor.putString(entry.getKey(), value.getAsString());
                }
                // Keys absent from the response keep their old values, since nothing is removed.
                editor.apply();
            }
        });
    }
}
