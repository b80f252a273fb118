package com.obromex.dd.local.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.CategoriesStateResponse;

/**
 * Reads the trip-log counts stored for a filter key; empty when none are stored yet.
 */
public class CategoriesStateRequest extends AppRequest<CategoriesStateResponse> {
    private final String filter;

    public CategoriesStateRequest(String filter) {
        super(CategoriesStateResponse.class);
        this.filter = filter;
    }

    @Override
    public CategoriesStateResponse loadDataFromNetwork() {
        return new CategoriesStateResponse(UBIApplication.getDataStore().getCategoriesStates(filter));
    }
}
