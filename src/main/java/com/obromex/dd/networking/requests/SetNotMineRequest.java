package com.obromex.dd.networking.requests;

import com.google.gson.JsonObject;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.Trip;
import com.obromex.ubi.data.AppDataStore;

import java.nio.charset.StandardCharsets;

/**
 * Marks a trip as driven by someone else (or as the driver's own again), on the server and in the
 * stored trip. The result is the server's answer text.
 */
public class SetNotMineRequest extends AppRequest<String> {
    private final boolean notMine;
    private final long tripId;
    private final long vehicleId;

    public SetNotMineRequest(boolean notMine, long tripId, long vehicleId) {
        super(String.class);
        this.notMine = notMine;
        this.tripId = tripId;
        this.vehicleId = vehicleId;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("notMine", notMine);
        String answer = ServerClient.send("PUT",
                "/vehicles/" + vehicleId + "/trips/" + tripId + "/not_mine",
                body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        AppDataStore store = UBIApplication.getDataStore();
        Trip trip = store.getTrip(tripId);
        if (trip != null) {
            trip.setNotMine(notMine);
            store.saveTrip(trip);
        }
        return answer;
    }
}
