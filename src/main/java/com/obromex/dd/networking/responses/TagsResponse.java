/*
 * Holds an answer's tag list; getTags returns a new empty list in place of null.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TripTag;

import java.util.ArrayList;
import java.util.List;

public class TagsResponse extends BaseResponse {
    private List<TripTag> tags = new ArrayList<>();

    public List<TripTag> getTags() {
        return tags != null ? tags : new ArrayList<>();
    }
}
