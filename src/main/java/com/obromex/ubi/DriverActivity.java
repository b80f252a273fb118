/*
 * Shows one driver's or vehicle's screen as a row of fragment tabs, chosen by stored preferences,
 * the user's role, the active vehicle and the driver info fetched from the server. onCreate takes
 * the id, group and selected tab from saved state or the launching intent, creates the
 * UpdateHandler, starts the driver request and lets setupTabs collect TabInfo entries. The host
 * gets its tabs in rebuildTabs, which runs when a request callback posts the refresh message and
 * drops tabs the driver info disables. The handler holds that message while the activity is
 * paused. Separate vehicle, diagnostics and alerts lookups recolor tab indicators, also after a
 * vehicle-update broadcast.
 */
package com.obromex.ubi;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.api.vehicle.VehicleByIdRequest;
import com.obromex.dd.api.vehicle.VehicleDiagnosticsRequest;
import com.obromex.dd.networking.requests.DiagnosticsRequest;
import com.obromex.dd.networking.requests.DriverRequest;
import com.obromex.dd.networking.responses.DiagnosticsResponse;
import com.obromex.dd.networking.responses.DriverResponse;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.DriverInfo;
import com.obromex.ubi.utils.ColorUtils;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.NumberUtils;
import com.obromex.ubi.utils.PermissionHelper;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class DriverActivity extends MainActivity {

    /**
     * Index of the tab to select after the next rebuild. It comes from saved state or the intent,
     * and from the tab host before a reload or a state save.
     */
    private int currentTab;
    /**
     * Null until the driver request returns, or until the cached copy is found after a failure.
     * The is...Enabled getters report false while it is null.
     */
    private DriverInfo driverInfo;
    /**
     * Replaced by a new list on every setupTabs call. rebuildTabs removes disabled entries from
     * this same list before adding the rest to the host.
     */
    private ArrayList<TabInfo> tabInfos;
    private FragmentTabHost tabHost;
    private UpdateHandler handler;
    /**
     * The only message code UpdateHandler acts on; a message with any other code is ignored.
     */
    private int refreshWhat = 1;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    /**
     * Defaults to -1 when no group is passed. Here it is only restored from and written back to
     * the state bundle.
     */
    private long groupId = -1;
    private long driverId = 0;
    /**
     * A mutated copy of the driver tab's icon, so the trip color filter stays on this tab. It
     * stays null until setupTabs runs, and setInTripHighlight does nothing before then.
     */
    private Drawable tabIcon;
    private TextView tabLabel;
    /**
     * Set only when the "diagnostic" preference adds a diagnostics tab. updateDiagnosticsTab
     * returns early while it is null.
     */
    private ImageView diagnosticsIcon;
    private TextView diagnosticsLabel;
    /**
     * Stays null when setupTabs adds no alerts tab, and updateAlertsTab then does nothing.
     */
    private ImageView alertsIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_driver);
        super.onCreate(savedInstanceState);
        progressBar = findViewById(R.id.progress_bar);
        contentLayout = findViewById(R.id.driver_activity_view);

        // Saved state takes priority over the intent. Its "_id" holds the active vehicle's id,
        // which onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            driverId = savedInstanceState.getLong("_id");
            setInTripHighlight(dataStore.isInTrip(driverId));
            groupId = savedInstanceState.getLong("group", -1);
            currentTab = savedInstanceState.getInt("current_tab");
        } else if (getIntent() != null) {
            // passed when the activity is created first time
            if (prefs.getString("role", "").equals("driver")) {
                driverId = prefs.getLong("vehicle_id", 0);
            } else {
                driverId = getIntent().getLongExtra("_id", 0);
            }
            setInTripHighlight(dataStore.isInTrip(driverId));
            groupId = getIntent().getLongExtra("group", -1);
            // Without an extra the driver tab, index 0, is selected.
            currentTab = getIntent().getIntExtra("current_tab", 0);
        }

        // Order matters: the handler must exist before loadDriverInfo, whose callbacks post to
        // it. setupTabs must fill tabInfos before that message is handled.
        createHandler();
        loadDriverInfo();
        setupTabs();

        // Repeated here because tabIcon is only set once setupTabs has built the driver
        // tab. The earlier calls return without effect.
        setInTripHighlight(getActiveVehicle().isInTrip());
        updateDiagnosticsTab(getActiveVehicle());
        updateAlertsTab();
    }

    private void createHandler() {
        handler = new UpdateHandler(this);
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        // Only the vehicle-update action does anything here; every other action is left to the
        // parent class.
        switch (intent.getAction()) {
            case "com.obromex.updateVehicles":
                reloadVehicle();
                break;
        }
    }

    private void showLoading() {
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of showLoading; called on both success and failure of the driver request.
     */
    private void hideLoading() {
        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Collects TabInfo entries in a fixed order: driver, trips, then optional scoring,
     * diagnostics, limits and alerts. It does not attach them to the host; rebuildTabs does that.
     * All entries share one args bundle, except the setup tab, which gets a copy.
     */
    private void setupTabs() {
        tabInfos = new ArrayList<>();
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.realtabcontent);
        // Once attached, the host is removed as a touch-mode listener of its view tree, so it no
        // longer hears touch-mode changes.
        tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        Bundle args = new Bundle();
        // Every tab shares this one Bundle.
        args.putLong("_id", driverId);
        setUpButtonVisible(false);

        View tabView = addTab(DriverDetailsFragment.class, args, getString(R.string.driver), R.drawable.ic_tab_driver);
        // mutate() gives the icon its own drawable state, so the MULTIPLY filter in
        // setInTripHighlight does not tint other users of the same resource.
        tabIcon = ((ImageView) tabView.findViewById(R.id.imageIcon)).getDrawable().mutate();
        tabLabel = tabView.findViewById(R.id.tabsText);

        addTab(TripListFragment.class, args, getString(R.string.trips), R.drawable.ic_tab_trips);

        if (prefs.getBoolean("scoring", false)) {
            addTab(ScoringFragment.class, args, getScoreTabTitle(), R.drawable.ic_tab_scoring);
        }

        if (prefs.getBoolean("diagnostic", false)) {
            Vehicle activeVehicle = getActiveVehicle();
            String vinDigits = activeVehicle.getVin().replace(" ", "");
            View diagnosticsView;

            // If the VIN with spaces removed counts as empty to NumberUtils.isEmpty, the tab opens
            // the setup fragment with mode value 1. Otherwise it opens the vehicle health
            // fragment.
            if (NumberUtils.isEmpty(vinDigits)) {
                Bundle setupBundle = new Bundle(args);
                setupBundle.putInt(VehicleSetupFragment.ARG_SETUP_MODE, 1);
                diagnosticsView = addTab(VehicleSetupFragment.class, setupBundle, getResources()
                        .getString(R.string.vehicle_setup), R.drawable.ic_tab_diagnostics);
            } else {
                diagnosticsView = addTab(VehicleHealthFragment.class, args,
                        getResources().getString(R.string.NotificationsHeader_vehicle_health),
                        R.drawable.ic_tab_diagnostics);
            }

            diagnosticsIcon = diagnosticsView.findViewById(R.id.imageIcon);
            diagnosticsLabel = diagnosticsView.findViewById(R.id.tabsText);

            // This request is sent without a listener, so its result is not used here.
            // updateDiagnosticsTab then sends its own request to color the tab.
            spiceManager.execute(new DiagnosticsRequest(this, activeVehicle.getId()), null);
            updateDiagnosticsTab(activeVehicle);
        }

        // Limits appear only for roles other than driver, and only when the active vehicle has
        // limits enabled.
        if (!prefs.getString("role", "").equals("driver") && getActiveVehicle().isLimitsEnabled()) {
            addTab(LimitsFragment.class, args, getString(R.string.tab_title_limits), R.drawable.ic_tab_limits);
        }

        // Example: an owner whose vehicle has limits enabled gets the limits tab but no alerts
        // tab. The same owner with limits off gets alerts. A driver with limits on gets alerts and
        // no limits tab.
        if (!(prefs.getString("role", "").equals("owner") || prefs.getString("role", "").equals("dispatch")) || !getActiveVehicle().isLimitsEnabled()) {
            View v = addTab(AlertsFragment.class, args, getString(R.string.alerts), R.drawable.ic_tab_alerts);
            alertsIcon = v.findViewById(R.id.imageIcon);
            alertsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Shows "your score" when the stored vehicle_id equals the active vehicle's id; otherwise it
     * shows the driver-score title.
     */
    private String getScoreTabTitle() {
        return (UBIApplication.getPreferences().getLong("vehicle_id", 0) == getActiveVehicle()
                .getId()) ? getString(R.string.your_score_small)
                : getString(R.string.driver_score_small);
    }

    /**
     * Remembers the selected tab, then refetches the driver and rebuilds the tab specs. The host
     * is refilled when the resulting refresh message is handled.
     */
    public void reloadTabs() {
        currentTab = tabHost.getCurrentTab();
        loadDriverInfo();
        setupTabs();
    }

    private void reloadVehicle() {
        // Uses the intent's "_id" extra and falls back to driverId only when the intent lacks it.
        spiceManager.execute(new VehicleByIdRequest(getIntent().getLongExtra("_id", driverId)), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleVehicle((Vehicle) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, DriverActivity.this, "");
            }

            // After setCrashDataVehicle, all three indicators read getActiveVehicle() and never
            // use the returned vehicle directly.
            public void handleVehicle(Vehicle vehicle) {
                setCrashDataVehicle(vehicle);
                setInTripHighlight(getActiveVehicle().isInTrip());
                updateDiagnosticsTab(getActiveVehicle());
                updateAlertsTab();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays any refresh that arrived while the activity was paused, then turns tab switching
        // back on; onPause turns it off.
        handler.resume();
        clearMenuSelection();
        tabHost.getTabWidget().setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.pause();
        tabHost.getTabWidget().setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops pending messages so no tab rebuild runs after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void setInTripHighlight(boolean highlight) {
        if (tabIcon != null && tabLabel != null) {
            // MULTIPLY blends the dark green into the icon's own colors, and the label switches to
            // the in-trip color selector. clearColorFilter restores the plain icon.
            if (highlight) {
                int color = ContextCompat.getColor(this, R.color.score_green_dark);
                tabIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                tabLabel.setTextColor(ContextCompat.getColorStateList(this, R.color.driver_in_trip_tab_text_selector));
            } else {
                tabIcon.clearColorFilter();
                tabLabel.setTextColor(ContextCompat.getColorStateList(this, R.color.driver_tab_text_selector));
            }
        }
    }

    /**
     * Does nothing unless setupTabs created the diagnostics tab. The vehicle is captured for the
     * callback, which needs its diagnostics settings.
     */
    public void updateDiagnosticsTab(final Vehicle vehicle) {
        if (diagnosticsIcon == null || diagnosticsLabel == null) {
            return;
        }

        spiceManager.execute(new VehicleDiagnosticsRequest(vehicle.getId()), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleDiagnostics((DiagnosticsResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                ErrorHandler.handle(e, DriverActivity.this, "");
            }

            public void handleDiagnostics(DiagnosticsResponse response) {
                // An empty error message counts as success. Zero or fewer counted alerts gives the
                // plain icon and label; any positive count gives the alert icon and color. On an
                // error the message is toasted and the plain icon restored, while the label color
                // is left as it was.
                if (TextUtils.isEmpty(response.getError().getMessage())) {
                    if (ColorUtils.countAlerts(response, vehicle.getDiagnosticsSettings()) <= 0) {
                        diagnosticsIcon.setImageResource(R.drawable.ic_tab_diagnostics);
                        diagnosticsLabel.setTextColor(ContextCompat.getColorStateList(DriverActivity.this,
                                R.color.driver_tab_text_selector));
                    } else {
                        diagnosticsIcon.setImageResource(R.drawable.ic_tab_diagnostics_alerts);
                        diagnosticsLabel.setTextColor(ContextCompat.getColorStateList(DriverActivity.this,
                                R.color.driver_dtc_tab_text_selector));
                    }
                } else {
                    Toast.makeText(DriverActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG).show();
                    diagnosticsIcon.setImageResource(R.drawable.ic_tab_diagnostics);
                }
            }
        });
    }

    public void updateAlertsTab() {
        if (alertsIcon != null) {
            if (getActiveVehicle() != null) {
                // The green image is shown when there is no active vehicle or its alert count is
                // 0, and the red one for any other count.
                if (getActiveVehicle().getAlertsCount() == 0) {
                    alertsIcon.setImageResource(R.drawable.bg_green_alert);
                } else {
                    alertsIcon.setImageResource(R.drawable.ic_red_alerts);
                }
            } else {
                alertsIcon.setImageResource(R.drawable.bg_green_alert);
            }
        }
    }

    public void selectTab(int currentTab) {
        tabHost.setCurrentTab(currentTab);
    }

    /**
     * Only builds the indicator view and records a TabInfo; the label also serves as the tab's
     * tag. The view is returned so callers can keep its icon and label for later recoloring.
     */
    private View addTab(Class<?> fragmentClass, Bundle args, String tabLabel, int tabIconID) {
        View v = createTabView(tabHost.getContext(), tabLabel, tabIconID);

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabLabel).setIndicator(v);

        TabInfo tabInfo = new TabInfo(fragmentClass, args, tabSpec);

        tabInfos.add(tabInfo);

        return v;
    }

    private static View createTabView(final Context context, final String text, final int icon) {

        // Inflated with no parent because the tab widget attaches the indicator itself.
        View view = LayoutInflater.from(context).inflate(R.layout.driver_tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        ImageView iv = view.findViewById(R.id.imageIcon);
        iv.setImageResource(icon);

        return view;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        currentTab = tabHost.getCurrentTab();

        // Stores the active vehicle's id under "_id", which onCreate reads back into driverId.
        outState.putLong("_id", getActiveVehicle().getId());
        outState.putLong("group", groupId);
        outState.putInt("current_tab", tabHost.getCurrentTab());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Runs after onCreate, so it sets the tab index again from the same saved value.
        currentTab = savedInstanceState.getInt("current_tab");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        // In the driver role, back from any other tab first returns to the driver tab; only from
        // tab 0 does it reach the default handling.
        if (prefs.getString("role", "").equals("driver")) {
            if (tabHost.getCurrentTab() != 0) {
                tabHost.setCurrentTab(0);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Hides the content behind the spinner until either callback runs. Both callbacks hide the
     * spinner again.
     */
    private void loadDriverInfo() {
        showLoading();
        spiceManager.execute(new DriverRequest(driverId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleDriver((DriverResponse) o);
            }

            public void handleDriver(final DriverResponse response) {
                driverInfo = response.getDriverInfo();

                hideLoading();
                handler.sendEmptyMessage(refreshWhat);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // On failure it falls back to the cached info for the active vehicle. A refresh is
                // posted only if the cache has an entry; otherwise the error is reported and the
                // tabs stay as they are.
                driverInfo = dataStore.getDriverInfo(getActiveVehicle().getId());
                if(driverInfo != null) {
                    handler.sendEmptyMessage(refreshWhat);
                } else {
                    ErrorHandler.handle(e, DriverActivity.this, "");
                }
                hideLoading();
            }
        });
    }

    public Boolean isScoringEnabled() {
        return driverInfo != null && driverInfo.isScoringEnabled();
    }

    public Boolean isDiagnosticsEnabled() {
        return driverInfo != null && driverInfo.isDiagnosticsEnabled();
    }

    public Boolean isFeatureEnabled() {
        return driverInfo != null && driverInfo.isFeatureEnabled();
    }

    /**
     * Does nothing until both the driver info and the tab list exist. Pruning edits the shared
     * list, so removed tabs come back only when setupTabs builds a new list. currentTab then
     * indexes the pruned order: dropping scoring from driver, trips, scoring, health moves health
     * from index 3 to 2.
     */
    private void rebuildTabs(DriverInfo driverInfo, ArrayList<TabInfo> tabInfos) {
        if (tabInfos != null && driverInfo != null) {
            Iterator<TabInfo> iterator = tabInfos.iterator();

            while (iterator.hasNext()) {
                TabInfo tabInfo = iterator.next();
                if (!driverInfo.isScoringEnabled() && tabInfo.getFragmentClass().getName().equals(ScoringFragment.class.getName())) {
                    iterator.remove();
                }
                if (!driverInfo.isDiagnosticsEnabled() && (tabInfo.getFragmentClass().getName()
                        .equals(VehicleHealthFragment.class.getName())
                        || tabInfo.getFragmentClass().getName().equals(VehicleSetupFragment.class.getName()))) {
                    iterator.remove();
                }
            }

            if (tabHost == null) {
                tabHost = findViewById(android.R.id.tabhost);
            }

            tabHost.clearAllTabs();

            // Tabs are re-added in collection order only while the activity is not finishing, but
            // the host is cleared and location permissions are requested with code 102 either way.
            if (!isFinishing()) {
                for (TabInfo tabInfo : tabInfos) {
                    tabHost.addTab(tabInfo.getTabSpec(), tabInfo.getFragmentClass(), tabInfo.getArguments());
                }

                selectTab(currentTab);
            }
            PermissionHelper.requestPermissions(this, 102,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
        }
    }

    /**
     * Holds the three values FragmentTabHost.addTab needs, so tabs can be collected first and
     * added later.
     */
    private class TabInfo {

        private Class<?> fragmentClass;
        private Bundle arguments;
        private TabHost.TabSpec tabSpec;

        private TabInfo(Class<?> fragmentClass, Bundle arguments, TabHost.TabSpec tabSpec) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
            this.tabSpec = tabSpec;
        }

        private Class<?> getFragmentClass() {
            return fragmentClass;
        }

        public Bundle getArguments() {
            return arguments;
        }

        private TabHost.TabSpec getTabSpec() {
            return tabSpec;
        }

    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep a destroyed
     * activity alive.
     */
    private static class UpdateHandler extends Handler {
        private boolean paused;
        final Vector<Message> queuedMessages = new Vector<>();
        WeakReference<DriverActivity> activityRef;

        private UpdateHandler(DriverActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        final void resume() {
            paused = false;
            // paused is cleared first because handleMessage is called directly, and would
            // otherwise queue each message again. Messages are replayed in arrival order on the
            // calling thread.
            while (queuedMessages.size() > 0) {
                Message m = queuedMessages.elementAt(0);
                queuedMessages.removeElementAt(0);
                handleMessage(m);
            }
        }

        final void pause() {
            paused = true;
        }

        @Override
        public void handleMessage(Message msg) {
            if (paused) {
                // Queues a copy, because the Looper recycles the original Message after dispatch.
                Message m = new Message();
                m.copyFrom(msg);
                queuedMessages.add(m);
                return;
            }

            DriverActivity activity = activityRef.get();
            // Messages for an activity that has been garbage-collected are dropped.
            if (activity != null && msg.what == activity.refreshWhat) {
                activity.rebuildTabs(activity.driverInfo, activity.tabInfos);
            }
        }
    }

    public void showFragment(Fragment fragment) {
        // Lays the fragment over the current tab's content, even if state has already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, fragment).commitAllowingStateLoss();

        // A one-shot listener: the next tab change removes the overlay and then clears the host's
        // tab-change listener, including any other listener that was set.
        tabHost.setOnTabChangedListener(tabId -> {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            tabHost.setOnTabChangedListener(null);
        });
    }
}
