/*
 * Inflates the users list layout and wires its add button to replace the content frame with an
 * empty user form.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The system users list that UserActivity hosts; "Add user" opens the user form.
 */
public class SystemUsersFragment extends Fragment {

    /**
     * Takes no arguments and does the same as the public constructor.
     */
    public static SystemUsersFragment newInstance() {
        return new SystemUsersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_users, container, false);
        // The tag lets the form be found later by TAG. The back-stack entry makes Back return to
        // this list.
        view.findViewById(R.id.btnAddUser).setOnClickListener(v -> getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new CreateEditUserFragment(), CreateEditUserFragment.TAG)
                .addToBackStack(null).commit());
        return view;
    }
}
