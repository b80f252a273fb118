/*
 * Hosts a TripListFragment in content_frame with the showNotMineTrips argument set to true. Before
 * that, it passes the last saved vehicle id from preferences, or -1 when none is stored, to
 * setCrashDataVehicleId. Resuming logs the screen view and highlights the matching menu entry.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.AnalyticsTracker;

public class TripsNotMineActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_trips_not_mine);
        super.onCreate(savedInstanceState);
        long lastVehicleId = prefs.getLong("vehicle_id", -1);
        setCrashDataVehicleId(lastVehicleId);
        // Recreation keeps the restored fragment.
        if (savedInstanceState == null) {
            TripListFragment tripsFragment = new TripListFragment();

            Bundle b = new Bundle();
            b.putBoolean("showNotMineTrips", true);
            tripsFragment.setArguments(b);

            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, tripsFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, "Not My Trips Screen");
        selectMenuEntry(MenuEntry.TRIPS_NOT_MINE);
    }
}
