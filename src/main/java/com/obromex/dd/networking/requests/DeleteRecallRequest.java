package com.obromex.dd.networking.requests;

import com.obromex.dd.networking.ServerClient;

/**
 * Deletes a recall of a car (Vehicle.getVehicleId(), the car recalls belong to). The result is the
 * server's answer text.
 */
public class DeleteRecallRequest extends AppRequest<String> {
    private final long vehicleId;
    private final long recallId;

    public DeleteRecallRequest(long vehicleId, long recallId) {
        super(String.class);
        this.vehicleId = vehicleId;
        this.recallId = recallId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return ServerClient.send("DELETE",
                "/cars/" + vehicleId + "/recalls/" + recallId, null, null);
    }
}
