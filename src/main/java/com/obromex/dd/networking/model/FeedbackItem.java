package com.obromex.dd.networking.model;

/**
 * One driving-feedback definition. A trip's feedback lists the keys of the items it earned.
 */
public class FeedbackItem {
    private String key;
    private String title;
    private String text;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
