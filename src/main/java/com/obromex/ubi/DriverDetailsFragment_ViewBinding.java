/*
 * Connects DriverDetailsFragment's view fields to views found by id under a given root view, and
 * clears them again. The constructor runs one ButterKnife lookup per field. findRequiredViewAsType
 * throws if the id is missing or the view is not the given class, and the quoted field description
 * goes into the exception message. unbind first detaches the target, then nulls every field the
 * constructor set, so the fragment keeps no views after unbinding.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.TouchableWrapperLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * One instance serves one fragment and one view tree. After unbind it cannot be used again.
 */
public class DriverDetailsFragment_ViewBinding implements Unbinder {
    /**
     * Non-null only between construction and the first unbind call; unbind uses it to spot a
     * second call.
     */
    private DriverDetailsFragment target;

    /**
     * source must be the inflated root containing every id below. Fields are set in order, so a
     * lookup that throws leaves the earlier fields already assigned.
     */
    public DriverDetailsFragment_ViewBinding(DriverDetailsFragment target, View source) {
        this.target = target;

        // Each view is looked up and checked against the expected class, so a layout change that
        // removes an id or changes a view's type fails right here.
        target.slidingUpPanellayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingUpPanellayout'", SlidingUpPanelLayout.class);
        target.llInfoTrip = Utils.findRequiredViewAsType(source, R.id.infoTrip, "field 'llInfoTrip'", LinearLayout.class);
        target.heartBeatLayout = Utils.findRequiredViewAsType(source, R.id.heartbeat_layout, "field 'heartBeatLayout'", LinearLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);

        target.flFuelLevelDisplay = Utils.findRequiredViewAsType(source, R.id.flFuelLevel, "field 'flFuelLevelDisplay'", FrameLayout.class);
        target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tvLocation, "field 'tvLocation'", TextView.class);
        target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
        target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'tvDateTime'", TextView.class);
        target.tvStatus1 = Utils.findRequiredViewAsType(source, R.id.tvStatus1, "field 'tvStatus1'", TextView.class);
        target.tvDateTime1 = Utils.findRequiredViewAsType(source, R.id.tvDateTime1, "field 'tvDateTime1'", TextView.class);
        target.tvDestinationToCar = Utils.findRequiredViewAsType(source, R.id.destinationToCar, "field 'tvDestinationToCar'", TextView.class);
        target.tvFuel = Utils.findRequiredViewAsType(source, R.id.tvFuel, "field 'tvFuel'", TextView.class);
        target.tvDiagnostics = Utils.findRequiredViewAsType(source, R.id.tvDiagnostics, "field 'tvDiagnostics'", TextView.class);
        target.tvAlerts = Utils.findRequiredViewAsType(source, R.id.tvAlerts, "field 'tvAlerts'", TextView.class);
        target.lastStatusTime = Utils.findRequiredViewAsType(source, R.id.last_status_time, "field 'lastStatusTime'", TextView.class);
        target.noSatellitesLabel = Utils.findRequiredViewAsType(source, R.id.no_satellites_timestamp_label, "field 'noSatellitesLabel'", TextView.class);
        target.ivFuel = Utils.findRequiredViewAsType(source, R.id.ivFuel, "field 'ivFuel'", ImageView.class);
        target.ivDiagnostics = Utils.findRequiredViewAsType(source, R.id.ivDiagnostics, "field 'ivDiagnostics'", ImageView.class);
        target.ivAlerts = Utils.findRequiredViewAsType(source, R.id.ivAlerts, "field 'ivAlerts'", ImageView.class);
        target.ivPower = Utils.findRequiredViewAsType(source, R.id.iv_power, "field 'ivPower'", ImageView.class);
        target.ivDataTrans = Utils.findRequiredViewAsType(source, R.id.iv_data_trans, "field 'ivDataTrans'", ImageView.class);
        target.ivGPS = Utils.findRequiredViewAsType(source, R.id.iv_gps, "field 'ivGPS'", ImageView.class);
        target.ivPowerBackground = Utils.findRequiredViewAsType(source, R.id.has_power, "field 'ivPowerBackground'", LinearLayout.class);
        target.ivDataTransBackground = Utils.findRequiredViewAsType(source, R.id.has_transmitting, "field 'ivDataTransBackground'", LinearLayout.class);
        target.noSatellitesLayout = Utils.findRequiredViewAsType(source, R.id.no_satellites_section, "field 'noSatellitesLayout'", RelativeLayout.class);
        // These lookups pass no class, so the field gets the view as a plain View and only its
        // presence is checked.
        target.llDrivingInfo = Utils.findRequiredView(source, R.id.llDrivingInfo, "field 'llDrivingInfo'");
        target.llFuel = Utils.findRequiredView(source, R.id.llFuel, "field 'llFuel'");
        target.llVehicleAlert = Utils.findRequiredView(source, R.id.llVehicleAlert, "field 'llVehicleAlert'");
        // The field's type comes from the class passed here, whatever the field's name suggests.
        target.ivKeepDriving = Utils.findRequiredViewAsType(source, R.id.ivKeepDriving, "field 'ivKeepDriving'", RelativeLayout.class);
        target.mapContainer = Utils.findRequiredViewAsType(source, R.id.mapContainer, "field 'mapContainer'", TouchableWrapperLayout.class);
        target.ibSatellite = Utils.findRequiredViewAsType(source, R.id.ibSatellite, "field 'ibSatellite'", ImageButton.class);
        target.ibTraffic = Utils.findRequiredViewAsType(source, R.id.ibTraffic, "field 'ibTraffic'", ImageButton.class);
        target.ibZoomIn = Utils.findRequiredViewAsType(source, R.id.ibZoomIn, "field 'ibZoomIn'", ImageButton.class);
        target.ibZoomOut = Utils.findRequiredViewAsType(source, R.id.ibZoomOut, "field 'ibZoomOut'", ImageButton.class);
        // Returned as a plain View, like the other untyped lookups above.
        target.rlDetailsRoot = Utils.findRequiredView(source, R.id.sf_details_root, "field 'rlDetailsRoot'");
        target.ivNoTrips = Utils.findRequiredViewAsType(source, R.id.iv_no_trip, "field 'ivNoTrips'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local and this.target cleared before any field is touched, so
        // a second call throws at once.
        DriverDetailsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls exactly the fields the constructor set, so the fragment no longer holds views from
        // the old layout; a field added to the constructor must also be cleared here.
        target.slidingUpPanellayout = null;
        target.llInfoTrip = null;
        target.heartBeatLayout = null;
        target.scrollView = null;
        target.flFuelLevelDisplay = null;
        target.tvLocation = null;
        target.tvStatus = null;
        target.tvDateTime = null;
        target.tvStatus1 = null;
        target.tvDateTime1 = null;
        target.tvDestinationToCar = null;
        target.tvFuel = null;
        target.tvDiagnostics = null;
        target.tvAlerts = null;
        target.lastStatusTime = null;
        target.noSatellitesLabel = null;
        target.ivFuel = null;
        target.ivDiagnostics = null;
        target.ivAlerts = null;
        target.ivPower = null;
        target.ivDataTrans = null;
        target.ivGPS = null;
        target.ivPowerBackground = null;
        target.ivDataTransBackground = null;
        target.noSatellitesLayout = null;
        target.llDrivingInfo = null;
        target.llFuel = null;
        target.llVehicleAlert = null;
        target.ivKeepDriving = null;
        target.mapContainer = null;
        target.ibSatellite = null;
        target.ibTraffic = null;
        target.ibZoomIn = null;
        target.ibZoomOut = null;
        target.rlDetailsRoot = null;
        target.ivNoTrips = null;
    }
}
