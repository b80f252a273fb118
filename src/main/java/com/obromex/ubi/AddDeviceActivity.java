/*
 * Sets the shared plain layout before MainActivity's onCreate runs, then puts the add-devices menu
 * title in the toolbar.
 */
package com.obromex.ubi;

import android.os.Bundle;

/**
 * Add-device screen, opened from the drawer.
 */
public class AddDeviceActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_ADD_DEVICES));
    }
}
