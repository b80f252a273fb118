package com.obromex.ubi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.DriverInfo;
import com.obromex.ubi.utils.ColorUtils;
import com.obromex.ubi.utils.RoleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * App settings screen: lists the device-setting issues the settings banners warn about and, for a
 * driver, opens the tracking schedule. Opened from the drawer (request 1313) and from the settings
 * banners.
 */
public class SettingsIssuesActivity extends MainActivity {

    private TextView issuesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_APP_SETTING));
        getLayoutInflater().inflate(R.layout.content_settings_issues, (FrameLayout) findViewById(R.id.content_frame));
        issuesView = findViewById(R.id.tvIssues);
        if (RoleUtils.isDriver()) {
            View scheduleRow = findViewById(R.id.btnTrackingSchedule);
            scheduleRow.setVisibility(View.VISIBLE);
            scheduleRow.setOnClickListener(v -> openTrackingSchedule());
        }
    }

    /**
     * Opens the schedule of the active unit's driver, as the driver request stored it; with none
     * stored, no driver id is given and the schedule screen says so.
     */
    private void openTrackingSchedule() {
        Intent intent = new Intent(this, TrackingSettingsActivity.class);
        DriverInfo driverInfo = UBIApplication.getDataStore().getDriverInfo(getActiveVehicle().getId());
        if (driverInfo != null)
            intent.putExtra(TrackingSettingsActivity.DRIVER_ID_EXTRA, driverInfo.getId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshIssues();
    }

    /**
     * Shows the issues found now, one a line, or the no-issues text.
     */
    public void refreshIssues() {
        List<String> issues = new ArrayList<>();
        if (ColorUtils.hasTrackingIssue(this))
            issues.add(getString(R.string.screens_issue_tracking));
        if (ColorUtils.hasLocationIssue((Context) this))
            issues.add(getString(R.string.screens_issue_location));
        if (ColorUtils.hasPermissionIssue(this))
            issues.add(getString(R.string.screens_issue_permission));
        if (ColorUtils.hasConnectivityIssue((Context) this))
            issues.add(getString(R.string.screens_issue_connectivity));
        if (ColorUtils.hasRecommendedSettingIssue(this))
            issues.add(getString(R.string.screens_issue_recommended));
        issuesView.setText(issues.isEmpty() ? getString(R.string.screens_no_issues) : TextUtils.join("\n", issues));
    }
}
