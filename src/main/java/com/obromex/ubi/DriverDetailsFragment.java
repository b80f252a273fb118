/*
 * Inflates the driver details layout and passes this fragment and the view to
 * DriverDetailsFragment_ViewBinding. The Unbinder it returns is kept and released in
 * onDestroyView. No code in this class assigns the package-private view fields, so each one is
 * null until the binder sets it.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.obromex.ubi.customviews.TouchableWrapperLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * DriverActivity's driver tab: the vehicle's map area and its sliding details panel. The views
 * are bound by DriverDetailsFragment_ViewBinding.
 */
public class DriverDetailsFragment extends Fragment {

    /**
     * Package-private so that the binder in the same package can reach these fields. None of them
     * is written here.
     */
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

    /**
     * Set in each onCreateView and used once in the matching onDestroyView.
     */
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_details, container, false);
        // Binding has to follow inflation because it needs the inflated view.
        unbinder = new DriverDetailsFragment_ViewBinding(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding made in onCreateView. unbinder is set by then, because
        // onDestroyView only follows a view that onCreateView returned, and that method always
        // assigns it first.
        unbinder.unbind();
    }
}
