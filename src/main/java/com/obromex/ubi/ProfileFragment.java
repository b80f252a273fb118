/*
 * Fills the profile view once, when it is created: a full name built from the stored first and
 * last names, and the stored account shown as the e-mail. The values are read only at creation, so
 * a later change appears only after the view is made again.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;

/**
 * The signed-in user's profile (SettingsActivity): name and e-mail from the session preferences.
 */
public class ProfileFragment extends PermissionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        SharedPreferences prefs = UBIApplication.getPreferences();
        // Trim handles a missing part. With both names empty the text is empty rather than a lone
        // space, and with only a first name there is no trailing space.
        String name = (prefs.getString("first_name", "") + " " + prefs.getString("last_name", "")).trim();
        ((TextView) view.findViewById(R.id.tvProfileName)).setText(name);
        ((TextView) view.findViewById(R.id.tvProfileEmail)).setText(prefs.getString("logged_in_account", ""));
        return view;
    }
}
