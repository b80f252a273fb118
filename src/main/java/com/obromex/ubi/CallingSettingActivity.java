/*
 * Sets the shared plain layout before MainActivity's onCreate runs, then puts the text-reply menu
 * title in the toolbar.
 */
package com.obromex.ubi;

import android.os.Bundle;

/**
 * Text-reply setting, opened from the drawer.
 */
public class CallingSettingActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_TEXT_REPLY));
    }
}
