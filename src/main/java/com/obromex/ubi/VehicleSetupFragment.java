package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * DriverActivity's diagnostics tab for a vehicle without a VIN; opened with ARG_SETUP_MODE.
 */
public class VehicleSetupFragment extends Fragment {

    /** Argument key of the setup mode (DriverActivity passes 1). */
    public static final String ARG_SETUP_MODE = "setup_mode";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plain, container, false);
    }
}
