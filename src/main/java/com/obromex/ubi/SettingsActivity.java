/*
 * Hosts the ProfileFragment in the content frame under the profile title and marks the profile
 * menu entry on each resume. Permission results that reach the activity are passed to every
 * attached fragment that implements PermissionFragment.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

public class SettingsActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_PROFILE));

        // A new ProfileFragment is created on the first onCreate; recreation keeps the restored one.
        if (savedInstanceState == null) {
            ProfileFragment fragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the menu shows profile as selected again after returning from
        // another screen.
        selectMenuEntry(MenuEntry.PROFILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The null check guards against getFragments() returning no list. Each fragment that
        // implements PermissionFragment gets the unchanged request code and arrays, and all other
        // fragments are skipped.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PermissionFragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
