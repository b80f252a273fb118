package com.obromex.ubi;

import android.os.Bundle;

/**
 * Setup tasks screen, opened from the drawer (with "isDriver").
 */
public class SetupDriversActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_SETUP_TASKS));
    }
}
