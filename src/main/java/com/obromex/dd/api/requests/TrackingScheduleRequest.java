package com.obromex.dd.api.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.TrackingScheduleResponse;

/**
 * Fetches a driver's tracking schedule and stores it.
 */
public class TrackingScheduleRequest extends AppRequest<TrackingScheduleResponse> {
    private final long driverId;

    public TrackingScheduleRequest(long driverId) {
        super(TrackingScheduleResponse.class);
        this.driverId = driverId;
    }

    @Override
    public TrackingScheduleResponse loadDataFromNetwork() throws Exception {
        TrackingScheduleResponse response = ServerClient.call("GET", "/drivers/" + driverId + "/schedule", null,
                TrackingScheduleResponse.class);
        if (response.getSchedule() != null) {
            UBIApplication.getDataStore().saveSchedule(driverId, response.getSchedule());
        }
        return response;
    }
}
