package com.obromex.ubi;

import android.os.Bundle;

/**
 * Vehicles and drivers screen, opened from the drawer.
 */
public class AssignVehicleDriverActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_VEHICLE_DRIVERS));
    }
}
