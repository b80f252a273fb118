package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TrackingScheduler;

/**
 * A driver's tracking schedule, with a status whose empty errorMessage means success.
 */
public class TrackingScheduleResponse {
    private Status status = new Status();
    private TrackingScheduler schedule;

    public Status getStatus() {
        return status != null ? status : new Status();
    }

    public TrackingScheduler getSchedule() {
        return schedule;
    }

    public static class Status {
        private String errorMessage = "";

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
