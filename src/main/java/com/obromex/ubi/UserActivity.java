/*
 * Hosts the system users screen: on first creation it places a SystemUsersFragment in
 * content_frame and sets the title and the up button. It also receives contact picks from
 * ContactSelectFragment and passes each one to the CreateEditUserFragment found under its TAG;
 * when no such fragment is attached, the pick is dropped. Resuming logs the screen view and
 * highlights the user management menu entry.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.AnalyticsTracker;

public class UserActivity extends MainActivity implements ContactSelectFragment.OnContactSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_system_users));
        setUpButtonVisible(true);
        if (savedInstanceState == null) {
            SystemUsersFragment fragment = SystemUsersFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        selectMenuEntry(MenuEntry.USER_MANAGEMENT);
        AnalyticsTracker.trackScreen(this, "System Users Screen");
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        CreateEditUserFragment fragment = (CreateEditUserFragment) getSupportFragmentManager().findFragmentByTag(CreateEditUserFragment.TAG);
        if (fragment != null) {
            fragment.setContact(contact);
        }
    }
}
