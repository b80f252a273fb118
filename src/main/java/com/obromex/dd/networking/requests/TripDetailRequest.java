package com.obromex.dd.networking.requests;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TripResponse;

/**
 * Fetches a trip's driving events (its alerts) with the session of the given context. The time
 * zone (the vehicle's) is the one the server writes the event times of the titles in.
 */
public class TripDetailRequest extends AppRequest<TripResponse> {
    private final long vehicleId;
    private final long tripId;
    private final String timeZone;
    private final Context context;

    public TripDetailRequest(long vehicleId, long tripId, String timeZone, Context context) {
        super(TripResponse.class);
        this.vehicleId = vehicleId;
        this.tripId = tripId;
        this.timeZone = timeZone;
        this.context = context.getApplicationContext();
    }

    @Override
    public TripResponse loadDataFromNetwork() throws Exception {
        String path = "/vehicles/" + vehicleId + "/trips/" + tripId + "/alerts";
        if (timeZone != null) {
            path += "?tz=" + Uri.encode(timeZone);
        }
        return ServerClient.call(PreferenceManager.getDefaultSharedPreferences(context), "GET", path, null,
                TripResponse.class);
    }
}
