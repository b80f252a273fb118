/*
 * Robolectric tests start TripLogActivity against the server fixture inherited from AppTestBase,
 * then read back what the pie chart legend, chart sectors, period spinner and export button show.
 * Each test polls with waitFor until the legend helper returns rows or the request manager is
 * idle, then compares against text built from those rows. Some tests change the server data before
 * the activity starts, or stop the server between two activities, so the order of steps inside a
 * test matters.
 */
package com.obromex.ubi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obromex.dd.UBIApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Trip log of driver 2 (trip 1001 tag Business 16.4 km, trip 1002 untagged 4.1 km). */
public class TripLogActivityTest extends AppTestBase {

    /**
     * Renders each legend row through the adapter with no recycled view and joins name, trips and
     * distance, for example "Business/1 Trip/16 kilometers;". An empty string means the legend has
     * no rows yet.
     */
    private String legend(TripLogActivity a) {
        ListView list = a.findViewById(R.id.pie_chart_legend);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.tvLegendName)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.tvLegendTrips)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.tvLegendDistance)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void showsServerCountsPerTagInChartAndLegend() throws Exception {
        ActivityController<TripLogActivity> c = Robolectric.buildActivity(TripLogActivity.class).create();
        TripLogActivity a = c.get();
        ViewGroup progress = a.findViewById(R.id.loginProgress);
        List<Integer> seen = new ArrayList<>();
        // A child view is told when an ancestor's visibility changes, so this probe records each
        // visibility the progress container takes. It is added after create and before start, so
        // the first change of the load is caught.
        progress.addView(new View(app) {
            @Override
            protected void onVisibilityChanged(View changed, int visibility) {
                if (changed == progress) seen.add(visibility);
            }
        });
        c.start().resume().visible();
        waitFor(() -> seen.contains(View.GONE) && !legend(a).isEmpty());
        // The probe must see exactly one show followed by one hide.
        assertEquals(List.of(View.VISIBLE, View.GONE), seen);

        // Distances are whole kilometres (16.4 gives 16, 4.1 gives 4), with Untagged listed before
        // Business.
        assertEquals("Untagged/1 Trip/4 kilometers;Business/1 Trip/16 kilometers;", legend(a));
        List<Integer> colors = new ArrayList<>();
        // Reads the chart's private sectors array by reflection; the colours follow legend order,
        // grey for Untagged and blue for Business.
        for (Object s : (Object[]) ReflectionHelpers.getField(a.findViewById(R.id.chart), "sectors")) {
            colors.add(ReflectionHelpers.getField(s, "color"));
        }
        assertEquals(List.of(0xFF9E9E9E, 0xFF1E88E5), colors);
        // Two category states end up stored under "all", one per legend row.
        assertEquals(2, UBIApplication.getDataStore().getCategoriesStates("all").size());
    }

    @Test
    public void withoutTripsTheProgressEndsWithTheRangeRequest() {
        server.getData().add("trips", new JsonArray());
        TripLogActivity a = Robolectric.buildActivity(TripLogActivity.class).setup().get();
        // Waits for an idle request manager three times, so a brief idle moment between one
        // request ending and the next being queued does not end the wait early.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> a.spiceManager.getPendingRequestCount() + a.spiceManager.getRequestToLaunchCount() == 0);
        }
        assertEquals(View.GONE, a.findViewById(R.id.loginProgress).getVisibility());
    }

    @Test
    public void storedCountsShowWhenTheServerFails() {
        TripLogActivity first = Robolectric.buildActivity(TripLogActivity.class).setup().get();
        waitFor(() -> !legend(first).isEmpty());
        // The first activity has stored its counts, so the second one must rebuild the same legend
        // from storage alone.
        server.stop();

        TripLogActivity a = Robolectric.buildActivity(TripLogActivity.class).setup().get();
        waitFor(() -> legend(a).equals("Untagged/1 Trip/4 kilometers;Business/1 Trip/16 kilometers;"));
    }

    @Test
    public void spinnerLoadsThisAndLastMonthFromTheirFirstToTheirLastMoment() {
        Calendar first = Calendar.getInstance();
        // Midnight on the first day of the current month.
        first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1, 0, 0, 0);
        first.set(Calendar.MILLISECOND, 0);
        // Locked on the server because its data can be read on the server's own thread.
        synchronized (server) {
            trip(0).addProperty("start", first.getTimeInMillis());
            // One second before this month starts, so this trip falls in last month.
            trip(1).addProperty("start", first.getTimeInMillis() - 1000);
        }
        TripLogActivity a = Robolectric.buildActivity(TripLogActivity.class).setup().get();
        waitFor(() -> !legend(a).isEmpty());
        Spinner spinner = a.findViewById(R.id.trip_log_spinner);
        assertEquals("THIS MONTH", spinner.getItemAtPosition(1));

        // Position 1 is this month and position 2 is last month, each covering its first to its
        // last moment.
        spinner.setSelection(1);
        waitFor(() -> legend(a).equals("Business/1 Trip/16 kilometers;"));
        spinner.setSelection(2);
        waitFor(() -> legend(a).equals("Untagged/1 Trip/4 kilometers;"));
    }

    private JsonObject trip(int i) {
        return server.getData().getAsJsonArray("trips").get(i).getAsJsonObject();
    }

    @Test
    public void exportSharesHtmlAndDeletesItWhenTheChooserReturns() throws Exception {
        prefs.edit().putString("units", "imperial").commit();
        TripLogActivity a = Robolectric.buildActivity(TripLogActivity.class).setup().get();
        waitFor(() -> !legend(a).isEmpty());
        // Drains any earlier started activity so that the next call returns the chooser.
        shadowOf(a).getNextStartedActivityForResult();
        a.findViewById(R.id.trip_log_export_button).performClick();

        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(123, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is offered through the app's content authority, not as a file path.
        assertEquals("com.obromex.ubi.utils", uri.getAuthority());
        File file = new File(a.getFilesDir(), "exports/trip_log.html");
        String html = new String(Files.readAllBytes(file.toPath()));
        // Imperial units drop the fraction: 4.1 km is about 2.55 mi and shows 2, and 16.4 km is
        // about 10.19 mi and shows 10.
        assertTrue(html.matches("(?s).*#9E9E9E.*Untagged.*>2</span>.*miles.*#1E88E5.*Business.*>10</span>.*miles.*"));
        // Returning from the chooser must delete the exported file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(file.exists());

        // The directory is empty after the deletion above, so delete succeeds. A plain file named
        // exports then blocks the next export, which has to end in the failure toast.
        new File(a.getFilesDir(), "exports").delete();
        new File(a.getFilesDir(), "exports").createNewFile();
        a.findViewById(R.id.trip_log_export_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.request_failed_notification)));
    }
}
