package com.obromex.dd.networking.requests;

import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.TrackingScheduler;
import com.obromex.dd.networking.responses.TrackingScheduleResponse;

/**
 * Sends a driver's changed tracking schedule. The server answers with the schedule it keeps; a
 * refused change comes back as the status' error message.
 */
public class UpdateTrackingScheduleRequest extends AppRequest<TrackingScheduleResponse> {
    private final TrackingScheduler schedule;

    public UpdateTrackingScheduleRequest(TrackingScheduler schedule) {
        super(TrackingScheduleResponse.class);
        this.schedule = schedule;
    }

    @Override
    public TrackingScheduleResponse loadDataFromNetwork() throws Exception {
        return ServerClient.call("PUT", "/drivers/" + schedule.getDriverId() + "/schedule", schedule,
                TrackingScheduleResponse.class);
    }
}
