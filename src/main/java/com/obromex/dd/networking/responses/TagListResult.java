package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TripTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the tag calls: status is "success" or an error text; tags is the account's tag list
 * when the call returns one.
 */
public class TagListResult {
    private String status = "";
    private List<TripTag> tags = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public List<TripTag> getTags() {
        return tags != null ? tags : new ArrayList<>();
    }
}
