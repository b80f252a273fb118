/*
 * Sends a PUT with the tag id as a JSON body to the trip's tag path and returns the answer as a
 * TagListResult. Nothing is written to the local store here.
 */
package com.obromex.dd.networking.requests;

import com.google.gson.JsonObject;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TagListResult;

/**
 * Tags a trip on the server. The status is "success" or the server's reason for refusing.
 */
public class TagTripRequest extends AppRequest<TagListResult> {
    private final long vehicleId;
    private final long tripId;
    private final int tagId;

    public TagTripRequest(long vehicleId, long tripId, int tagId) {
        super(TagListResult.class);
        this.vehicleId = vehicleId;
        this.tripId = tripId;
        this.tagId = tagId;
    }

    @Override
    public TagListResult loadDataFromNetwork() throws Exception {
        JsonObject body = new JsonObject();
        // The body carries one property, for example tagId 7 gives {"tagId":7}.
        body.addProperty("tagId", tagId);
        return ServerClient.call("PUT", "/vehicles/" + vehicleId + "/trips/" + tripId + "/tag", body,
                TagListResult.class);
    }
}
