package com.obromex.ubi;

import android.os.Bundle;

/**
 * Shown for a smartphone trip in progress, from the in-trip banner.
 */
public class InTripActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        prefs.edit().putBoolean("intripscreenshown", true).apply();
        setToolbarTitle(getString(R.string.screens_title_in_trip));
    }
}
