/*
 * Shows the shared plain layout as a tab's content and has no logic of its own.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * DriverActivity's limits tab (managers, vehicles with limits).
 */
public class LimitsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching the view to the fragment manager, which adds it to container
        // itself.
        return inflater.inflate(R.layout.fragment_plain, container, false);
    }
}
