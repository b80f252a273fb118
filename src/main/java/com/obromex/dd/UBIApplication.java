package com.obromex.dd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripTag;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.DriverActivity;
import com.obromex.ubi.data.AppDataStore;

/**
 * The application: owns the local store and gives the screens static access to it, to the
 * default preferences (which hold the session) and to the home screen.
 */
public class UBIApplication extends Application {
    private static UBIApplication instance;

    private AppDataStore dataStore;
    private int resumedScreens = 0;
    /** True from each return to the foreground (and from start) until a screen has resumed. */
    private boolean settingsWarningPending = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataStore = new AppDataStore(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                // A stop with no screen resumed means the app went to the background, not that
                // one screen replaced another (the next one resumes before this one stops).
                if (resumedScreens == 0 && !activity.isChangingConfigurations()) {
                    settingsWarningPending = true;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static UBIApplication getInstance() {
        return instance;
    }

    public static AppDataStore getDataStore() {
        return instance.dataStore;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * Opens the driver's home screen (DriverActivity for the session's unit), reusing it when it
     * is in the back stack. Returns false when the caller already is that screen.
     */
    public static boolean openHome(Context context) {
        if (context instanceof DriverActivity) {
            return false;
        }
        Intent intent = new Intent(context, DriverActivity.class);
        intent.putExtra("_id", getPreferences().getLong("vehicle_id", 0));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Whether a screen that opens another should stay in the back stack: true while a session
     * (an auth_key) exists.
     */
    public static boolean shouldStayOpen(Context context) {
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key", ""));
    }

    /** Whether the recommended-settings warning is still to be shown since the app came up. */
    public boolean isSettingsWarningPending() {
        return settingsWarningPending;
    }

    /** Called at the end of each screen's onResume, after its banners (and the warning) were shown. */
    public void onScreenResumed() {
        resumedScreens++;
        settingsWarningPending = false;
    }

    public void onScreenPaused() {
        resumedScreens--;
    }

    public Trip getTrip(long id) {
        return dataStore.getTrip(id);
    }

    public Vehicle getVehicle(long id) {
        return dataStore.getVehicle(id);
    }

    /** The stored tag with this id, or null. */
    public TripTag findTag(int id) {
        return dataStore.getTag(id);
    }
}
