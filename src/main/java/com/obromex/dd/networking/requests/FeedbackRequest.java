/*
 * Loads the feedback definitions with one GET and, when the answer has a list, saves it to the
 * data store before returning the response.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.FeedbackResponse;

/**
 * Fetches the driving-feedback definitions and stores them for DrivingFeedbackRequest.
 */
public class FeedbackRequest extends AppRequest<FeedbackResponse> {

    public FeedbackRequest() {
        super(FeedbackResponse.class);
    }

    @Override
    public FeedbackResponse loadDataFromNetwork() throws Exception {
        FeedbackResponse response = ServerClient.call("GET", "/feedback", null, FeedbackResponse.class);
        // A null list skips the save, while an empty list is still saved.
        if (response.getFeedbackItems() != null) {
            UBIApplication.getDataStore().saveFeedbackItems(response.getFeedbackItems());
        }
        return response;
    }
}
