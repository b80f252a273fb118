package com.obromex.dd.networking.requests;

import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.LimitsResponse;

import java.util.Locale;

/**
 * Fetches the limits set for a unit (speed limit and destinations).
 */
public class LimitsRequest extends AppRequest<LimitsResponse> {

    /** Which limits to fetch, sent lower-case as the "type" parameter. */
    public enum LimitType {
        ALL
    }

    private final long vehicleId;
    private final LimitType type;

    public LimitsRequest(long vehicleId, LimitType type) {
        super(LimitsResponse.class);
        this.vehicleId = vehicleId;
        this.type = type;
    }

    @Override
    public LimitsResponse loadDataFromNetwork() throws Exception {
        return ServerClient.call("GET", "/vehicles/" + vehicleId + "/limits?type=" + type.name().toLowerCase(Locale.US), null,
                LimitsResponse.class);
    }
}
