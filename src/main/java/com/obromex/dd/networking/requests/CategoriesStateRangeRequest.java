package com.obromex.dd.networking.requests;

import android.net.Uri;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.CategoriesStateResponse;

/**
 * Fetches trip counts and distance per tag between from and to (server format; both empty for all
 * time) and stores them under the trip-log filter key, where CategoriesStateRequest reads them.
 */
public class CategoriesStateRangeRequest extends AppRequest<CategoriesStateResponse> {
    private final String from;
    private final String to;
    private final String filter;

    public CategoriesStateRangeRequest(String from, String to, String filter) {
        super(CategoriesStateResponse.class);
        this.from = from;
        this.to = to;
        this.filter = filter;
    }

    @Override
    public CategoriesStateResponse loadDataFromNetwork() throws Exception {
        CategoriesStateResponse response = ServerClient.call("GET", "/tags/stats?from=" + Uri.encode(from)
                + "&to=" + Uri.encode(to), null, CategoriesStateResponse.class);
        if (response.getError().getMessage().isEmpty()) {
            UBIApplication.getDataStore().saveCategoriesStates(filter, response.getCategoriesStates());
        }
        return response;
    }
}
