/*
 * Drives the driver screen from launch using the shared test base's seeded data. One test checks
 * which tabs are built and the alerts icon. Another follows a tap in the trips list into the trip
 * detail screen. The last starts with an empty auth key and expects the screen to close with the
 * role cleared. Tabs are found by tag through Robolectric's tab host shadow, after waiting for the
 * tab each check needs.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: the launcher screen for the seeded driver, and the closing without a session. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartFromLauncherBuildsTheTabsForTheLoadedUnit() {
        // The scoring flag is what adds the "Your score" tab asserted below; commit writes at
        // once, so the launch sees it.
        prefs.edit().putBoolean("scoring", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriverActivity activity = launch().get();
        // The banners are compared straight after launch, before the tabs are awaited.
        assertEquals(MainActivityServicesTest.YELLOW, MainActivityServicesTest.banners(activity));
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        waitFor(() -> tabs.getSpecByTag(activity.getString(R.string.alerts)) != null);

        assertNotNull(tabs.getSpecByTag(activity.getString(R.string.driver)));
        assertNotNull(tabs.getSpecByTag(activity.getString(R.string.trips)));
        assertNotNull(tabs.getSpecByTag("Your score"));
        assertEquals(R.drawable.ic_red_alerts, DriverActivityTest.icon(activity, activity.getString(R.string.alerts)));
    }

    @Test
    public void tripTappedInLaunchersTripsTabOpensItsDetail() {
        DriverActivity activity = launch().get();
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        // Index 1 is made the current tab once the trips tab exists; the list exists only after
        // switching, so the wait checks for rvTrips itself before counting its two rows.
        waitFor(() -> tabs.getSpecByTag(activity.getString(R.string.trips)) != null);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> activity.findViewById(R.id.rvTrips) != null
                && ((RecyclerView) activity.findViewById(R.id.rvTrips)).getChildCount() == 2);
        ((RecyclerView) activity.findViewById(R.id.rvTrips)).getChildAt(0).performClick();

        // The tap's started intent is followed into the detail screen, which is awaited until its
        // loading text is hidden.
        TripDetailActivity detail = next(activity, TripDetailActivity.class).get();
        waitFor(() -> detail.findViewById(R.id.tvLoading).getVisibility() == View.GONE);
        assertEquals("Tue, May 7, 2024", ((TextView) detail.findViewById(R.id.tvTripDate)).getText().toString());
        // Opening the trip leaves vehicle 101 in the static service binder.
        assertEquals(101, MainActivity.dataServiceBinder.getVehicle().getId());
        assertTrue(((GoogleMap) ReflectionHelpers.getField(detail, "map")).getPolylines().size() > 0);
    }

    @Test
    public void emptyAuthKeyLogsOutAndCloses() {
        // An empty key is stored, not a missing one, and the screen still treats it as no session.
        prefs.edit().putString("auth_key", "").commit();
        DriverActivity activity = launch().get();

        assertTrue(activity.isFinishing());
        // The default "" makes this pass whether the role was removed or set empty.
        assertEquals("", prefs.getString("role", ""));
    }
}
