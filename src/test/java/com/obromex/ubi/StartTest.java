package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/** The app's start: the launcher screen for the seeded driver, and the closing without a session. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensDriverScreenWithItsTabs() {
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        waitFor(() -> tabs.getSpecByTag(activity.getString(R.string.driver)) != null);

        assertNotNull(tabs.getSpecByTag(activity.getString(R.string.driver)));
        assertNotNull(tabs.getSpecByTag(activity.getString(R.string.trips)));
        assertNotNull(tabs.getSpecByTag(activity.getString(R.string.alerts)));
    }

    @Test
    public void emptyAuthKeyLogsOutAndCloses() {
        prefs.edit().putString("auth_key", "").commit();
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals("", prefs.getString("role", ""));
    }
}
