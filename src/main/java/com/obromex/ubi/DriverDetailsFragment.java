package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.TouchableWrapperLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * DriverActivity's driver tab: the vehicle's map area and its sliding details panel. The views
 * are bound by DriverDetailsFragment_ViewBinding.
 */
public class DriverDetailsFragment extends Fragment {

    SlidingUpPanelLayout slidingUpPanellayout;
    LinearLayout llInfoTrip;
    LinearLayout heartBeatLayout;
    ScrollView scrollView;
    FrameLayout flFuelLevelDisplay;
    TextView tvLocation;
    TextView tvStatus;
    TextView tvDateTime;
    TextView tvStatus1;
    TextView tvDateTime1;
    TextView tvDestinationToCar;
    TextView tvFuel;
    TextView tvDiagnostics;
    TextView tvAlerts;
    TextView lastStatusTime;
    TextView noSatellitesLabel;
    ImageView ivFuel;
    ImageView ivDiagnostics;
    ImageView ivAlerts;
    ImageView ivPower;
    ImageView ivDataTrans;
    ImageView ivGPS;
    LinearLayout ivPowerBackground;
    LinearLayout ivDataTransBackground;
    RelativeLayout noSatellitesLayout;
    View llDrivingInfo;
    View llFuel;
    View llVehicleAlert;
    RelativeLayout ivKeepDriving;
    TouchableWrapperLayout mapContainer;
    ImageButton ibSatellite;
    ImageButton ibTraffic;
    ImageButton ibZoomIn;
    ImageButton ibZoomOut;
    View rlDetailsRoot;
    ImageView ivNoTrips;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_details, container, false);
        unbinder = new DriverDetailsFragment_ViewBinding(this, view);
        showVehicle(((MainActivity) getActivity()).getActiveVehicle());
        return view;
    }

    /**
     * The panel header shows the vehicle's name (an empty Vehicle has none) and whether it is
     * driving or parked.
     */
    private void showVehicle(Vehicle vehicle) {
        String status = getString(vehicle.isInTrip() ? R.string.screens_status_driving : R.string.screens_status_parked);
        tvStatus.setText(TextUtils.isEmpty(vehicle.getName()) ? status
                : getString(R.string.screens_vehicle_status, vehicle.getName(), status));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
