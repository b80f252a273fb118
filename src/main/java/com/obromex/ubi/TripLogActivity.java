/*
 * Shows the user's trips grouped by tag as a pie chart and legend, for a time slot chosen in a
 * spinner, and exports the same rows as an HTML attachment through a share chooser. Loading runs
 * in two stages. loadTripLog runs CategoriesStateRequest for a slot and redraws. When the slot
 * differs from currentFilter, it records the slot and calls requestRangeStats, which runs
 * CategoriesStateRangeRequest with the slot's date bounds and then calls loadTripLog again. On
 * that second pass currentFilter already matches, so the cycle stops. Once TagsRequest succeeds,
 * the current slot is reloaded so names and colors are redrawn through getTagName and getTagColor.
 */
package com.obromex.ubi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.local.requests.CategoriesStateRequest;
import com.obromex.dd.networking.requests.CategoriesStateRangeRequest;
import com.obromex.dd.networking.requests.TagsRequest;
import com.obromex.dd.networking.responses.CategoriesStateResponse;
import com.obromex.dd.networking.responses.TagsResponse;
import com.obromex.dd.networking.model.CategoriesStateSpec;
import com.obromex.dd.networking.model.TripLogFilter;
import com.obromex.dd.networking.model.TripTag;
import com.obromex.ubi.adapters.TripLogLegendAdapter;
import com.obromex.ubi.customviews.PieChartView;
import com.obromex.ubi.customviews.TripLogSpinner;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.FileUtils;
import com.obromex.ubi.utils.NumberUtils;
import com.obromex.ubi.utils.ProgressAnimations;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Trip log screen: shows trip counts per tag as a pie chart with a legend,
 * filtered by a selectable time range, and exports them as an HTML file.
 */
public class TripLogActivity extends MainActivity implements TripLogLegendAdapter.TagInfoProvider {
    /**
     * Rows shown in the chart, the legend and the export; each successful load replaces the whole
     * list, and the legend receives the new list through setItems.
     */
    private ArrayList<CategoriesStateSpec> tripLogs;
    /**
     * Sum of the trip counts in tripLogs, kept as a double so calculateSectorValues divides in
     * floating point: 1 of 4 trips gives 0.25 rather than integer 0.
     */
    private double totalTrips = 0;
    private PieChartView pieChart;
    /**
     * Parallel to tripLogs: index i of sectorValues and of sectorColors both describe
     * tripLogs.get(i).
     */
    private float[] sectorValues;
    private int[] sectorColors;
    private TripLogLegendAdapter legendAdapter;
    /**
     * Bounds of the selected slot, set by updateDateRange; both are null for slots other than this
     * month and last month.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;
    private SimpleDateFormat dateFormat = null;
    /**
     * Key of the slot whose range fetch was last started; null until the first load succeeds.
     * loadTripLog compares against it to decide whether a range fetch is needed.
     */
    private String currentFilter;

    private Animation showAnimation;
    private Animation hideAnimation;
    private View progressView;
    /**
     * Most recent HTML export, deleted when the share chooser returns to onActivityResult.
     */
    private File exportFile;

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_trip_log);
        super.onCreate(savedInstanceState);

        setToolbarTitle(getString(R.string.MENU_TRIP_LOGS));


        final ListView legend = findViewById(R.id.pie_chart_legend);
        final TripLogSpinner spinner = findViewById(R.id.trip_log_spinner);
        setupSpinner(spinner);
        final TextView exportButton = findViewById(R.id.trip_log_export_button);
        pieChart = findViewById(R.id.chart);

        progressView = findViewById(R.id.loginProgress);
        showAnimation = ProgressAnimations.createShowAnimation(this, progressView);
        hideAnimation = ProgressAnimations.createHideAnimation(this, progressView);

        ProgressBar pBar = findViewById(R.id.progressLogging);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim.setDuration(1000);
        pBar.startAnimation(anim);

        // Full month name, day and year, used by getRangeTitle for the export header.
        dateFormat = new SimpleDateFormat("MMMM dd yyyy");
        // Starts as the current time so getRangeTitle has an end date before any range is
        // computed.
        rangeEnd = Calendar.getInstance();

        //This listener reacts for spinner select operation
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner holds the upper-cased titles from setupSpinner, so the selected text
                // is mapped back to a filter key before loading.
                String tripLogSpinnerOption = TripLogFilter.keyForTitle(TripLogActivity.this, spinner.getSelectedItem().toString());
                loadTripLog(tripLogSpinnerOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setClickable(true);

        // Builds an HTML table of the current rows, writes it to a file and offers it through a
        // share chooser. Any failure, including one thrown while building the text, is shown in a
        // toast with the throwable's text appended.
        exportButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(TripLogActivity.this, "Export button click");

            try {
                String emailSubject = getString(R.string.TripLog_email_subject);

                StringBuilder tripLogEmailHtml = new StringBuilder();
                // The range title appears twice, once as the page title and once as the table
                // caption; a null currentFilter makes getRangeTitle throw, which lands in the
                // catch below.
                tripLogEmailHtml.append(String.format("<html><head><meta charset=\"utf-8\"><title>Trip logs, %s</title></head><body><table border=\"0\" align=\"center\" style=\"font-family: Arial, Helvetica, sans-serif;\"><caption>Trip logs, %s</caption>", getRangeTitle(currentFilter), getRangeTitle(currentFilter)));
                for (int i = 0; i < tripLogs.size(); i++) {
                    CategoriesStateSpec tripLog = tripLogs.get(i);

                    int distance = 0;
                    String unitsString = "";

                    // Metric distances are used as stored; otherwise kilometers are converted to
                    // miles and passed through NumberUtils.round with zero digits. The unit label
                    // is singular only when the shown distance is exactly 1.
                    if (UnitUtils.isMetric()) {
                        distance = tripLog.getDistance();
                        if (distance == 1)
                            unitsString = getString(R.string.units_Kilometer);
                        else
                            unitsString = getString(R.string.units_Kilometer_plural);
                    } else {
                        distance = NumberUtils.round(UnitUtils.kilometersToMiles(tripLog.getDistance()), 0);
                        if (distance == 1)
                            unitsString = getString(R.string.mile_);
                        else
                            unitsString = getString(R.string.miles_);
                    }

                    String tagName = getTagName(tripLog.getTagId());

                    // Each row holds a color swatch cell, the HTML-escaped tag name, the trip
                    // count and the distance; the trip label is singular only for a count of
                    // exactly 1.
                    tripLogEmailHtml.append(String.format("<tr><td bgcolor=\"%s\" style=\"padding-right:5px;\"></td><td style=\"padding-left:6px; padding-right:30pt;\">%s</td><td align=\"center\" style=\"padding-left:30pt; padding-right:30pt;\"><span style=\"color:#00A1CB; font-size:16pt;\">%s</span><br /><span style=\"font-size:8pt\">"
                                    + (tripLog.getTripCount() == 1 ? getString(R.string.trip) : getString(R.string.trips))
                                    + "</span></td><td align=\"center\"><span style=\"color:#00A1CB; font-size:16pt;\">%s</span><br /><span style=\"font-size:8pt\">"
                                    + unitsString + "</span></td></tr>",
                            String.format("#%06X", (0xFFFFFF & getTagColor(tripLog.getTagId()))),
                            tagName == null ? null : TextUtils.htmlEncode(tagName),
                            tripLog.getTripCount(), distance));
                }

                tripLogEmailHtml.append("</table></body></html>");
                exportFile = FileUtils.writeFile(getString(R.string.TripLog_local_html_file_name), tripLogEmailHtml.toString());

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
                // The authority must match a FileProvider declared for the app, and the read-grant
                // flag lets the receiving app open the content URI.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.obromex.ubi.utils", exportFile));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Request code 123 is the value onActivityResult checks before deleting the
                // export.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.email_sending_progress)), 123);
            } catch (Throwable t) {
                Toast.makeText(this, getString(R.string.request_failed_notification) + t.toString(), Toast.LENGTH_LONG).show();
            }
        });

        // The list and its adapter must exist before loadTripLog runs, because it notifies the
        // adapter at once.
        tripLogs = new ArrayList<>();
        legendAdapter = new TripLogLegendAdapter(this, tripLogs, this);
        legend.setAdapter(legendAdapter);

        // The first load shows all trips; its success sets currentFilter and starts the range
        // fetch for that slot.
        loadTripLog(TripLogFilter.ALL.getKey());

        spiceManager.execute(new TagsRequest(), new RequestListener<TagsResponse>() {
            @Override
            public void onRequestSuccess(TagsResponse res) {
                // Tags may answer before the first load (currentFilter still null), which shows them itself.
                if (currentFilter != null) loadTripLog(currentFilter);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                ErrorHandler.handle(spiceException, TripLogActivity.this, "");
            }
        });

    }

    /**
     * Lists the title of every TripLogFilter in enum order, upper-cased, so spinner positions
     * follow the declaration order.
     */
    private void setupSpinner(TripLogSpinner spinner) {
        List<String> list = new ArrayList<>();
        for (TripLogFilter value : TripLogFilter.values()) {
            list.add(getString(value.getTitleRes()).toUpperCase());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, list);

        spinner.setAdapter(dataAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        selectMenuEntry(MenuEntry.TRIP_TAG);
        setUpButtonVisible(false);
        AnalyticsTracker.trackScreen(this, "Trip Logs Screen");
    }

    /**
     * Returns the export header text: a fixed all-time label, a start-to-end span for the two
     * month slots, or only the end date for any other key. Keys are compared case-insensitively,
     * and the first three branches also log an analytics event.
     */
    private String getRangeTitle(String filter) {
        if (filter.equalsIgnoreCase(TripLogFilter.ALL.getKey())) {
            AnalyticsTracker.trackEvent(this, "All filter");
            return getString(R.string.all_time);
        } else if (filter.equalsIgnoreCase(TripLogFilter.THIS_MONTH.getKey())) {
            AnalyticsTracker.trackEvent(this, "This Month filter");

            return dateFormat.format(rangeStart.getTime())
                    + " - " + dateFormat.format(rangeEnd.getTime());
        } else if (filter.equalsIgnoreCase(TripLogFilter.LAST_MONTH.getKey())) {
            AnalyticsTracker.trackEvent(this, "Last Month filter");

            return dateFormat.format(rangeStart.getTime())
                    + " - " + dateFormat.format(rangeEnd.getTime());
        } else {
            return dateFormat.format(rangeEnd.getTime());
        }
    }

    /**
     * method, that is used for display progress bar, that means, that data is loading
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation(showAnimation);
    }

    /**
     * method, that is used for hide progress bar, that means, that data is no longer loading
     */
    private void hideProgress() {
        // The guard keeps repeated hides from replaying the animation on a view that is already
        // gone.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            progressView.startAnimation(hideAnimation);
        }
    }

    /**
     * This method is used for calculating total amount of trips in the list
     *
     * @return returns total amount of trips in the list
     */
    private int countTrips() {
        int total = 0;
        for (CategoriesStateSpec state : tripLogs) {
            total += state.getTripCount();
        }
        return total;
    }

    /**
     * Method for converting data from trip to array, accepted by pie chart
     * view. That means, that it converts the number of trips of each entry
     * to its share of the total amount of trips
     *
     * @return returns array of shares
     */
    private float[] calculateSectorValues() {
        // Each share is the row's count over totalTrips; counts 3 and 1 give 0.75 and 0.25. If
        // every count is 0, the shares are NaN, and updateChart drops them because NaN > 0 is
        // false.
        float[] data = new float[tripLogs.size()];
        for (int i = 0; i < tripLogs.size(); i++)
            data[i] = (float) (tripLogs.get(i).getTripCount() / totalTrips);
        return data;
    }

    /**
     * Method, that returns consistent colors according to tag id
     *
     * @return returns mass of colors according to id of tag
     */
    private int[] collectSectorColors() {
        int[] colors = new int[tripLogs.size()];
        for (int i = 0; i < tripLogs.size(); i++) {
            // Tags that are not found get the fallback color from getTagColor.
            colors[i] = getTagColor(tripLogs.get(i).getTagId());
        }
        return colors;
    }

    /**
     * This method recieves trips according to the time-slot, selected by user
     *
     * @param tripLogTimeSlot time-slot, selected by user
     */
    private void loadTripLog(String tripLogTimeSlot) {
        // Refreshes the legend with its present items before the request returns.
        legendAdapter.notifyDataSetChanged();

        spiceManager.execute(new CategoriesStateRequest(tripLogTimeSlot), new RequestListener<CategoriesStateResponse>() {
            @Override
            public void onRequestSuccess(CategoriesStateResponse res) {
                tripLogs = res.getCategoriesStates();
                // Computed before currentFilter changes, so it tells whether this slot's range was
                // already fetched.
                boolean newRange = !tripLogTimeSlot.equalsIgnoreCase(currentFilter);
                // An empty result for a new range shows the progress view, and requestRangeStats
                // hides it when its request ends.
                if (tripLogs.size() == 0 && newRange) {
                    showProgress();
                }
                // The legend needs the new list because tripLogs was replaced, not modified in
                // place.
                legendAdapter.setItems(tripLogs);
                legendAdapter.notifyDataSetChanged();

                // Must come before calculateSectorValues, which divides by totalTrips.
                totalTrips = countTrips();

                sectorValues = calculateSectorValues(); // inits the shares

                sectorColors = collectSectorColors(); // inits correct colors for the trips
                updateChart();

                //check, whether this range is different, than old;
                //if it's different, than request the data for this range
                if (newRange) {
                    // Set before the range request so that the reload it triggers finds no new
                    // range and does not fetch again.
                    currentFilter = tripLogTimeSlot;
                    requestRangeStats(tripLogTimeSlot);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                ErrorHandler.handle(spiceException, TripLogActivity.this, "");
            }
        });
    }

    /**
     * This method requests the data for the time-slot, selected by user,
     * and then reloads the trip log
     *
     * @param tripLogTimeSlot: time-slot, selected by user
     */
    private void requestRangeStats(String tripLogTimeSlot) {
        // Fills rangeStart and rangeEnd for the slot; for slots without bounds both stay null, and
        // from and to are sent as empty strings.
        updateDateRange(tripLogTimeSlot);

        String from = "";
        String to = "";

        if (rangeStart != null && rangeEnd != null) {
            from = DateUtils.getServerFormat().format(new Date(rangeStart.getTimeInMillis()));
            to = DateUtils.getServerFormat().format(new Date(rangeEnd.getTimeInMillis()));
        }

        spiceManager.execute(new CategoriesStateRangeRequest(from, to, tripLogTimeSlot), new RequestListener<CategoriesStateResponse>() {
            @Override
            public void onRequestSuccess(CategoriesStateResponse res) {
                // Reloads the slot through loadTripLog; because currentFilter already equals it,
                // that load only redraws.
                hideProgress();

                loadTripLog(tripLogTimeSlot);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Failure also hides the progress view, so an empty new range does not leave it
                // showing.
                hideProgress();
                ErrorHandler.handle(spiceException, TripLogActivity.this, "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the exported file may be gone if the activity was recreated meanwhile
        if (requestCode == 123 && exportFile != null) {
            exportFile.delete();
        }
    }

    /**
     * Clears both bounds, then fills them only for this month and last month, using
     * Calendar.getInstance in the default time zone.
     */
    private void updateDateRange(String tripLogTimeSlot) {
        rangeStart = null;
        rangeEnd = null;

        if (tripLogTimeSlot.equals(TripLogFilter.THIS_MONTH.getKey())) {
            // This month runs from day 1 at midnight up to the moment of the call.
            rangeStart = Calendar.getInstance();
            // Start is day 1 at 00:00:00.000.
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);
            rangeStart.set(Calendar.HOUR_OF_DAY, 0);
            rangeStart.set(Calendar.MINUTE, 0);
            rangeStart.set(Calendar.SECOND, 0);
            rangeStart.set(Calendar.MILLISECOND, 0);
            rangeEnd = Calendar.getInstance();
        } else if (tripLogTimeSlot.equals(TripLogFilter.LAST_MONTH.getKey())) {
            rangeStart = Calendar.getInstance();
            // Moving back a month before setting day 1 works from any day: March 31 becomes the
            // last day of February, then February 1 at 00:00:00.000.
            rangeStart.add(Calendar.MONTH, -1);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);
            rangeStart.set(Calendar.HOUR_OF_DAY, 0);
            rangeStart.set(Calendar.MINUTE, 0);
            rangeStart.set(Calendar.SECOND, 0);
            rangeStart.set(Calendar.MILLISECOND, 0);
            // End is the last moment of the previous month, such as Feb 28 or 29 at 23:59:59.999
            // when run in March.
            rangeEnd = (Calendar) rangeStart.clone();
            rangeEnd.add(Calendar.MONTH, 1);
            rangeEnd.add(Calendar.MILLISECOND, -1);
        }
    }

    private void updateChart() {
        List<PieChartView.Sector> list = new ArrayList<>();

        // Zero shares are skipped in the same loop that reads sectorColors, so each kept sector
        // still gets its own row's color.
        for (int i = 0; i < sectorValues.length; i++) {
            if (sectorValues[i] > 0) { // Don't add an empty section
                // Sector is an inner class of PieChartView, so it is created through the chart
                // instance.
                list.add(pieChart.new Sector(sectorValues[i], sectorColors[i]));
            }
        }
        PieChartView.Sector[] array = new PieChartView.Sector[list.size()];
        pieChart.setChartSectors(list.toArray(array));
    }

    // Start of Custom Interface Methods
    @Override
    public String getTagName(int tagId) {
        // Looks the id up through UBIApplication.findTag; ids that are not found get the literal
        // "Untagged".
        TripTag tag = UBIApplication.getInstance().findTag(tagId);

        if (tag != null) {
            return tag.getName();
        }
        return "Untagged";
    }

    @Override
    public int getTagColor(int tagId) {
        // Ids that are not found get the TripLog_no_tag color resource.
        TripTag tag = UBIApplication.getInstance().findTag(tagId);

        if (tag != null) {
            return tag.getColor();
        }

        return ContextCompat.getColor(this, R.color.TripLog_no_tag);
    }
    // END of Custom Interface Methods

}
