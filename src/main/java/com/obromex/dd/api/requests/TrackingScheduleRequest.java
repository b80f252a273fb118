/*
 * Fetches one driver's tracking schedule with a GET through ServerClient, parsed into
 * TrackingScheduleResponse; a non-2xx answer makes loadDataFromNetwork throw.
 */
package com.obromex.dd.api.requests;

import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.TrackingScheduleResponse;

/**
 * Fetches a driver's tracking schedule.
 */
public class TrackingScheduleRequest extends AppRequest<TrackingScheduleResponse> {
    private final long driverId;

    public TrackingScheduleRequest(long driverId) {
        super(TrackingScheduleResponse.class);
        this.driverId = driverId;
    }

    @Override
    public TrackingScheduleResponse loadDataFromNetwork() throws Exception {
        // For driver 42 the path is "/drivers/42/schedule", appended to the session's "url"
        // preference.
        return ServerClient.call("GET", "/drivers/" + driverId + "/schedule", null, TrackingScheduleResponse.class);
    }
}
