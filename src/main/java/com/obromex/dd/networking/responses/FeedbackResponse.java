/*
 * Holds the feedback definitions. Unlike CategoriesStateResponse, its getter can return null,
 * which FeedbackRequest checks before saving.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.FeedbackItem;

import java.util.ArrayList;

/**
 * The driving-feedback definitions.
 */
public class FeedbackResponse extends BaseResponse {
    private ArrayList<FeedbackItem> feedbackItems = new ArrayList<>();

    public FeedbackResponse() {
    }

    /**
     * The list is kept as given, null included.
     */
    public FeedbackResponse(ArrayList<FeedbackItem> feedbackItems) {
        this.feedbackItems = feedbackItems;
    }

    public ArrayList<FeedbackItem> getFeedbackItems() {
        return feedbackItems;
    }
}
