package com.obromex.ubi;

import android.os.Bundle;

/**
 * Notification settings of a driver (role "driver"), opened from the drawer.
 */
public class NotificationSettingActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_NOTIFICATIONS));
    }
}
