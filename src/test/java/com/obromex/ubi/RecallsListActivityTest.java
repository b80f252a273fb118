/*
 * Tests RecallsListActivity for vehicle 102 while signed in as driver 3, against the fake server:
 * the list with its section headers, falling back to stored recalls, the empty message, opening a
 * recall, swipe-to-delete limited to current recalls, deleting and its failure path, and reaching
 * the list from an owner's vehicle health tab. Before each test the driver's credentials are
 * stored and vehicle 102 is loaded into the local store. Helpers open the activity and wait until
 * refreshing ends, lay out the recycler at a fixed size so rows exist, and flatten the rows into
 * "header or code;" text.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.obromex.dd.networking.model.Recall;
import com.obromex.dd.networking.requests.TripVehicleRequest;
import com.obromex.ubi.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout.RefreshStatus;

/** Recalls of vehicle 102 (car 502) for driver 3: list, fallback, open, swipe, delete. */
public class RecallsListActivityTest extends AppTestBase {

    @Before
    public void storeVehicleOfDriver3() throws Exception {
        // The stored vehicle 102 gives open(102) something to show and fall back on.
        prefs.edit().putString("auth_key", "driver-key-3").putLong("id", 3).putLong("vehicle_id", 102).commit();
        new TripVehicleRequest(102).loadDataFromNetwork();
    }

    /**
     * Waiting for the refresh layout to reach IDLE means the load has ended, whether it succeeded
     * or failed.
     */
    private RecallsListActivity open(long id) {
        RecallsListActivity a = Robolectric.buildActivity(RecallsListActivity.class,
                new Intent().putExtra("_id", id)).setup().get();
        BGARefreshLayout refresh = a.findViewById(R.id.lRefresh);
        waitFor(() -> refresh.getCurrentRefreshStatus() == RefreshStatus.IDLE);
        return a;
    }

    private View row(RecallsListActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvRecalls);
        // Measuring and laying out at 480 by 4000 makes the RecyclerView create its child views
        // under Robolectric; past the last row getChildAt returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 4000);
        return rv.getChildAt(i);
    }

    private String rows(RecallsListActivity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; row(a, i) != null; i++) {
            TextView t = row(a, i).findViewById(R.id.tvTitle);
            // Header rows have a title view and recall rows a code view; the loop stops at the
            // first missing row.
            s.append(t != null ? t.getText() : ((TextView) row(a, i).findViewById(R.id.tvCode)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void showsVehicleAndCurrentThenHistoryRecalls() throws Exception {
        synchronized (server) {
            // The second vehicle in the server's data gets a drawable photo URL, and it is
            // reloaded so the stored copy has it.
            server.getData().getAsJsonArray("vehicles").get(1).getAsJsonObject()
                    .addProperty("photoUrl", "drawable://" + R.drawable.marker_event_other);
        }
        new TripVehicleRequest(102).loadDataFromNetwork();
        RecallsListActivity a = open(102);
        assertEquals("Silver Accord", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
        // Expected layout: a header, two current codes, a header, then one history code.
        assertEquals("Current recalls;17V-030;18V-112;Recall history;15V-320;", rows(a));
        ImageView photo = a.findViewById(R.id.imagePhoto);
        waitFor(() -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void fallsBackToStoredRecallsAndAlwaysEndsRefreshing() throws Exception {
        open(102);
        // After the first open has stored the recalls, stopping the server must give the same rows
        // from the store; vehicle 101 was never loaded here, so its list is empty.
        server.stop();
        assertEquals("Current recalls;17V-030;18V-112;Recall history;15V-320;", rows(open(102)));
        assertNull(row(open(101), 0));
    }

    @Test
    public void noRecallsShowsTheMessage() throws Exception {
        synchronized (server) {
            // An empty "recalls" array on the server shows the no-recalls message in place of the
            // list.
            server.getData().add("recalls", new JsonArray());
        }
        TextView empty = open(102).findViewById(R.id.tvNoData);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(empty.getContext().getString(R.string.Recalls_no_current_recalls_message), empty.getText().toString());
    }

    @Test
    public void tapOpensTheRecall() throws Exception {
        RecallsListActivity a = open(102);
        // Row 4 is the history recall, counting headers: 0 header, 1 and 2 current, 3 header, 4
        // "15V-320".
        row(a, 4).findViewById(R.id.lContent).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(RecallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getLongExtra("_id", 0));
        assertEquals("15V-320", ((Recall) intent.getSerializableExtra("recallInfo")).getCode());
    }

    private boolean swipe(View row) {
        SwipeLayout layout = row.findViewById(R.id.lSwipe);
        long t = SystemClock.uptimeMillis();
        // Touch down at x 400, move to 300 and then 100, and lift at 100, all at y 20 and one
        // timestamp: a 300 px leftward drag.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 20, 0));
        }
        return layout.isOpen();
    }

    @Test
    public void swipeRevealsDeleteOnlyOnCurrentRecalls() throws Exception {
        RecallsListActivity a = open(102);
        // The current recall at row 1 opens to show delete; the history recall at row 4 does not.
        assertTrue(swipe(row(a, 1)));
        assertFalse(swipe(row(a, 4)));
    }

    @Test
    public void deleteRemovesTheRecallAndAFailureIsReported() throws Exception {
        RecallsListActivity a = open(102);
        synchronized (server) {
            // Renaming the server's recall at index 1 to "X" before deleting shows that the list
            // is reloaded from the server after the delete.
            server.getData().getAsJsonArray("recalls").get(1).getAsJsonObject().addProperty("code", "X");
        }
        View delete = row(a, 1).findViewById(R.id.btnDelete);
        delete.performClick();
        // The delete button stays disabled while its request runs and is enabled again once it
        // fails.
        assertFalse(delete.isEnabled());
        waitFor(() -> rows(a).equals("Current recalls;X;Recall history;15V-320;"));
        assertFalse(server.getData().toString().contains("17V-030"));

        synchronized (server) {
            // Changing the server's list under the screen makes the next delete fail with HTTP
            // 404, which is logged with the activity's name and shown as a toast.
            server.getData().getAsJsonArray("recalls").remove(0);
        }
        View again = row(a, 1).findViewById(R.id.btnDelete);
        again.performClick();
        waitFor(again::isEnabled);
        String log = new String(Files.readAllBytes(Paths.get(FileUtils.getLogDirectory(), "errors.log")));
        assertTrue(log.contains("RecallsListActivity: ") && log.contains("HTTP 404"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void ownerOpensAndDeletesRecallsFromTheVehicleHealthTab() {
        synchronized (server) {
            server.getData().getAsJsonArray("recalls").get(0).getAsJsonObject().addProperty("code", "21V-777");
        }
        // Walks from the owner's launch screen through the menu to Home, the "Vehicle health" tab
        // and its recalls button; the first server recall is renamed so the list and the delete
        // can be matched to it.
        DriverActivity launcher = launchOwner();
        tapMenu(launcher, "System users");
        UserActivity users = next(launcher, UserActivity.class).get();
        tapMenu(users, "Home");
        DriverActivity home = next(users, DriverActivity.class).get();
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        waitFor(() -> shadowOf(tabs).getSpecByTag("Vehicle health") != null);
        tabs.setCurrentTabByTag("Vehicle health");
        waitFor(() -> home.findViewById(R.id.btnRecalls) != null);
        home.findViewById(R.id.btnRecalls).performClick();
        RecallsListActivity a = next(home, RecallsListActivity.class).get();
        waitFor(() -> rows(a).equals("Current recalls;21V-777;18V-112;Recall history;15V-320;"));
        row(a, 1).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> rows(a).equals("Current recalls;18V-112;Recall history;15V-320;"));
        assertFalse(server.getData().toString().contains("21V-777"));
    }
}
