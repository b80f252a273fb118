/*
 * Exercises screens built on MainActivity's drawer and content frame. SettingsActivity must open
 * on Profile and pass permission results to its fragments. TripsNotMineActivity lists the other
 * vehicle's trip and opens it. UserActivity fills a new user from the contacts. A ContentProvider
 * registered under the contacts authority supplies two fixed rows.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HostScreensTest extends AppTestBase {

    /**
     * Records the request code it is handed, so a test can see whether the activity passed a
     * permission result down to its fragments.
     */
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
        // The checked drawer row must be Profile too, not only the title and the content fragment.
        View row = drawer.getAdapter().getView(drawer.getCheckedItemPosition(), null, drawer);
        assertEquals("Profile", ((TextView) row.findViewById(R.id.tvDrawerItemTitle)).getText().toString());

        SpyFragment spy = new SpyFragment();
        // Added without a container; commitNow attaches it before the result is delivered.
        a.getSupportFragmentManager().beginTransaction().add(spy, "spy").commitNow();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        assertEquals(7, spy.code);
    }

    @Test
    public void tripsNotMineSelectsVehicleAndOpensATappedTrip() {
        TripsNotMineActivity a = Robolectric.buildActivity(TripsNotMineActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvTrips);
        // Both the first row and the active vehicle are filled by requests that answer on other
        // threads.
        waitFor(() -> list.getChildCount() > 0 && a.getActiveVehicle().getId() == 101);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // Distance with two decimals and km, as the units preference is unset and so reads as
        // metric.
        assertEquals("12.80 km", ((TextView) row.findViewById(R.id.tvTripDistance)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTripDate)).getText().toString().contains("2024"));

        row.performClick();
        // The tap must open trip details with the vehicle and trip ids as extras.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getLongExtra("_id", 0));
        assertEquals(1003, next.getLongExtra("tripId", 0));
    }

    /** The device's contacts provider with two phone numbers. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns are the caller's projection, and each row holds two values, name then
            // number. A query must therefore ask for exactly two columns, in that order, since
            // MatrixCursor rejects a row of another width.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Eva Ruiz", "555-0101"});
            cursor.addRow(new Object[]{"Tomás Gil", "555-0199"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ownerAddsAUserFromContactsAndUpGoesHome() {
        // Registered before launch so the contact picker reads these rows.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        DriverActivity home = launchOwner();
        tapMenu(home, "System users");
        ActivityController<UserActivity> c = next(home, UserActivity.class);
        UserActivity a = c.get();
        a.findViewById(R.id.btnAddUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btnChooseContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap only requests the permission; the list is expected only after it is
        // granted and the screen is paused and resumed.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        c.pause().resume();
        ListView contacts = (ListView) content(a).getView();
        assertEquals(2, contacts.getCount());
        // Position 1 is the second row, so its name and number must fill the form.
        contacts.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tomás Gil", text(a, R.id.etUserName));
        assertEquals("555-0199", text(a, R.id.etUserPhone));
        // The name typed into the form must survive recreation.
        c.recreate();
        a = c.get();
        assertEquals("Tomás Gil", text(a, R.id.etUserName));

        // The first Up goes from the form back to the user list.
        a.findViewById(R.id.btnUp).performClick();
        assertTrue(content(a) instanceof SystemUsersFragment);
        a.findViewById(R.id.btnUp).performClick();
        // The second Up is checked through the declared parent activity, which must be
        // DriverActivity.
        assertEquals(DriverActivity.class.getName(), NavUtils.getParentActivityIntent(a).getComponent().getClassName());
    }
}
