package com.obromex.ubi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obromex.ubi.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * App settings screen: lists the device-setting issues the settings banners warn about. Opened
 * from the drawer (request 1313) and from the settings banners.
 */
public class SettingsIssuesActivity extends MainActivity {

    private TextView issuesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plain);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.MENU_APP_SETTING));
        issuesView = new TextView(this);
        ((FrameLayout) findViewById(R.id.content_frame)).addView(issuesView);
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
