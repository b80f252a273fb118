package com.obromex.dd.networking.requests;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.DiagnosticsResponse;

/**
 * Fetches a unit's latest diagnostics with the session of the given context and stores them
 * (kind "diagnostics", by unit id) for the vehicle health screens.
 */
public class DiagnosticsRequest extends AppRequest<DiagnosticsResponse> {
    private final Context context;
    private final long vehicleId;

    public DiagnosticsRequest(Context context, long vehicleId) {
        super(DiagnosticsResponse.class);
        this.context = context.getApplicationContext();
        this.vehicleId = vehicleId;
    }

    @Override
    public DiagnosticsResponse loadDataFromNetwork() throws Exception {
        DiagnosticsResponse response = ServerClient.call(PreferenceManager.getDefaultSharedPreferences(context),
                "GET", "/vehicles/" + vehicleId + "/diagnostics", null, DiagnosticsResponse.class);
        if (response.getError().getMessage().isEmpty()) {
            UBIApplication.getDataStore().put("diagnostics", vehicleId, response);
        }
        return response;
    }
}
