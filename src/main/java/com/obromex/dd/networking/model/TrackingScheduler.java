package com.obromex.dd.networking.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A driver's tracking schedule. mode is "always_on", "schedule" or "restart" and follows the
 * last change: enabling or disabling the schedule gives "schedule" or "always_on", setting a
 * resume time gives "restart". Start and stop are "HH:mm" in the phone's zone, the resume time
 * is "yyyy-MM-dd'T'HH:mm:ssZ"; an empty text means unset. days holds lower-case English day names.
 */
public class TrackingScheduler {
    public static final String TIME_FORMAT = "HH:mm";
    public static final String RESUME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private long driverId;
    private String mode = "always_on";
    private boolean scheduleEnabled;
    private String startTime = "";
    private String stopTime = "";
    private String resumeTime = "";
    private List<String> days = new ArrayList<>();

    public long getDriverId() {
        return driverId;
    }

    public String getMode() {
        return mode;
    }

    public void setScheduleEnabled(boolean scheduleEnabled) {
        this.scheduleEnabled = scheduleEnabled;
        mode = scheduleEnabled ? "schedule" : "always_on";
    }

    public String getStartTimeText() {
        return startTime;
    }

    public void setStartTimeText(String startTime) {
        this.startTime = startTime;
    }

    public void setStartTime(Date date) {
        startTime = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
    }

    public String getStopTimeText() {
        return stopTime;
    }

    public void setStopTimeText(String stopTime) {
        this.stopTime = stopTime;
    }

    public void setStopTime(Date date) {
        stopTime = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
    }

    public String getResumeTimeText() {
        return resumeTime;
    }

    public void setResumeTimeText(String resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void setResumeTime(Date date) {
        resumeTime = new SimpleDateFormat(RESUME_FORMAT, Locale.US).format(date);
        mode = "restart";
    }

    public List<String> getDays() {
        return days != null ? days : new ArrayList<>();
    }

    public void setDays(List<String> days) {
        this.days = days;
    }
}
