/*
 * Shows one trip: a map with the route, its speeding, unmatched and speed-monitor segments, event
 * markers and route boundaries, plus a sliding panel with trip statistics, alerts, driving
 * feedback and buttons to tag the trip or flag it as not the user's driving. onCreate reads the
 * ids from the intent, shows any cached trip and vehicle at once, and starts the map and a cycling
 * loading text. It then loads the vehicle, whose arrival starts the feedback, trip, trip-details
 * and boundary/limit loads; trip details in turn start address lookups, the tag list and the
 * alerts. Each result is stored in shared fields (trip, vehicle, tagInfo, feedbackItems,
 * boundaries, limits, speedMonitorEnabled) and followed by bindTrip or drawMap, which rebuild the
 * views or the map from whatever has arrived so far, so responses may land in any order. drawMap
 * does nothing until the map object exists and has finished loading.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.database.requests.DrivingFeedbackRequest;
import com.obromex.dd.database.requests.SaveTripRequest;
import com.obromex.dd.database.requests.TagInfoRequest;
import com.obromex.dd.database.requests.TripByIdRequest;
import com.obromex.dd.database.requests.VehicleByIdRequest;
import com.obromex.dd.networking.requests.TripDetailRequest;
import com.obromex.dd.networking.requests.FeedbackRequest;
import com.obromex.dd.networking.requests.TripRefreshRequest;
import com.obromex.dd.networking.requests.SetNotMineRequest;
import com.obromex.dd.networking.requests.TagTripRequest;
import com.obromex.dd.networking.requests.TagListRequest;
import com.obromex.dd.networking.requests.TripVehicleRequest;
import com.obromex.dd.networking.requests.TripRoutesRequest;
import com.obromex.dd.networking.requests.DriverRequest;
import com.obromex.dd.networking.requests.LimitsRequest;
import com.obromex.dd.networking.requests.TripPointTagRequest;
import com.obromex.dd.networking.responses.TagListResult;
import com.obromex.dd.networking.responses.TripDetailsResponse;
import com.obromex.dd.networking.responses.TripVehicleResponse;
import com.obromex.dd.networking.responses.TripResponse;
import com.obromex.dd.networking.responses.FeedbackResponse;
import com.obromex.dd.networking.responses.DriverResponse;
import com.obromex.dd.networking.responses.TripRoutesResponse;
import com.obromex.dd.networking.responses.LimitsResponse;
import com.obromex.dd.networking.responses.TripPointTagResult;
import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.model.RouteNotMatched;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.TagInfo;
import com.obromex.dd.networking.model.FeedbackItem;
import com.obromex.dd.networking.model.DriverInfo;
import com.obromex.ubi.adapters.holders.StatItem;
import com.obromex.ubi.adapters.holders.StyledButton;
import com.obromex.ubi.customviews.EventsView;
import com.obromex.ubi.customviews.FeedbackView;
import com.obromex.ubi.customviews.PointDialogFragment;
import com.obromex.ubi.dialogs.TripTagsDialog;
import com.obromex.ubi.utils.NumberUtils;
import com.obromex.ubi.utils.ColorUtils;
import com.obromex.ubi.utils.DateFormats;
import com.obromex.ubi.utils.DimenUtils;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogUtils;
import com.obromex.ubi.utils.MapOverlayUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * spiceManager, dataStore, setCrashDataVehicle and setToolbarTitle are not declared here, so they
 * come from MainActivity or its parents. Every request listener below writes into this activity's
 * fields and then redraws through bindTrip or drawMap rather than touching views directly.
 */
public class TripDetailActivity extends MainActivity implements View.OnClickListener {

    /**
     * Taken from the intent extra "_id", and 0 when the extra is absent; every vehicle-scoped
     * request in this class sends this value.
     */
    private long vehicleId = 0;
    /**
     * Taken from the intent extra "tripId" (0 if absent); it is used to look up the cached trip
     * and for the reload and tagging requests.
     */
    private long tripId;
    /**
     * Built in bindTrip from the preferred language and the vehicle's time zone, and read by
     * setDateText; it stays null until bindTrip has run with a non-null trip.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Set by showPointInfo and cleared when its dialog is dismissed with OK; an address lookup
     * that finishes for this same point rewrites the open dialog's text.
     */
    private Trip.TripPoint selectedPoint = null;
    /**
     * The dialog opened by showPointInfo, paired with selectedPoint; null whenever no point dialog
     * is open through this class.
     */
    private PointDialogFragment pointDialog = null;

    private SlidingUpPanelLayout slidingLayout;
    private ViewGroup eventsStatus;
    private ViewGroup previewStats;
    private ScrollView scrollView;
    private View spaceView;
    private ViewGroup infoTrip;

    private TextView tripTitle;
    private ImageView tripTitleIcon;
    private TextView tripDate;
    private TextView tripStartTime;
    private TextView tripStopTime;
    private TextView previewEventsCount;
    private TextView eventsCount;
    private TextView previewDuration;
    private TextView previewDistance;

    private LinearLayout eventsContainer;
    private LinearLayout feedbackContainer;
    private LinearLayout feedbackLayout;
    private EventsView eventsView;
    private StyledButton tagTripButton;
    private StyledButton notMyDrivingButton;

    /**
     * Keyed by the localized label string of each stat, so lookups must use the same getString
     * call that initStatItems used; an unknown key gives null from the map.
     */
    private Map<String, StatItem> statItems;
    /**
     * Feedback definitions from loadFeedback; showFeedback does nothing while this is null.
     */
    private ArrayList<FeedbackItem> feedbackItems;
    private SharedPreferences preferences;

    private GoogleMap map;
    private MapView mapView;
    private ImageButton satelliteButton;
    private Drawable satelliteIcon;
    /**
     * Set to true only by the map-loaded callback registered in drawMap; until then drawMap
     * registers that callback instead of drawing.
     */
    private boolean mapLoaded;
    /**
     * A second flag that lets drawMap draw; it is read there together with mapLoaded.
     */
    private boolean mapLoadCheckDone;
    /**
     * Set once the camera has been fitted to the route, so later redraws (new limits, boundaries,
     * driver info) keep the user's current pan and zoom.
     */
    private boolean cameraMoved = false;
    /**
     * Route boundaries from TripRoutesRequest; drawn by drawBoundaries only when non-null.
     */
    private List<BoundaryItem> boundaries;
    /**
     * Limits from LimitsRequest, whose destinations drawBoundaries draws; null until that request
     * succeeds.
     */
    private LimitsArray limits;
    private ImageButton alertButton;
    private TextView loadingText;
    /**
     * Runs LoadingTextRunnable on the main thread; onDestroy removes everything posted to it.
     */
    private Handler handler;
    private Runnable loadingRunnable;

    private View progressView;
    private ImageButton drivingTimeButton;
    private ImageButton dailyMileageButton;
    /**
     * Comes from the intent or from the driver lookup; it gates the speed-monitor section, the
     * monitor-speeding polylines and markers, and part of the route dialog text.
     */
    private boolean speedMonitorEnabled;

    private Vehicle vehicle;
    private Trip trip;
    private TagInfo tagInfo;
    /**
     * Counts outstanding address lookups for the current trip details; replaced by a new counter
     * on each successful trip-details response.
     */
    private AtomicInteger pendingRequests;
    private Typeface mediumFont;
    private Typeface lightFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so any view lookup done in
        // MainActivity.onCreate finds this layout.
        setContentView(R.layout.activity_trip_detail);

        super.onCreate(savedInstanceState);

        vehicleId = getIntent().getLongExtra("_id", 0);
        tripId = getIntent().getLongExtra("tripId", 0);

        // An explicit intent flag wins; otherwise speedMonitorEnabled stays false until the driver
        // request or its cached fallback answers.
        if (getIntent().hasExtra("speed_monitor")) {
            speedMonitorEnabled = getIntent().getBooleanExtra("speed_monitor", false);
        } else {
            loadSpeedMonitorStatus(vehicleId);
        }

        // Both lookups may give null; they only let bindTrip and refreshIdleTime show something
        // before the network answers, and the vehicle is replaced when VehicleByIdRequest returns.
        trip = UBIApplication.getInstance().getTrip(tripId);
        vehicle = UBIApplication.getInstance().getVehicle(vehicleId);
        setToolbarTitle(getString(R.string.title_trip_detail));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The vehicle stored in preferences, 0 when none; compared with this trip's vehicle to
        // decide whether the not-my-driving button is offered.
        long vehicleIDNow = preferences.getLong("vehicle_id", 0L);

        initViews();

        alertButton.setOnClickListener(view -> {
            showLowGpsDialog();
        });

        statItems = new HashMap<>();

        initStatItems();

        // The button is offered only for a smartphone vehicle that is also the one stored in
        // preferences; any other case, including a vehicle not yet cached, hides it.
        if (vehicle != null && vehicle.getDeviceType().equals("smartphone") && vehicleIDNow == vehicle.getId()) {
            notMyDrivingButton.setVisibility(View.VISIBLE);
            notMyDrivingButton.setOnClickListener(this);
        } else {
            notMyDrivingButton.setVisibility(View.GONE);
        }

        tagTripButton.setOnClickListener(this);

        // Both fonts are loaded here in onCreate, which runs before onResume's first bindTrip uses
        // them in formatStyled.
        lightFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_file_light));
        mediumFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_file_medium));

        // Pixel sizes for the slide animation: 30dp spacer, 110dp events status and 50dp preview
        // stats at their full heights.
        final float spaceHeight = DimenUtils.dpToPx(TripDetailActivity.this, 30);
        final float panelHeight = DimenUtils.dpToPx(TripDetailActivity.this, 110);
        final float statsHeight = DimenUtils.dpToPx(TripDetailActivity.this, 50);

        // In the collapsed start the events status has zero height and the scroll view is slightly
        // transparent; onPanelSlide animates both from here.
        eventsStatus.getLayoutParams().height = 0;
        eventsStatus.requestLayout();
        scrollView.setAlpha(.9f);

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            boolean started = false;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Heights are interpolated linearly with the slide offset: at offset 0.5 the
                // events status is 55dp of pixels, preview stats 25dp and the spacer 15dp, so one
                // view grows while the others shrink.
                eventsStatus.getLayoutParams().height = (int) (panelHeight * slideOffset);
                eventsStatus.requestLayout();

                previewStats.getLayoutParams().height = (int) (statsHeight * (1 - slideOffset));
                previewStats.requestLayout();

                spaceView.getLayoutParams().height = (int) (spaceHeight * (1 - slideOffset));
                spaceView.requestLayout();

                // The satellite button is hidden as soon as the panel moves and reappears only
                // when the panel is collapsed again.
                if (satelliteButton.getVisibility() == View.VISIBLE) {
                    satelliteButton.setVisibility(View.GONE);
                }

                // Alpha runs from 0.9 when collapsed to 1.0 when fully open; at offset 0.5 it is
                // 0.5 × 0.1 + 0.9 = 0.95.
                scrollView.setAlpha(slideOffset * (1f - .9f) + .9f);

                if (!started) {
                    started = true;
                }
            }

            @Override
            public void onPanelStateChanged(View panel,
                                          SlidingUpPanelLayout.PanelState previousState,
                                          SlidingUpPanelLayout.PanelState newState) {
                // On collapse the content is scrolled to the top, so the next expansion starts
                // from the first item.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    Log.i("SLIDING PANEL", "onPanelCollapsed");
                    satelliteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        mapLoaded = false;
        mapLoadCheckDone = false;

        mapView = findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        // Runs once the map object is ready; its first drawMap call finds mapLoaded false and only
        // registers the load callback, which draws later.
        mapView.getMapAsync(googleMap -> {
            googleMap.clear();
            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            // BitmapDescriptorFactory, used for the markers in drawMap, needs the Maps API
            // initialized before it is called.
            MapsInitializer.initialize(TripDetailActivity.this);
            drawMap();
        });

        // mutate gives this drawable its own state, so the blue tint does not change other uses of
        // the same icon resource.
        satelliteIcon = ContextCompat.getDrawable(this, R.drawable.ic_satellite).mutate();
        satelliteIcon.setColorFilter(ContextCompat.getColor(this, R.color.blue),
                PorterDuff.Mode.SRC_ATOP);

        satelliteButton.setOnClickListener(this);

        handler = new Handler();
        loadingRunnable = new LoadingTextRunnable();

        // The panel stays locked and the loading text shown until bindTrip gets a trip; bindTrip
        // then hides the text, which also stops the runnable from rescheduling itself.
        slidingLayout.setEnabled(false);
        loadingText.setVisibility(View.VISIBLE);
        // First message change after 500 ms; the runnable then reposts itself every 500 ms while
        // the text is visible.
        handler.postDelayed(loadingRunnable, 500);

        // INVISIBLE keeps the space reserved. bindTrip and showFeedback decide later whether it
        // becomes visible or gone.
        feedbackContainer.setVisibility(View.INVISIBLE);

        // Every other load waits for this vehicle; on failure nothing further is requested and
        // only the cached trip, if any, stays on screen.
        spiceManager.execute(new VehicleByIdRequest(vehicleId), new RequestListener<Vehicle>() {

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                handleVehicle(vehicle);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }

            // The loaded vehicle replaces the one taken from the UBIApplication cache, which
            // refreshIdleTime, bindTrip and the later requests read.
            public void handleVehicle(Vehicle vehicle) {
                TripDetailActivity.this.vehicle = vehicle;
                setCrashDataVehicle(vehicle);
                refreshIdleTime();
                // The four loads run concurrently; each handler writes its own field and redraws,
                // so whichever answers last completes the screen.
                loadFeedback();
                loadTrip();
                loadTripDetails();
                loadBoundariesAndLimits();
            }
        });
    }

    /**
     * Asks the network for the driver settings and, on failure, falls back to the stored
     * DriverInfo for the vehicle; a found driver sets the flag, shows or hides the speed-monitor
     * section and redraws the map so monitor overlays match.
     */
    private void loadSpeedMonitorStatus(long vehicleId) {
        spiceManager.execute(new DriverRequest(vehicleId), new RequestListener<DriverResponse>() {
            @Override
            public void onRequestSuccess(DriverResponse driverResponse) {
                handleDriver(driverResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DriverInfo driver = dataStore.getDriverInfo(vehicleId);
                if (driver != null) {
                    speedMonitorEnabled = driver.isSpeedMonitorEnabled();
                    setSpeedMonitorVisible(speedMonitorEnabled);
                    drawMap();
                } else {
                    // Without driver data the flag is set to false, but the section visibility and
                    // the map are left as they are.
                    speedMonitorEnabled = false;
                }
            }

            public void handleDriver(DriverResponse driverResponse) {
                final DriverInfo driver = driverResponse.getDriverInfo();

                if (driver != null) {
                    speedMonitorEnabled = driver.isSpeedMonitorEnabled();
                    drawMap();
                    setSpeedMonitorVisible(speedMonitorEnabled);
                } else {
                    // A response without driver info turns the feature off without redrawing or
                    // hiding anything.
                    speedMonitorEnabled = false;
                }
            }
        });
    }

    /**
     * Binds views. Both StyledButtons start in their untagged / not-flagged style;
     * refreshTagButton and refreshNotMyDrivingButton restyle them later.
     */
    private void initViews() {
        slidingLayout = findViewById(R.id.sliding_layout);
        eventsStatus = findViewById(R.id.lEventsStatus);
        infoTrip = findViewById(R.id.infoTrip);
        previewStats = findViewById(R.id.lPreviewStats);
        scrollView = findViewById(R.id.scrollView);
        spaceView = findViewById(R.id.llSpace);
        // The floating button is handled in onClick, where it toggles the sliding panel between
        // expanded and collapsed.
        FloatingActionButton buttonFloat = findViewById(R.id.buttonFloat);
        buttonFloat.setOnClickListener(this);

        tripTitle = findViewById(R.id.tvTripTitle);
        tripTitleIcon = findViewById(R.id.ivTripTitle);
        tripDate = findViewById(R.id.tvTripDate);
        tripStartTime = findViewById(R.id.tvTripStartTime);
        tripStopTime = findViewById(R.id.tvTripStopTime);
        feedbackLayout = findViewById(R.id.lvFeedback);
        eventsCount = findViewById(R.id.tvCountEvents);
        previewDistance = findViewById(R.id.tvPreviewDistance);
        previewDuration = findViewById(R.id.tvPreviewDuration);
        previewEventsCount = findViewById(R.id.tvPreviewEventsCount);
        feedbackContainer = findViewById(R.id.feedback_container);
        eventsContainer = findViewById(R.id.events_container);
        alertButton = findViewById(R.id.ibTripTypeAlert);
        loadingText = findViewById(R.id.tvLoading);

        notMyDrivingButton = new StyledButton(this,
                R.id.btnNotMyDriving,
                R.drawable.btn_red_stroke_dark_red_rounded_radius_8,
                R.drawable.ic_not_checked_red,
                ContextCompat.getColor(this, R.color.red),
                getString(R.string.not_my_driving));

        tagTripButton = new StyledButton(this,
                R.id.btnTagTrip,
                R.drawable.btn_black_stroke_gray_rounded_radius_8,
                R.drawable.ic_edit_white,
                ContextCompat.getColor(this, R.color.black),
                getString(R.string.TripDetails_tag_this_trip));

        progressView = findViewById(R.id.llProgress);

        satelliteButton = findViewById(R.id.ibSatellite);
        drivingTimeButton = findViewById(R.id.driving_time);
        dailyMileageButton = findViewById(R.id.daily_mileage);

        // Only this header view drags the panel; making it non-clickable lets touches on it reach
        // the drag handling.
        View sfDetailsRoot = findViewById(R.id.sf_details_root);
        slidingLayout.setDragView(sfDetailsRoot);
        sfDetailsRoot.setClickable(false);

        ((LinearLayout) findViewById(R.id.lvRouteType)).setOnClickListener(this);

        // At this point speedMonitorEnabled is only true when the intent said so; the asynchronous
        // driver lookup calls setSpeedMonitorVisible again when it answers.
        setSpeedMonitorVisible(speedMonitorEnabled);
    }

    /**
     * The divider and the container are switched together so no stray divider remains when the
     * section is hidden.
     */
    private void setSpeedMonitorVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.speeding_monitor_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.speeding_monitor_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.speeding_monitor_divider).setVisibility(View.GONE);
            findViewById(R.id.speeding_monitor_container).setVisibility(View.GONE);
        }
    }

    /**
     * Each of the six items binds one stat row by view id with its icon and label; the label
     * doubles as the map key used by bindTrip and refreshIdleTime.
     */
    private void initStatItems() {
        statItems.put(getString(R.string.distance),
                new StatItem(this, R.id.llTripDistance, R.drawable.ic_trip_blue, getString(R.string.distance)));
        statItems.put(getString(R.string.trip_info_duration),
                new StatItem(this, R.id.llTripDuration, R.drawable.ic_clock_blue, getString(R.string.trip_info_duration)));
        statItems.put(getString(R.string.Health_fuel),
                new StatItem(this, R.id.llTripFuel, R.drawable.ic_fuel_blue, getString(R.string.Health_fuel)));
        statItems.put(getString(R.string.trip_info_max_speed),
                new StatItem(this, R.id.llTripMaxSpeed, R.drawable.ic_clock_max_speed_blue, getString(R.string.trip_info_max_speed)));
        statItems.put(getString(R.string.trip_info_average_speed),
                new StatItem(this, R.id.llTripAvgSpeed, R.drawable.ic_clock_avg_speed_blue, getString(R.string.trip_info_average_speed)));
        statItems.put(getString(R.string.trip_info_idle_time),
                new StatItem(this, R.id.llTripIdleTime, R.drawable.ic_cup_blue, getString(R.string.trip_info_idle_time)));
    }

    @Override
    public void onResume() {
        // The MapView has to receive the activity lifecycle calls itself; each of these overrides
        // forwards one.
        if (mapView != null)
            mapView.onResume();
        // With a null field bindTrip retries the UBIApplication cache and returns early if the
        // trip is still unknown, so the loading text stays.
        bindTrip(trip);
        AnalyticsTracker.trackScreen(this, "Trip Detail Screen");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
        // Drops pending loading-text posts so the runnable does not keep running after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open or anchored panel; only a collapsed panel lets the activity
        // close.
        if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
        {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the trip's alerts for the events list. It dereferences vehicle,
     * so it must only run once the vehicle is known; it is called from the trip-details success
     * path.
     */
    private void loadAlerts() {
        // The time zone is read from vehicle here, which is why this runs from the trip-details
        // path after the vehicle has loaded.
        spiceManager.execute(new TripDetailRequest(vehicleId, tripId, vehicle.getTimeZone(), this), new RequestListener<TripResponse>() {
            @Override
            public void onRequestSuccess(TripResponse tripResponse) {
                handleTrip(tripResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, TripDetailActivity.this, "");
            }

            public void handleTrip(TripResponse tripResponse) {
                // Only a response that carries an alerts spec changes the events list; otherwise
                // the list stays as it was.
                if (tripResponse.getAlertsSpec() != null) {
                    bindAlerts(tripResponse.getAlertsSpec());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNotMyDriving:
                AnalyticsTracker.trackEvent(this, "Not My Driving button click");
                showNotMyDrivingDialog();
                break;

            case R.id.btnTagTrip:
                AnalyticsTracker.trackEvent(this, "Tag This Trip! button click");
                showTagDialog();
                break;

            case R.id.buttonFloat:
                AnalyticsTracker.trackEvent(this, "Show trip details button click");
                // Collapsed or anchored goes to expanded; any other state, including expanded,
                // collapses the panel.
                if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
                        || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;

            case R.id.ibSatellite:
                AnalyticsTracker.trackEvent(this, "Satellite button click");
                if (map != null) {
                    // Toggles between normal and satellite; the blue-tinted icon marks satellite
                    // mode and the plain resource marks normal mode.
                    if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        satelliteButton.setImageDrawable(satelliteIcon);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        satelliteButton.setImageResource(R.drawable.ic_satellite);
                    }
                }
                break;

            case R.id.lvRouteType:
                // The route dialog text has one format slot, filled with the speed-monitor
                // paragraph when the feature is on and an empty string otherwise.
                DialogUtils.showMessageDialog(getSupportFragmentManager(), Html.fromHtml(
                        String.format(getString(R.string.route_dialog), speedMonitorEnabled
                                ? getString(R.string.route_dialog_speed_monitor) : "")), this);
                break;
        }
    }

    /**
     * Hides idle time when both the stored device type and this vehicle's device type are
     * smartphone; otherwise shows it as hours and minutes, e.g. 3725 s gives 3725 / 3600 = 1 h and
     * (3725 % 3600) / 60 = 2 min, or "-" for both parts while no trip is known. It does nothing
     * until a vehicle is known.
     */
    private void refreshIdleTime() {
        if (vehicle != null)
        {
            if (preferences.getString("deviceType", "").equals("smartphone") &&
                    vehicle.getDeviceType().equals("smartphone"))
            {
                statItems.get(getString(R.string.trip_info_idle_time)).setVisibility(View.GONE);
                findViewById(R.id.vDivider).setVisibility(View.GONE);
            } else {
                statItems.get(getString(R.string.trip_info_idle_time)).
                        setValue(NumberUtils.formatStyled(
                                new String[]{
                                        "" + ((trip != null) ? trip.getIdleTime() / 3600 : "-"),
                                        getString(R.string.hour_short) + " ",
                                        "" + ((trip != null) ? (trip.getIdleTime() % 3600) / 60 : "-"),
                                        getString(R.string.minute_short)
                                },
                                new Typeface[]{mediumFont, lightFont, mediumFont, lightFont},
                                new float[]{1.f, 0.6f, 1f, 0.6f}, false
                        )
                        );
            }
        }
    }

    /**
     * Rebuilds every trip-dependent view from the current fields; it runs from onResume and after
     * trip, tag and address loads, so each step overwrites rather than appends.
     */
    private void bindTrip(Trip newTrip) {
        if (newTrip == null) {
            trip = UBIApplication.getInstance().getTrip(tripId);
        } else {
            trip = newTrip;
        }

        // With no trip at all the screen keeps its loading state and the panel stays disabled.
        if (trip == null) {
            return;
        }

        loadingText.setVisibility(View.GONE);
        String title[];

        // Any events turn the header red with an attention icon and tint the preview count red;
        // zero events use green, a smile icon and gray.
        if (trip.getEventsCount() > 0) {
            title = new String[]{
                    getString(R.string.TripDetail_trip_driving_events_detected) + "\n",
                    getString(R.string.TripDetail_trip_have_events)
            };
            ((View)tripTitle.getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            tripTitleIcon.setImageResource(R.drawable.ic_attention_white);

            for (Drawable drawable : previewEventsCount.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.red),
                            PorterDuff.Mode.MULTIPLY);
                }
            }
        } else {
            title = new String[]{
                    getString(R.string.TripDetail_trip_no_driving_events_detected) + "\n",
                    getString(R.string.TripDetail_trip_have_no_events)
            };
            ((View)tripTitle.getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.green));
            tripTitleIcon.setImageResource(R.drawable.ic_smile_white);

            for (Drawable drawable : previewEventsCount.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.gray),
                            PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        tripTitle.setText(NumberUtils.formatStyled(title,
                new Typeface[]{mediumFont, lightFont},
                new float[]{1f, 0.8f}, false));

        // The plural form of the events label is chosen from the same count that is displayed.
        previewEventsCount.setText(NumberUtils.formatStyled(
                new String[]{
                        "" + trip.getEventsCount(),
                        getResources().getQuantityString(R.plurals.trip_details_events, trip.getEventsCount())
                },
                new Typeface[]{mediumFont, lightFont},
                new float[]{1f, 0.8f}, true));

        SimpleDateFormat dateFormat;

        // Locale.forLanguageTag exists only on newer platforms; where it is missing the call
        // throws NoSuchMethodError and both formats fall back to US English.
        try {
            dateFormat = new SimpleDateFormat(DateFormats.DATE_PATTERN, Locale.forLanguageTag(
                    preferences.getString("preferred_language", "en")));
            timeFormat = new SimpleDateFormat(DateFormats.TIME_PATTERN, Locale.forLanguageTag(
                    preferences.getString("preferred_language", "en")));
        } catch (NoSuchMethodError e) {
            dateFormat = new SimpleDateFormat(DateFormats.DATE_PATTERN, Locale.US);
            timeFormat = new SimpleDateFormat(DateFormats.TIME_PATTERN, Locale.US);
        }

        // Dates and times are shown in the vehicle's zone, or GMT when it or its zone is not known
        // yet, not in the phone's zone. Both formats must be set before setDateText runs.
        TimeZone timeZone = TimeZone.getTimeZone(vehicle != null && vehicle.getTimeZone() != null ? vehicle.getTimeZone() : "GMT+00:00");
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        tripDate.setText(DateFormats.localizeDate(dateFormat.format(trip.getStartDate()), this));
        setDateText(tripStartTime, trip.getStartDate());
        setDateText(tripStopTime, trip.getEndDate());
        DecimalFormat df = new DecimalFormat("0");

        boolean metric = UnitUtils.isMetric();

        // The "s" belongs only to the imperial branch, because the ternary reads metric ? km :
        // (mile + suffix); the plural is dropped only between 0.5 and 1.5, so 1.0 shows "mile",
        // while 0.3 and 2.3 show "miles".
        statItems.get(getString(R.string.distance)).
                setValue(NumberUtils.formatStyled(new String[]{
                                UnitUtils.getDecimalFormat().format(trip.getDistance()),
                                metric ? getString(R.string.km) : getString(R.string.mile) +
                                        ((trip.getDistance() > 1.5 || trip.getDistance() < .5) ? "s" : "")
                        },
                        new Typeface[]{mediumFont, lightFont},
                        new float[]{1f, 0.6f}, true));
        previewDistance.setText(NumberUtils.formatStyled(new String[]{
                                UnitUtils.getDecimalFormat().format(trip.getDistance()),
                                metric ? getString(R.string.km) : getString(R.string.mile) +
                                        ((trip.getDistance() > 1.5 || trip.getDistance() < .5) ? "s" : "")
                        },
                        new Typeface[]{mediumFont, lightFont},
                        new float[]{1f, 0.8f}, true));

        // Duration in milliseconds, split into whole hours and leftover minutes: 5,400,000 ms
        // gives 1 h and 30 min. Both start and end dates must be set.
        long tripDuration = (trip.getEndDate().getTime() - trip.getStartDate().getTime());
        statItems.get(getString(R.string.trip_info_duration)).
                setValue(NumberUtils.formatStyled(new String[]{
                                tripDuration / DateUtils.HOUR_IN_MILLIS + "",
                                getString(R.string.hour_short) + " ",
                                ((tripDuration % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS) + "",
                                getString(R.string.minute_short)
                        },
                        new Typeface[]{mediumFont, lightFont, mediumFont, lightFont},
                        new float[]{1f, 0.6f, 1f, 0.6f}, false));
        previewDuration.setText(NumberUtils.formatStyled(new String[]{
                        tripDuration / DateUtils.HOUR_IN_MILLIS + "",
                        getString(R.string.hour_short) + " ",
                        ((tripDuration % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS) + "",
                        getString(R.string.minute_short)
                },
                new Typeface[]{mediumFont, lightFont, mediumFont, lightFont},
                new float[]{1f, 0.8f, 1f, 0.8f}, false));

        // When the trip hides speed, the two speed rows keep whatever value they already had and
        // are only grayed.
        if (!trip.isSpeedHidden()) {
            statItems.get(getString(R.string.trip_info_max_speed)).
                    setValue(NumberUtils.formatStyled(new String[]{
                                    df.format(trip.getMaxSpeed()),
                                    getString(metric ? R.string.kmh : R.string.mph)
                            },
                            new Typeface[]{mediumFont, lightFont},
                            new float[]{1f, 0.6f}, true));
            statItems.get(getString(R.string.trip_info_average_speed)).
                    setValue(NumberUtils.formatStyled(new String[]{
                                    df.format(trip.getAverageSpeed()),
                                    getString(metric ? R.string.kmh : R.string.mph)
                            },
                            new Typeface[]{mediumFont, lightFont},
                            new float[]{1f, 0.6f}, true));
        } else {
            statItems.get(getString(R.string.trip_info_max_speed))
                    .setValueColor(ContextCompat.getColor(this, R.color.gray));
            statItems.get(getString(R.string.trip_info_average_speed))
                    .setValueColor(ContextCompat.getColor(this, R.color.gray));
        }

        refreshIdleTime();

        // Fuel waits for the vehicle; the volume is converted for imperial units and trailing zero
        // decimals are dropped, so a formatted "3.00" shows as "3" and "3.50" stays, while a
        // string without a "." is shown as formatted.
        if (vehicle != null) {
            StatItem fuelItem = statItems.get(getString(R.string.Health_fuel));
            float fuel;
            fuel = (metric) ? trip.getFuel() : UnitUtils.toImperialVolume(trip.getFuel());

            String sFuel = UnitUtils.getDecimalFormat().format(fuel);
            String[] fuelParts = sFuel.split("\\.");
            boolean zeroFraction = fuelParts.length > 1;
            zeroFraction = zeroFraction ? fuelParts[1].replace("0", "").equals("") : zeroFraction;

            // The plural "s" is left off only when the formatted value equals the same format
            // applied to 1.
            fuelItem.setValue(NumberUtils.formatStyled(new String[]{
                            (zeroFraction ? fuelParts[0] : sFuel) + " ",
                            getString(metric ? R.string.units_volume_metric : R.string.units_volume_imperial) +
                                    (sFuel.equals(UnitUtils.getDecimalFormat().format(1L)) ? "" : "s")
                    },
                    new Typeface[]{mediumFont, lightFont},
                    new float[]{1f, 0.6f}, false));
        }

        // The buttons, map and feedback are refreshed on each bind so they follow the latest trip,
        // tag and flag.
        refreshNotMyDrivingButton();
        refreshTagButton();
        drawMap();

        // Feedback is on unless the "driving_feedback" preference is set false, in which case the
        // section is removed entirely.
        if (preferences.getBoolean("driving_feedback", true)) showFeedback();
        else feedbackContainer.setVisibility(View.GONE);

        // "impossible" and "unusual" trips get the alert button, which opens the low-GPS dialog.
        if (trip.getTripType().equals("impossible") || trip.getTripType().equals("unusual")) {
            alertButton.setVisibility(View.VISIBLE);
            alertButton.setAlpha(.8f);
        } else {
            alertButton.setVisibility(View.GONE);
        }

        // The panel becomes draggable only once a trip has been bound.
        slidingLayout.setEnabled(true);
    }

    /**
     * The EventsView is created once and reused; an earlier instance is detached first because a
     * view can only be added to one parent. Its time zone is set only at creation, from the
     * vehicle known then.
     */
    private void bindAlerts(AlertsSpec alertsSpec) {
        if (eventsView != null) {
            eventsContainer.removeView(eventsView);
        } else {
            eventsView = new EventsView(this);
            eventsView.setTimeZone(TimeZone.getTimeZone(vehicle.getTimeZone() != null ? vehicle.getTimeZone() : "GMT+00:00"));
        }

        // An empty or null alerts list hides the container and leaves the EventsView detached.
        if (alertsSpec.getAlerts() != null && alertsSpec.getAlerts().size() > 0) {
            eventsContainer.setVisibility(View.VISIBLE);
            eventsView.setAlertsSpec(alertsSpec);
            eventsContainer.addView(eventsView);
            // The header count comes from the trip's events count, not from the number of alerts
            // in the list.
            eventsCount.setText(trip.getEventsCount() + " " +
                    getResources().getQuantityString(R.plurals.trip_details_events, trip.getEventsCount()));
        } else {
            eventsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A flagged trip gets the filled red button with a check mark; an unflagged trip gets the red
     * outline style that initViews set.
     */
    private void refreshNotMyDrivingButton() {
        if (trip.isNotMine()) {
            notMyDrivingButton.setBackgroundResource(R.drawable.btn_red_dark_red_rounded_radius_8);
            notMyDrivingButton.setIconResource(R.drawable.ic_checked_white);
            notMyDrivingButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            notMyDrivingButton.setBackgroundResource(R.drawable.btn_red_stroke_dark_red_rounded_radius_8);
            notMyDrivingButton.setIconResource(R.drawable.ic_not_checked_red);
            notMyDrivingButton.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * A real tag colors the button with the tag color and a gray pressed state; null or "Untagged"
     * restores the default outlined style and label.
     */
    private void refreshTagButton() {
        if (tagInfo != null && !tagInfo.getName().equals("Untagged")) {
            GradientDrawable gradientDrawableNotPressed = new GradientDrawable();
            gradientDrawableNotPressed.setCornerRadius(DimenUtils.dpToPx(this, 8));
            gradientDrawableNotPressed.setColor(tagInfo.getColor());

            GradientDrawable gradientDrawablePressed = new GradientDrawable();
            gradientDrawablePressed.setCornerRadius(DimenUtils.dpToPx(this, 8));
            gradientDrawablePressed.setColor(ContextCompat.getColor(this, R.color.gray));

            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so the wildcard must come after
            // the pressed state or the pressed color would never show.
            states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawablePressed);
            states.addState(StateSet.WILD_CARD, gradientDrawableNotPressed);

            tagTripButton.setBackground(states);
            // White icon and text on dark tag colors, black otherwise, to keep the label readable
            // on the tag color.
            if (ColorUtils.isDark(tagInfo.getColor())) {
                tagTripButton.setIconResource(R.drawable.ic_edit_white);
                tagTripButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                // mutate keeps the black tint from changing other uses of ic_edit_white, including
                // the white icon on dark tags.
                Drawable drawable =
                        ContextCompat.getDrawable(this, R.drawable.ic_edit_white).mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.black),
                        PorterDuff.Mode.SRC_ATOP);

                tagTripButton.setIcon(drawable);
                tagTripButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            tagTripButton.setText(tagInfo.getName());
        } else {
            tagTripButton.setBackgroundResource(R.drawable.btn_black_stroke_gray_rounded_radius_8);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_edit_white).mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.black),
                    PorterDuff.Mode.SRC_ATOP);

            tagTripButton.setIcon(drawable);
            tagTripButton.setText(getString(R.string.TripDetails_tag_this_trip));
            tagTripButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * Needs timeFormat, which bindTrip sets; times longer than 17 characters are shrunk from 10sp
     * to 7sp so they fit.
     */
    private void setDateText(TextView textView, Date date) {
        String time = timeFormat.format(date);
        textView.setText(time);
        if (time.length() > 17) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
    }

    private void showNotMyDrivingDialog() {
        // The dialog texts follow the current state: a flagged trip is offered "mine", an
        // unflagged one "not mine"; confirming either toggles the flag.
        if (trip == null || trip.isNotMine()) {
            DialogUtils.showConfirmDialog(getSupportFragmentManager(),
                    (materialDialog, dialogAction) -> {
                        toggleNotMine();
                        materialDialog.cancel();
                    },
                    getResources().getString(R.string.TripTag_dialog_mine_title),
                    getResources().getString(R.string.TripTag_dialog_mine_button),
                    this,
                    getResources().getString(R.string.TripTag_dialog_mine)
            );
        } else {
            DialogUtils.showConfirmDialog(getSupportFragmentManager(),
                    (materialDialog, dialogAction) -> {
                        toggleNotMine();
                        materialDialog.cancel();
                    },
                    getResources().getString(R.string.TripTag_dialog_not_mine_title),
                    getResources().getString(R.string.TripTag_dialog_not_mine_button),
                    this,
                    getResources().getString(R.string.TripTag_dialog_not_mine)
            );
        }
    }

    /**
     * Sends the opposite of the current flag; the button is disabled while the request runs.
     * Success reloads the trip, which rebinds the button style, and refreshes the crash data
     * vehicle; failure reports the error and reloads the trip to show the unchanged state.
     */
    private void toggleNotMine() {
        notMyDrivingButton.setEnabled(false);
        spiceManager.execute(new SetNotMineRequest(!trip.isNotMine(),
                        trip.getId(), vehicleId),
                new RequestListener<String>() {
                    @Override
                    public void onRequestSuccess(String result) {
                        handleResult(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        ErrorHandler.handle(e, TripDetailActivity.this, "");
                        loadTrip();
                        notMyDrivingButton.setEnabled(true);
                    }

                    public void handleResult(String result) {
                        loadTrip();
                        spiceManager.execute(new TripVehicleRequest(vehicleId),
                                new RequestListener<TripVehicleResponse>() {
                                    @Override
                                    public void onRequestSuccess(TripVehicleResponse tripVehicleResponse) {
                                        handleVehicleResult(tripVehicleResponse);
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException e) {
                                        ErrorHandler.handle(e, TripDetailActivity.this, "");
                                    }

                                    public void handleVehicleResult(TripVehicleResponse tripVehicleResponse) {
                                        setCrashDataVehicle(tripVehicleResponse.getVehicle());
                                    }
                                });

                        // The button is re-enabled as soon as the follow-up requests are queued,
                        // without waiting for them.
                        notMyDrivingButton.setEnabled(true);
                    }
                }
        );
    }

    private void showTagDialog() {
        // Tagging is allowed for the vehicle stored in preferences or for the owner, dispatch and
        // customer roles; anyone else only gets a toast.
        if (vehicleId != preferences.getLong("vehicle_id", 0L) &&
                !preferences.getString("role", "").equals("owner") &&
                !preferences.getString("role", "").equals("dispatch") &&
                !preferences.getString("role", "").equals("customer"))
        {
            Toast.makeText(this, R.string.TripTag_trip_tag_other_user_message, Toast.LENGTH_SHORT).show();
        } else {
            TripTagsDialog.TripTagsListener tripTagsListener = new TripTagsDialog.TripTagsListener() {
                @Override
                public void onTagSelected(TagInfo tagInfo) {
                    // A chosen tag is stored and sent, and the button is restyled at once, before
                    // the server answers.
                    if (tagInfo != null) {
                        TripDetailActivity.this.tagInfo = tagInfo;
                        tagTrip();
                        refreshTagButton();
                    }
                }

                @Override
                public void onTagChanged(TagInfo tagInfo) {
                    // A changed tag reloads its info and restyles only the button, without
                    // rebinding the whole trip.
                    TripDetailActivity.this.tagInfo = tagInfo;
                    loadTagAndRefresh(false);
                }
            };

            FragmentManager fm = getSupportFragmentManager();
            TripTagsDialog tripTagsDialog = new TripTagsDialog(trip, tripTagsListener);
            tripTagsDialog.show(fm, "TripTagsDialog");
        }
    }

    /**
     * Sends the known trip when there is one, else only its id. A response with an empty error
     * message replaces the trip, saves its points, looks up addresses for marker points that have
     * none, and then loads the tag list and alerts; a non-empty message is shown as a toast.
     */
    private void loadTripDetails() {
        TripRefreshRequest request;

        if (trip != null) {
            request = new TripRefreshRequest(vehicle, trip);
        } else {
            request = new TripRefreshRequest(vehicle, tripId);
        }

        spiceManager.execute(request, new RequestListener<TripDetailsResponse>() {
            @Override
            public void onRequestSuccess(TripDetailsResponse tripDetailsResponse) {
                handleTripDetails(tripDetailsResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, TripDetailActivity.this, "");
            }

            public void handleTripDetails(TripDetailsResponse tripDetailsResponse) {
                if (TextUtils.isEmpty(tripDetailsResponse.getError().getMessage())) {
                    trip = tripDetailsResponse.getTrip();

                    // The counter reaches its full count before any lookup starts, so an early
                    // callback cannot see zero while others are still pending.
                    pendingRequests = new AtomicInteger(0);
                    ArrayList<Trip.TripPoint> untaggedPoints = new ArrayList<>();
                    for (Trip.TripPoint point : trip.getPoints()) {
                        if (TextUtils.isEmpty(point.getAddress()) && NumberUtils.isMarkerEvent(point.getType())) {
                            point.setTripId(trip.getId());
                            untaggedPoints.add(point);
                            pendingRequests.incrementAndGet();
                        }
                    }

                    // Points are saved as they are now, before any lookup below fills in an
                    // address.
                    dataStore.saveTripPoints(trip.getId(), trip.getPoints());

                    for (final Trip.TripPoint untaggedPoint : untaggedPoints) {
                        spiceManager.execute(new TripPointTagRequest(
                                untaggedPoint.getLatLng(), untaggedPoint), new RequestListener<TripPointTagResult>() {

                            @Override
                            public void onRequestSuccess(TripPointTagResult tripPointTagResult) {
                                applyTagResult(tripPointTagResult);
                            }

                            @Override
                            public void onRequestFailure(SpiceException e) {
                                // A failed lookup still counts as done, so the rebind happens once
                                // all lookups have finished, whatever their outcome.
                                pendingRequests.decrementAndGet();
                                refreshWhenDone();
                            }

                            public void applyTagResult(TripPointTagResult tripPointTagResult) {
                                untaggedPoint.setAddress(tripPointTagResult.getAddress());
                                pendingRequests.decrementAndGet();

                                // If the point whose address just arrived is the one shown in the
                                // open dialog, its text is rebuilt with the new address.
                                if (untaggedPoint.equals(selectedPoint) && pointDialog != null) {
                                    MaterialDialog dialog = (MaterialDialog) pointDialog.getDialog();
                                    if (dialog != null) {
                                        ((TextView) dialog.getCustomView().findViewById(
                                                R.id.tvTripPointDialogText)).setText(NumberUtils.getPointDescription(vehicle,
                                                untaggedPoint.getType(), untaggedPoint, lightFont));
                                        dialog.getCustomView().invalidate();
                                    }
                                }

                                refreshWhenDone();
                            }

                            private void refreshWhenDone() {
                                // Only the last lookup to finish rebinds; with two points the
                                // first callback leaves 1 and the second reaches 0 and calls
                                // bindTrip.
                                if (pendingRequests.get() == 0) {
                                    bindTrip(trip);
                                }
                            }
                        });
                    }

                    // These start without waiting for the address lookups; when there are none,
                    // the tag-list path does the rebind.
                    loadTagList();
                    loadAlerts();
                } else {
                    Toast.makeText(TripDetailActivity.this, tripDetailsResponse.getError().getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reloads the trip by id; a non-null trip replaces the field and then the tag is reloaded with
     * a full rebind. A failure leaves everything as it was.
     */
    private void loadTrip() {
        spiceManager.execute(new TripByIdRequest(tripId),
                new RequestListener<TripDetailsResponse>() {
                    @Override
                    public void onRequestSuccess(TripDetailsResponse tripDetailsResponse) {
                        handleTripDetails(tripDetailsResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {

                    }

                    public void handleTripDetails(TripDetailsResponse tripDetailsResponse) {
                        if (tripDetailsResponse.getTrip() != null) {
                            trip = tripDetailsResponse.getTrip();
                            loadTagAndRefresh(true);
                        }
                    }
                }
        );
    }

    /**
     * The tag list result is not read here; success and failure both go on to
     * loadTagAndRefresh(true), so the trip is rebound either way.
     */
    private void loadTagList() {
        spiceManager.execute(new TagListRequest(), new RequestListener<TagListResult>() {
            @Override
            public void onRequestSuccess(TagListResult tagListResult) {
                handleTagList(tagListResult);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, TripDetailActivity.this, "");
                loadTagAndRefresh(true);
            }

            public void handleTagList(TagListResult tagListResult) {
                loadTagAndRefresh(true);
            }
        });
    }

    /**
     * Fetches the tag for the trip's tag id; true rebinds the whole trip, false restyles only the
     * tag button. On failure the earlier tagInfo is kept and the same refresh runs.
     */
    private void loadTagAndRefresh(boolean refresh) {
        if (trip == null) {
            return;
        }

        spiceManager.execute(new TagInfoRequest(trip.getTagId()), new RequestListener<TagInfo>() {
            @Override
            public void onRequestSuccess(TagInfo tagInfo) {
                handleTagInfo(tagInfo);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                refresh();
            }

            public void handleTagInfo(TagInfo tagInfo) {
                TripDetailActivity.this.tagInfo = tagInfo;
                refresh();
            }

            private void refresh() {
                if (refresh) {
                    bindTrip(trip);
                } else {
                    refreshTagButton();
                }
            }
        });
    }

    /**
     * Asks DrivingFeedbackRequest first and falls back to FeedbackRequest only when that gives no
     * items. Only the fallback shows feedback itself; items from the first request are picked up
     * by the next bindTrip.
     */
    private void loadFeedback() {
        spiceManager.execute(new DrivingFeedbackRequest(), new RequestListener<FeedbackResponse>() {
            @Override
            public void onRequestSuccess(FeedbackResponse feedbackResponse) {
                handleFeedback(feedbackResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

            }

            public void handleFeedback(FeedbackResponse feedbackResponse) {
                feedbackItems = feedbackResponse.getFeedbackItems();
                if (feedbackItems == null || feedbackItems.isEmpty()) {
                    spiceManager.execute(new FeedbackRequest(), new RequestListener<FeedbackResponse>() {
                        @Override
                        public void onRequestSuccess(FeedbackResponse feedbackResponse) {
                            handleFeedback(feedbackResponse);
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            ErrorHandler.handle(e, TripDetailActivity.this, "");
                        }

                        public void handleFeedback(FeedbackResponse feedbackResponse) {
                            feedbackItems = feedbackResponse.getFeedbackItems();
                            if (preferences.getBoolean("driving_feedback", true)) {
                                showFeedback();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The button stays disabled until the request answers. On "success" the trip takes the new tag
     * id and is saved with no listener; on failure the tag info is reloaded so the button drops
     * the optimistic style.
     */
    private void tagTrip() {
        if (tagInfo != null) {
            tagTripButton.setEnabled(false);
        }

        spiceManager.execute(new TagTripRequest(vehicleId, tripId, tagInfo.getId()),
                new RequestListener<TagListResult>() {
                    @Override
                    public void onRequestSuccess(TagListResult tagListResult) {
                        handleTagResult(tagListResult);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        ErrorHandler.handle(e, TripDetailActivity.this, "");
                        loadTagAndRefresh(false);
                        tagTripButton.setEnabled(true);
                    }

                    public void handleTagResult(TagListResult tagListResult) {
                        if (tagListResult.getStatus().equals("success")) {
                            trip.setTagId(tagInfo.getId());
                            spiceManager.execute(new SaveTripRequest(trip, vehicleId), null);
                        }
                        tagTripButton.setEnabled(true);
                    }
                }
        );
    }

    /**
     * Boundaries and limits load independently; each redraws the map when its part arrives.
     */
    private void loadBoundariesAndLimits() {
        spiceManager.execute(new TripRoutesRequest(vehicleId), new RequestListener<TripRoutesResponse>() {
            @Override
            public void onRequestSuccess(TripRoutesResponse tripRoutesResponse) {
                handleRoutes(tripRoutesResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, TripDetailActivity.this, "");
            }

            public void handleRoutes(TripRoutesResponse tripRoutesResponse) {
                if (TextUtils.isEmpty(tripRoutesResponse.getError().getMessage())) {
                    boundaries = tripRoutesResponse.getBoundaries();
                    drawMap();
                }
            }
        });

        spiceManager.execute(new LimitsRequest(vehicleId, LimitsRequest.LimitType.ALL),
                new RequestListener<LimitsResponse>() {
                    @Override
                    public void onRequestSuccess(LimitsResponse limitsResponse) {
                        handleLimits(limitsResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        ErrorHandler.handle(e, TripDetailActivity.this, "");
                    }

                    public void handleLimits(LimitsResponse limitsResponse) {
                        if (TextUtils.isEmpty(limitsResponse.getError().getMessage())) {
                            limits = limitsResponse.getLimits();
                            drawMap();
                        }
                    }
                });
    }

    /**
     * Clears and redraws the whole map from the current fields on each call. Before the map has
     * loaded, it only registers the load callback, which sets mapLoaded and calls this method
     * again.
     */
    private void drawMap() {
        if (map == null) {
            return;
        }

        if (mapLoaded || mapLoadCheckDone) {
            if (trip != null) {
                map.clear();
                // Bottom padding is 1.1 times the preview stats plus trip info heights, so the
                // route stays above the panel: 200 px and 100 px give 330 px.
                map.setPadding(0, DimenUtils.dpToPx(TripDetailActivity.this, 20),
                        0, (int)((previewStats.getHeight() + infoTrip.getHeight()) * 1.1f));

                // With an empty route no polylines, camera move or boundaries are drawn and the
                // progress view stays on screen.
                if (trip.getRoute().size() > 0) {
                    PolylineOptions options = new PolylineOptions();
                    LatLngBounds.Builder builder = LatLngBounds.builder();

                    for (LatLng latLng : (trip.getRoute())) {
                        options.add(latLng);
                        builder.include(latLng);
                    }

                    int generalColor = ContextCompat.getColor(this, R.color.TripDetail_polyline_general_route);
                    // The z-indexes stack the layers: general route at 1, speeding and unmatched
                    // segments at 2, monitor speeding at 3 on top.
                    map.addPolyline(options.color(generalColor).width(12).zIndex(1));

                    int speedingColor = ContextCompat.getColor(this, R.color.TripDetails_speeding);

                    for (ArrayList<LatLng> polyline : trip.getSpeedingRoutes()) {
                        PolylineOptions segmentOptions = new PolylineOptions();
                        for (LatLng latLng : polyline) {
                            segmentOptions.add(latLng);
                        }
                        map.addPolyline(segmentOptions.color(speedingColor).width(12).zIndex(2));
                    }

                    if (trip.getRoutesNotMatched() != null) {
                        int unusualColor = ContextCompat.getColor(this, R.color.gray);

                        for (RouteNotMatched unusual : trip.getRoutesNotMatched()) {
                            PolylineOptions segmentOptions = new PolylineOptions();
                            // Start and end are inclusive indexes into the route: start 4 and end
                            // 7 draw points 4, 5, 6 and 7.
                            for (int i = unusual.getStartIndex(); i <= unusual.getEndIndex(); i++) {
                                segmentOptions.add(trip.getRoute().get(i));
                            }
                            map.addPolyline(segmentOptions.color(unusualColor).width(12).zIndex(2));
                        }
                    }

                    if (trip.getMonitorSpeedingRoutes() != null && speedMonitorEnabled) {
                        int monitorSpeedingColor = ContextCompat.getColor(this, R.color.TripDetails_speeding_monitor);

                        for (ArrayList<LatLng> polyline : trip.getMonitorSpeedingRoutes()) {
                            PolylineOptions segmentOptions = new PolylineOptions();

                            for (LatLng latLng : polyline) {
                                segmentOptions.add(latLng);
                            }

                            map.addPolyline(segmentOptions.color(monitorSpeedingColor).width(12).zIndex(3));
                        }
                    }

                    if (!cameraMoved) {

                        CameraUpdate cameraUpdate;

                        // Fitting bounds needs the map view to have a size; if it has none yet
                        // this throws IllegalStateException and the camera instead centres on the
                        // middle route point at zoom 10, e.g. index 4 of 9 points.
                        try {
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                                    DimenUtils.dpToPx(TripDetailActivity.this, 10));
                            map.moveCamera(cameraUpdate);
                        } catch (IllegalStateException e) {
                            cameraUpdate = CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition(
                                            trip.getRoute().get(trip.getRoute().size() / 2),
                                            10,
                                            0,
                                            0
                                    )
                            );
                            map.moveCamera(cameraUpdate);
                        }

                        cameraMoved = true;
                    }

                    drawBoundaries();

                    progressView.setVisibility(View.GONE);
                }

                if (!trip.getPoints().isEmpty()) {
                    // Set markers for places
                    for(final Trip.TripPoint item : trip.getPoints()) {
                        // Speeding markers use a small icon, a low z-index and a "speeding" tag;
                        // monitor-speeding markers appear only with the feature on and are tagged;
                        // other marker events get their event icon and no tag.
                        if (NumberUtils.isMarkerEvent(item.getType())) {
                            MarkerOptions options = new MarkerOptions();
                            options.position(item.getLatLng()).title(item.getTitle());
                            if (item.getType().equals(Trip.EventType.SPEEDING)) {
                                Marker marker = map.addMarker(options.icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.marker_speeding_small)));
                                marker.setZIndex(.1f);
                                marker.setTag("speeding");
                            } else if (item.getType().equals(Trip.EventType.MONITOR_SPEEDING) &&
                                    speedMonitorEnabled) {
                                Marker marker = map.addMarker(options.icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.ic_speed_monitor_map)));
                                marker.setZIndex(.9f);
                                marker.setTag("monitor_speeding");
                            } else if (!item.getType().equals(Trip.EventType.MONITOR_SPEEDING)) {
                                map.addMarker(options.icon(BitmapDescriptorFactory
                                        .fromResource(Trip.getEventIcon(item.getType()))));
                            }
                        } else {
                            // Daily-mileage and driving-time points get no marker; they show their
                            // map buttons instead, which open the same point dialog.
                            if (Trip.EventType.DAILY_MILEAGE.equals(item.getType())) {
                                dailyMileageButton.setVisibility(View.VISIBLE);
                                dailyMileageButton.setOnClickListener(view -> {
                                    showPointInfo(item);
                                });
                            } else if (Trip.EventType.DRIVING_TIME.equals(item.getType())) {
                                drivingTimeButton.setVisibility(View.VISIBLE);
                                drivingTimeButton.setOnClickListener(view -> {
                                    showPointInfo(item);
                                });
                            }
                        }
                    }

                    // set marker click listener
                    map.setOnMarkerClickListener(marker -> {
                        for (final Trip.TripPoint item : trip.getPoints()) {
                            if (marker.getTag() != null) {
                                if (marker.getTag().equals("speeding") &&
                                        item.getType().equals(Trip.EventType.SPEEDING) &&
                                        item.getLatitude() == marker.getPosition().latitude &&
                                        item.getLongitude() == marker.getPosition().longitude) {
                                    showPointInfo(item);
                                    return true;
                                } else if (marker.getTag().equals("monitor_speeding") &&
                                        item.getType().equals(Trip.EventType.MONITOR_SPEEDING) &&
                                        item.getLatitude() == marker.getPosition().latitude &&
                                        item.getLongitude() == marker.getPosition().longitude) {
                                    showPointInfo(item);
                                    return true;
                                }
                            } else if (item.getLatitude() == marker.getPosition().latitude &&
                                    item.getLongitude() == marker.getPosition().longitude &&
                                    NumberUtils.isMarkerEvent(item.getType())) {
                                showPointInfo(item);
                                return true;
                            }
                        }
                        return false;
                    });
                }
            }
        } else {
            map.setOnMapLoadedCallback(() -> {
                mapLoaded = true;
                drawMap();
            });
        }
    }

    /**
     * Called from drawMap after the route is drawn, on a map that drawMap has just cleared; either
     * list may still be missing and is then skipped.
     */
    private void drawBoundaries() {
        if (boundaries != null) {
            for (BoundaryItem item : boundaries) {
                MapOverlayUtils.drawBoundary(this, map, item);
            }
        }

        if (limits != null) {
            for (DestinationItem item : limits.getDestinations()) {
                MapOverlayUtils.drawDestination(map, item);
            }
        }
    }

    /**
     * Needs both the feedback definitions and the trip's own feedback; whichever arrives last
     * shows it. A trip without feedback hides the section; waiting for the definitions leaves it
     * as it was.
     */
    private void showFeedback() {
        if (trip != null && (trip.getFeedback() == null || trip.getFeedback().isEmpty())) {
            feedbackContainer.setVisibility(View.GONE);
            return;
        }
        if (feedbackItems == null || trip == null) {
            return;
        }

        FeedbackView view = new FeedbackView(TripDetailActivity.this);
        view.setFeedback(trip.getFeedback(), feedbackItems);
        // A FeedbackView with no rows hides the section rather than showing an empty block;
        // otherwise the old view is replaced.
        if (view.getChildCount() > 0) {
            feedbackLayout.removeAllViews();
            feedbackLayout.addView(view);

            feedbackContainer.setVisibility(View.VISIBLE);
        } else {
            feedbackContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Cycles through the loading message array: with three messages the index goes 0, 1, 2, 0.
     * Once loadingText is hidden, the last run sets its text but posts nothing more, which ends
     * the cycle.
     */
    private class LoadingTextRunnable implements Runnable {
        /**
         * Resources are read when the runnable is constructed, which onCreate does after the
         * layout is set.
         */
        private final String[] loadingMessages = getResources().getStringArray(R.array.loading);
        private int messageIndex = 0;

        @Override
        public void run() {
            loadingText.setText(loadingMessages[messageIndex]);

            if (loadingText.getVisibility() == View.VISIBLE) {
                handler.postDelayed(loadingRunnable, 500);
                messageIndex = (messageIndex + 1) % loadingMessages.length;
            }
        }
    }

    /**
     * Opened by the alert button that bindTrip shows for impossible and unusual trips.
     */
    private void showLowGpsDialog() {
        DialogUtils.showTitledMessageDialog(getSupportFragmentManager(),
                getResources().getString(R.string.TripDetail_low_gps_title),
                getResources().getString(R.string.low_gps_dialog_message), this);
    }

    /**
     * Builds the point dialog from the point's type and description, and records the point and
     * dialog so a later address lookup can update the text; OK clears both before closing.
     */
    private void showPointInfo(final Trip.TripPoint item) {
        selectedPoint = item;
        View customView = getLayoutInflater().inflate(R.layout.dialog_trip_point_info, null);
        ((TextView) customView.findViewById(R.id.tvTripPointDialogText))
                .setText(NumberUtils.getPointDescription(vehicle, item.getType(), item, lightFont));
        ((ImageView)customView.findViewById(R.id.ivTripPointDialogIcon))
                .setImageResource(Trip.getEventIcon(item.getType()));

        pointDialog = DialogUtils.showCustomViewDialog(
                getSupportFragmentManager(),
                NumberUtils.getPointTitle(item.getType(), item).toString(),
                getResources().getString(R.string.OK),
                TripDetailActivity.this,
                customView,
                (materialDialog, dialogAction) -> {
                    selectedPoint = null;
                    pointDialog = null;
                    materialDialog.cancel();
                });
    }
}
