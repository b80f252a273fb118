package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;

public class HostScreensTest extends AppTestBase {

    public static class SpyFragment extends PermissionFragment {
        int code;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            code = requestCode;
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void settingsHostsProfileAndPassesPermissionResults() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Profile", text(a, R.id.tvTitle));
        assertTrue(content(a) instanceof ProfileFragment);
        ListView drawer = a.findViewById(R.id.left_drawer);
        View row = drawer.getAdapter().getView(drawer.getCheckedItemPosition(), null, drawer);
        assertEquals("Profile", ((TextView) row.findViewById(R.id.tvDrawerItemTitle)).getText().toString());

        SpyFragment spy = new SpyFragment();
        a.getSupportFragmentManager().beginTransaction().add(spy, "spy").commitNow();
        a.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        assertEquals(7, spy.code);
    }

    @Test
    public void tripsNotMineSelectsVehicleAndOpensATappedTrip() {
        TripsNotMineActivity a = Robolectric.buildActivity(TripsNotMineActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvTrips);
        waitFor(() -> list.getChildCount() > 0 && a.getActiveVehicle().getId() == 101);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("12.80 km", ((TextView) row.findViewById(R.id.tvTripDistance)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTripDate)).getText().toString().contains("2024"));

        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getLongExtra("_id", 0));
        assertEquals(1003, next.getLongExtra("tripId", 0));
    }

    @Test
    public void userScreenPassesAChosenContactToTheForm() {
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("System users", text(a, R.id.tvTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnUp).getVisibility());
        assertTrue(content(a) instanceof SystemUsersFragment);
        a.onContactSelected(new ContactSelectFragment.Contact("Eva Ruiz", "555-0101"));

        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new CreateEditUserFragment(), CreateEditUserFragment.TAG).commitNow();
        a.onContactSelected(new ContactSelectFragment.Contact("Eva Ruiz", "555-0101"));
        assertEquals("Eva Ruiz", text(a, R.id.etUserName));
        assertEquals("555-0101", text(a, R.id.etUserPhone));
    }
}
