/*
 * Sets the shared plain layout before MainActivity's onCreate runs, then puts the find-mechanic
 * menu title in the toolbar.
 */
package com.obromex.ubi;

import android.os.Bundle;

/**
 * Find-a-mechanic screen, opened from the drawer.
 */
public class FindMechanicActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_FIND_MECHANIC));
    }
}
