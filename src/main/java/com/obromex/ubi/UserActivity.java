package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.Analytics;

public class UserActivity extends MainActivity implements ContactSelectFragment.OnContactSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        // The layout is set before super.onCreate, so the base class sets up with these views
        // present.
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.title_system_users));
        showBackArrow(true);
        SystemUsersFragment fragment = SystemUsersFragment.newInstance();
        e().a().b(R.id.content_frame, fragment).c();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentScreen(Screen.USER_MANAGEMENT);
        Analytics.trackScreen(this, "Arrival Destination Screen");
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        CreateEditUserFragment fragment = (CreateEditUserFragment) e().a(CreateEditUserFragment.TAG);
        // When null comes back, the selected contact is dropped without effect.
        if (fragment != null) {
            fragment.setContact(contact);
        }
    }
}
