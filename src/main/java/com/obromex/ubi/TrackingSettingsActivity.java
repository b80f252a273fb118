/*
 * Lets a driver choose how trip tracking runs (always on, on a weekly schedule of days with start
 * and stop times, or paused until a resume date and time) and keeps that choice in step with a
 * server. On each resume it fetches the driver's schedule, stores it through ScheduleUtils,
 * rebuilds the three calendars and then applies the stored mode, which redraws the controls and
 * sends an update when that mode differs from the loaded schedule's. Picker dialogs, day toggles
 * and the mode controls all change shared fields (the calendars, dayStates, trackingState) and
 * then call sendSchedule, whose accepted reply is saved locally and announced. A broadcast
 * receiver, live between onResume and onPause, reapplies the state once a schedule is loaded.
 */
package com.obromex.ubi;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obromex.dd.api.requests.TrackingScheduleRequest;
import com.obromex.dd.networking.requests.UpdateTrackingScheduleRequest;
import com.obromex.dd.networking.responses.TrackingScheduleResponse;
import com.obromex.dd.networking.model.TrackingScheduler;
import com.obromex.ubi.adapters.holders.DayHolder;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.NumberUtils;
import com.obromex.ubi.utils.ScheduleUtils;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TrackingSettingsActivity extends MainActivity implements View.OnClickListener, DayHolder.OnDayCheckedListener {

    /**
     * Key used both for the launching intent's extra and for the saved instance state.
     */
    public static String DRIVER_ID_EXTRA = "driver_id";
    private BroadcastReceiver trackingStateReceiver;
    private View progressView;
    private long driverId;
    private TextView trackingStateText;
    private TextView startTimeView;
    private TextView stopTimeView;
    private TextView resumeDateView;
    private TextView resumeDateTimeView;
    private TextView resumeInfoView;
    private TextView stopInfoView;
    private TextView trackingInfoView;
    private LinearLayout scheduleParent;
    private TextView actionButton;
    /**
     * The three calendars are null until refreshCalendars runs after the first successful load.
     * The pickers write into these same objects, and sendSchedule reads them.
     */
    private Calendar resumeCalendar;
    private Calendar startCalendar;
    private Calendar stopCalendar;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat ampmFormat;
    private ImageView carIconView;
    private View autoRestartContainer;
    private View scheduleContainer;
    private View alwaysOnContainer;
    private RadioButton weeklyScheduleRadio;
    private RadioButton alwaysOnRadio;
    private List<DayHolder> dayHolders;
    /**
     * Day value to checked flag, first read from ScheduleUtils and read again after each load.
     * onDayChecked flips entries, and the status texts read it.
     */
    private Map<Integer, Boolean> dayStates;
    /**
     * Current mode string, one of "always_on", "schedule" or "restart", set by setTrackingMode.
     * sendSchedule and the picker listeners branch on it.
     */
    private String trackingState;
    /**
     * Server schedule, null until loadSchedule succeeds and replaced by every update reply that
     * carries one.
     */
    private TrackingScheduler trackingSchedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tracking_settings);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            driverId = intent.getLongExtra(DRIVER_ID_EXTRA, 0);
        }
        // A saved id overrides the intent extra. An id of 0, missing from both, makes
        // loadSchedule show a toast and finish.
        if(savedInstanceState != null) {
            driverId = savedInstanceState.getLong(DRIVER_ID_EXTRA);
        }
        progressView = findViewById(R.id.vwProgress);
        setToolbarTitle(getString(R.string.TrackingSettings_bar_title));
        setUpButtonVisible(true);
        trackingStateText = findViewById(R.id.tvTrackingState);
        carIconView = findViewById(R.id.car_icon);
        resumeDateView = findViewById(R.id.tvResumeDate);
        resumeDateView.setOnClickListener(this);
        resumeDateTimeView = findViewById(R.id.tvResumeDateTime);
        resumeDateTimeView.setOnClickListener(this);
        resumeInfoView = findViewById(R.id.tvResumeInfo);
        startTimeView = findViewById(R.id.tvStartTime);
        startTimeView.setOnClickListener(this);
        stopInfoView = findViewById(R.id.tvStopInfo);
        stopTimeView = findViewById(R.id.tvStopTime);
        stopTimeView.setOnClickListener(this);
        trackingInfoView = findViewById(R.id.tracking_info_text);
        ViewGroup daysParent = findViewById(R.id.flScheduleDaysParent);
        alwaysOnContainer = findViewById(R.id.always_on_container);
        scheduleContainer = findViewById(R.id.schedule_container);
        autoRestartContainer = findViewById(R.id.auto_restart_container);
        weeklyScheduleRadio = findViewById(R.id.weekly_schedule_radio);
        alwaysOnRadio = findViewById(R.id.always_on_radio);

        // Locale.US fixes the month and AM/PM words. "hh" is a 12-hour clock, so 14:05 shows as
        // "02:05" with "PM" from ampmFormat.
        dateFormat = new SimpleDateFormat("MMM. dd, yyyy", Locale.US);
        timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
        ampmFormat = new SimpleDateFormat("a", Locale.US);
        dayHolders = new ArrayList<>();
        dayStates = ScheduleUtils.getDayStates();

        scheduleParent = findViewById(R.id.vwScheduleParent);
        actionButton = findViewById(R.id.btnDisabled);
        actionButton.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // One holder per value in ScheduleUtils.dayValues, each seeded with the saved state for
        // that day.
        for (int dayValue : ScheduleUtils.dayValues) {
            dayHolders.add(new DayHolder(this, inflater, daysParent, dayValue, dayStates.get(dayValue), this));
        }
    }

    private void showProgress(boolean isVisible) {
        progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads whether the car is connected, then updateCarIcon applies the stored mode, which may
     * send an update, and tints the icon. The menu adapter is refreshed last so its entries
     * reflect the new state.
     */
    private void applyTrackingState() {
        boolean connected = DeviceUtils.isCarConnected(this);
        updateCarIcon(connected);

        menuAdapter.notifyDataSetChanged();
    }

    private void updateCarIcon(boolean connected) {
        String trackingMode = ScheduleUtils.getTrackingMode();
        updateCarIconAndMode(connected, trackingMode);
        // updateCarIconAndMode has already tinted the icon; the filter set here replaces it, so a
        // disconnected car ends up gray rather than light gray. mutate() keeps the tint on this
        // drawable from reaching others that share its state.
        carIconView.getDrawable().mutate()
                .setColorFilter(connected ? ContextCompat.getColor(this, R.color.green_car_color) : Color.GRAY,
                        PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onResume() {
        super.onResume();
        selectMenuEntry(MainActivity.MenuEntry.TRACKING_STATE);
        // A new receiver is made on every resume and unregistered in onPause, so at most one is
        // registered at a time.
        trackingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Before the schedule has loaded, its own answer applies the state.
                if (trackingSchedule != null) applyTrackingState();
            }
        };
        registerReceiver(trackingStateReceiver, new IntentFilter("com.obromex.tracking.state"));
        // Runs on every resume, so returning to the screen refetches the schedule and redraws from
        // it.
        loadSchedule();
    }

    /**
     * With a positive driver id, requests that driver's schedule. A failed request or an error
     * message in the reply shows the problem and closes the screen. A zero or negative id closes
     * at once with a toast.
     */
    private void loadSchedule() {
        showProgress(true);
        if(driverId > 0) {
            spiceManager.execute(new TrackingScheduleRequest(driverId),
                    new RequestListener<TrackingScheduleResponse>() {
                        @Override
                        public void onRequestSuccess(TrackingScheduleResponse response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                            showProgress(false);
                            ErrorHandler.handle(spiceException, TrackingSettingsActivity.this, "");
                            finish();
                        }

                        public void handleResponse(TrackingScheduleResponse data) {
                            showProgress(false);
                            // An empty error message counts as success; any other text is shown
                            // and the screen closes.
                            if(TextUtils.isEmpty(data.getStatus().getErrorMessage())) {
                                trackingSchedule = data.getSchedule();
                                ScheduleUtils.saveSchedule(trackingSchedule);
                                // Read again after saveSchedule, and each holder then redraws from
                                // the new map.
                                dayStates = ScheduleUtils.getDayStates();
                                for (DayHolder dh : dayHolders) dh.showState(dayStates);
                                // Calendars must exist before applyTrackingState, because it reaches
                                // setTrackingMode and the banner code, which read them.
                                refreshCalendars();
                                applyTrackingState();
                            } else {
                                Toast.makeText(TrackingSettingsActivity.this, data.getStatus().getErrorMessage(), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.driver_id_not_info), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Builds fresh calendars from ScheduleUtils and puts each in the device's current time zone,
     * so picker fields and set calls work in local hours.
     */
    private void refreshCalendars() {
        resumeCalendar = ScheduleUtils.createResumeCalendar();
        startCalendar = ScheduleUtils.createStartCalendar();
        stopCalendar = ScheduleUtils.createStopCalendar();
        TimeZone timeZone = TimeZone.getDefault();
        resumeCalendar.setTimeZone(timeZone);
        startCalendar.setTimeZone(timeZone);
        stopCalendar.setTimeZone(timeZone);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(trackingStateReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated activity keeps the driver even if its intent lacks the extra.
        outState.putLong(DRIVER_ID_EXTRA, driverId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUpClicked() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Start, stop and resume views open pickers bound to their own calendar. The action button
        // is made visible only by the restart branch of setTrackingMode. It leaves restart for
        // whichever of always-on or schedule is checked.
        switch (v.getId()) {
            case R.id.tvStartTime:
                showTimePicker(startCalendar);
                break;
            case R.id.tvStopTime:
                showTimePicker(stopCalendar);
                break;
            case R.id.tvResumeDate:
                showDatePicker(resumeCalendar);
                break;
            case R.id.tvResumeDateTime:
                showTimePicker(resumeCalendar);
                break;
            case R.id.btnDisabled:
                if(alwaysOnRadio.isChecked()) {
                    setTrackingMode("always_on");
                } else {
                    setTrackingMode("schedule");
                }
                break;
        }
    }

    /**
     * Opens a 12-hour time picker at the calendar's current hour and minute, e.g. 9:30 AM for a
     * 09:30 start. The listener writes the chosen time back into that same Calendar object.
     */
    private void showTimePicker(Calendar calendar) {
        TrackingSettingsActivity.DateTimeSetListener listener = new TrackingSettingsActivity.DateTimeSetListener(calendar);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.setOnDismissListener(listener);
        timePickerDialog.show();
    }

    /**
     * Opens a date picker on the calendar's current date. The minimum date is one second before
     * now, so no earlier day can be picked.
     */
    private void showDatePicker(Calendar calendar) {
        TrackingSettingsActivity.DateTimeSetListener listener = new TrackingSettingsActivity.DateTimeSetListener(calendar);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
        datePickerDialog.setOnDismissListener(listener);
        datePickerDialog.show();
    }

    /**
     * Applies the mode before tinting. A connected car gets the green car color, otherwise light
     * gray.
     */
    private void updateCarIconAndMode(boolean connected, String trackingMode) {
        setTrackingMode(trackingMode);
        carIconView.getDrawable().mutate()
                .setColorFilter(connected ? ContextCompat.getColor(this, R.color.green_car_color) : Color.LTGRAY,
                        PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Redraws the state line and the option controls for the given mode, records it in
     * trackingState, and sends an update only when it differs from the mode of the loaded
     * schedule. The option already in force has its listeners removed, while the other options get
     * listeners that call back into this method.
     */
    private void setTrackingMode(String trackingMode) {
        updateTrackingStateText(trackingMode);
        View.OnClickListener alwaysOnCl = view -> setTrackingMode("always_on");
        View.OnClickListener scheduleOnCl = view -> setTrackingMode("schedule");
        View.OnClickListener autoRestartCl = view -> setTrackingMode("restart");
        // trackingState must be set before sendSchedule runs, because sendSchedule chooses what to
        // send from it.
        this.trackingState = trackingMode;
        // An unknown mode matches no case and leaves the controls as they were, though it is still
        // stored in trackingState.
        switch (trackingMode) {
            case "always_on":
                scheduleParent.setEnabled(true);
                setViewEnabled(scheduleParent, true);
                actionButton.setVisibility(View.GONE);
                setViewEnabled(scheduleContainer, false);
                setViewEnabled(alwaysOnContainer, true);
                alwaysOnContainer.setSelected(true);
                scheduleContainer.setSelected(false);
                alwaysOnRadio.setChecked(true);
                scheduleContainer.setEnabled(true);
                weeklyScheduleRadio.setChecked(false);
                scheduleContainer.setOnClickListener(scheduleOnCl);
                weeklyScheduleRadio.setOnClickListener(scheduleOnCl);
                autoRestartContainer.setOnClickListener(autoRestartCl);
                alwaysOnRadio.setOnClickListener(null);
                alwaysOnContainer.setOnClickListener(null);
                trackingInfoView.setText(R.string.TrackingSettings_autostart_not_setup);
                resumeDateView.setText("");
                resumeDateTimeView.setText("");
                break;
            case "schedule":
                scheduleParent.setEnabled(true);
                setViewEnabled(scheduleParent, true);
                showScheduleBanner();
                actionButton.setVisibility(View.GONE);
                setViewEnabled(scheduleContainer, true);
                setViewEnabled(alwaysOnContainer, false);
                weeklyScheduleRadio.setChecked(true);
                alwaysOnContainer.setEnabled(true);
                alwaysOnRadio.setChecked(false);
                scheduleContainer.setSelected(true);
                alwaysOnContainer.setSelected(false);
                scheduleContainer.setOnClickListener(null);
                weeklyScheduleRadio.setOnClickListener(null);
                alwaysOnContainer.setOnClickListener(alwaysOnCl);
                alwaysOnRadio.setOnClickListener(alwaysOnCl);
                autoRestartContainer.setOnClickListener(autoRestartCl);
                trackingInfoView.setText(R.string.TrackingSettings_autostart_not_setup);
                resumeDateView.setText("");
                resumeDateTimeView.setText("");
                break;
            // Restart dims the whole schedule area and shows the action button. The radios,
            // selection and other listeners keep whatever the previous mode set, and only the
            // auto-restart listener is cleared.
            case "restart":
                showResumeBanner();
                scheduleParent.setEnabled(false);
                actionButton.setVisibility(View.VISIBLE);
                setViewEnabled(scheduleParent, false);
                autoRestartContainer.setOnClickListener(null);
                break;
        }
        // Example: the schedule loaded with mode "schedule" and the user taps always-on, so
        // "always_on" differs and an update is sent; applying "schedule" again sends nothing.
        // trackingSchedule must already be loaded when this runs.
        if(!trackingSchedule.getMode().equals(trackingMode)) sendSchedule();
    }

    /**
     * Copies the fields that matter for the current mode into trackingSchedule and posts it.
     * Unlike loadSchedule, a failure here only reports the error and leaves the screen open.
     */
    private void sendSchedule() {
        showProgress(true);
        switch (trackingState) {
            // Always-on turns the schedule off and blanks its start, resume and stop texts and its
            // days.
            case "always_on":
                trackingSchedule.setScheduleEnabled(false);
                trackingSchedule.setStartTimeText("");
                trackingSchedule.setResumeTimeText("");
                trackingSchedule.setStopTimeText("");
                trackingSchedule.setDays(new ArrayList<>());
                break;
            // Restart sets only the resume time. The other fields stay as last loaded or sent.
            case "restart":
                trackingSchedule.setResumeTime(resumeCalendar.getTime());
                break;
            // The weekly schedule takes its times from the calendars and its days from the
            // holders' checked flags.
            case "schedule":
                trackingSchedule.setScheduleEnabled(true);
                trackingSchedule.setStopTime(stopCalendar.getTime());
                trackingSchedule.setStartTime(startCalendar.getTime());
                trackingSchedule.setDays(getCheckedDays());
                break;
        }

        spiceManager.execute(new UpdateTrackingScheduleRequest(trackingSchedule), new RequestListener<TrackingScheduleResponse>() {
            @Override
            public void onRequestSuccess(TrackingScheduleResponse response) {
                handleResponse(response);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                showProgress(false);
                ErrorHandler.handle(spiceException, TrackingSettingsActivity.this, "");
            }

            public void handleResponse(TrackingScheduleResponse updateScheduleResult) {
                if(TextUtils.isEmpty(updateScheduleResult.getStatus().getErrorMessage())) {
                    // A reply without a schedule keeps the current object and skips the local save
                    // and notification.
                    if(updateScheduleResult.getSchedule() != null) {
                        trackingSchedule = updateScheduleResult.getSchedule();
                        ScheduleUtils.saveSchedule(trackingSchedule);
                        notifyScheduleChanged();
                    }
                } else {
                    Toast.makeText(TrackingSettingsActivity.this, updateScheduleResult.getStatus().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
                // Progress is hidden on both reply branches here and in onRequestFailure.
                showProgress(false);
            }
        });
    }

    /**
     * Picker callback bound to one calendar. It writes the chosen fields into that calendar,
     * redraws the banner for the current mode and sends an update.
     */
    private class DateTimeSetListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener {

        private Calendar calendar;

        DateTimeSetListener(Calendar calendar) {
            this.calendar = calendar;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed, so a picked 7:45 is stored as 07:45:00.
            calendar.set(Calendar.SECOND, 0);
            if(trackingState.equals("restart")) {
                showResumeBanner();
            } else {
                showScheduleBanner();
            }
            sendSchedule();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the year, month and day change; the hour and minute stay as they were.
            calendar.set(year, monthOfYear, dayOfMonth);
            if(trackingState.equals("restart")) {
                showResumeBanner();
            } else {
                showScheduleBanner();
            }
            sendSchedule();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }

    /**
     * Collects the lowercased names of holders whose own checked flag is set, in dayValues order.
     * An empty list means no day is on.
     */
    private ArrayList<String> getCheckedDays() {
        ArrayList<String> daysList = new ArrayList<>();
        for(DayHolder dh : dayHolders) {
            if(dh.isChecked()) daysList.add(dh.getDayName().toLowerCase());
        }
        return daysList;
    }

    /**
     * Recursively enables or disables a view and all its descendants, dimming disabled ones to 60%
     * opacity. Each level sets its own alpha, and alpha compounds down the tree, so a disabled
     * view two levels below the root draws at about 0.6 × 0.6 × 0.6 ≈ 0.22.
     */
    private void setViewEnabled(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
        v.setAlpha(isEnabled ? 1 : 0.6f);

        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                setViewEnabled(group.getChildAt(childIndex), isEnabled);
            }
        }
    }

    /**
     * Builds the label, a space, the mode word and a period, with the mode word colored. All three
     * modes use green. An unknown mode leaves the word empty and its color 0, which is fully
     * transparent.
     */
    private void updateTrackingStateText(String trackingMode) {
        String state = "";
        int color = 0;
        switch (trackingMode) {
            case "schedule":
                state = "SCHEDULED";
                color = ContextCompat.getColor(this, R.color.green);
                break;
            case "always_on":
                state = "ALWAYS ON";
                color = ContextCompat.getColor(this, R.color.green);
                break;
            case "restart":
                state = "RESTART";
                color = ContextCompat.getColor(this, R.color.green);
                break;
        }
        trackingStateText.setText(NumberUtils.buildStyledText(new String[]{getString(R.string.TrackingSettings_tracking_is) + " ", state, "."},
                new float[]{1, 1, 1},
                new Integer[]{ContextCompat.getColor(this, R.color.black), color, ContextCompat.getColor(this, R.color.black)},
                false));
    }

    /**
     * Shows the resume date and time, first pushing a past resume time forward and saving it.
     * Example: at 10:59:40 a past value becomes 11:01:00, because a lenient Calendar rolls minute
     * 61 into the next hour.
     */
    private void showResumeBanner() {
        // A resume time in the past is moved to two minutes from now
        if(resumeCalendar.before(Calendar.getInstance())) {
            resumeCalendar = Calendar.getInstance();
            int mins = resumeCalendar.get(Calendar.MINUTE);
            resumeCalendar.set(Calendar.MINUTE, mins + 2);
            resumeCalendar.set(Calendar.SECOND, 0);
            ScheduleUtils.saveResumeCalendar(resumeCalendar);
        }
        trackingInfoView.setText(R.string.TrackingSettings_autostart_will_on);
        resumeDateView.setText(dateFormat.format(resumeCalendar.getTime()));
        showTimeText(resumeDateTimeView, resumeCalendar);
    }

    /**
     * Shows the start and stop times, each with a status line built from dayStates and
     * startCalendar. The stop line is marked as an error when compareTimes of start against stop
     * returns zero or more. The resume line is never marked.
     */
    private void showScheduleBanner() {
        showTimeText(startTimeView, startCalendar);
        showStatusText(resumeInfoView, R.string.TrackingSettings_will_resume, false);
        showTimeText(stopTimeView, stopCalendar);
        showStatusText(stopInfoView, R.string.TrackingSettings_will_stop, ScheduleUtils.compareTimes(startCalendar, stopCalendar) >= 0);
    }

    /**
     * Formats the time as two styled parts, e.g. "07:45" in black and "AM" in gray at 90% size.
     */
    private void showTimeText(TextView view, Calendar calendar) {
        Date date = calendar.getTime();
        view.setText(NumberUtils.buildStyledText(new String[]{timeFormat.format(date), ampmFormat.format(date)},
                new float[]{1, 0.9f},
                new Integer[]{ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.gray)}, true));
    }

    /**
     * The label comes from the resource in gray, followed by ScheduleUtils' status text in black.
     * startCalendar is passed whichever view is being drawn.
     */
    private void showStatusText(TextView view, int resId, boolean isError) {
        view.setText(NumberUtils.buildStyledText(new String[]{getString(resId), ScheduleUtils.buildStatusText(this, dayStates, startCalendar, isError)},
                new float[]{1, 1},
                new Integer[]{ContextCompat.getColor(this, R.color.gray), ContextCompat.getColor(this, R.color.black)}, true));
    }

    /**
     * Saves each local value after the server accepts an update, then calls applyTrackingSettings
     * and notifyTrackingChanged. The saves come first, so both later calls run after the local
     * values are written.
     */
    private void notifyScheduleChanged() {
        ScheduleUtils.saveTrackingMode(trackingState);
        ScheduleUtils.saveResumeCalendar(resumeCalendar);
        ScheduleUtils.saveDayStates(dayStates);
        ScheduleUtils.saveStartCalendar(startCalendar);
        ScheduleUtils.saveStopCalendar(stopCalendar);
        ScheduleUtils.applyTrackingSettings(this);
        DeviceUtils.notifyTrackingChanged(this);
    }

    @Override
    public void onDayChecked(boolean checked, int dayValue) {
        boolean isChecked = dayStates.get(dayValue);
        isChecked = !isChecked;
        dayStates.put(dayValue, isChecked);
        // Emptiness is judged from the holders' own flags through getCheckedDays, not from
        // dayStates. If no day is left, a toast appears and the map flip is reversed; otherwise
        // the update is sent.
        if(getCheckedDays().size() == 0) {
            Toast.makeText(this, getString(R.string.tracking_settings_empty_schedule_popup), Toast.LENGTH_LONG).show();
            // Undo the toggle so at least one day stays selected
            boolean dayChecked = dayStates.get(dayValue);
            dayChecked = !dayChecked;
            dayStates.put(dayValue, dayChecked);
        } else {
            sendSchedule();
        }
    }
}
