package com.obromex.dd.database.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.requests.AppRequest;
import com.obromex.dd.networking.responses.FeedbackResponse;

/**
 * Reads the stored driving-feedback definitions; the list is empty when none are stored.
 */
public class DrivingFeedbackRequest extends AppRequest<FeedbackResponse> {

    public DrivingFeedbackRequest() {
        super(FeedbackResponse.class);
    }

    @Override
    public FeedbackResponse loadDataFromNetwork() {
        return new FeedbackResponse(UBIApplication.getDataStore().getFeedbackItems());
    }
}
