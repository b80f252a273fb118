package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * DriverActivity's diagnostics tab for a vehicle with a VIN; opens the vehicle's recalls.
 */
public class VehicleHealthFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_health, container, false);
        view.findViewById(R.id.btnRecalls).setOnClickListener(v -> openRecalls());
        return view;
    }

    /** The tab's "_id" when given, else the active vehicle's, as the trips tab does. */
    private void openRecalls() {
        long vehicleId = getArguments() != null ? getArguments().getLong("_id", 0) : 0;
        if (vehicleId == 0)
            vehicleId = ((MainActivity) getActivity()).getActiveVehicle().getId();
        startActivity(new Intent(getActivity(), RecallsListActivity.class).putExtra("_id", vehicleId));
    }
}
