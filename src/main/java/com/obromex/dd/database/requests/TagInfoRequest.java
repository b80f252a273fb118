package com.obromex.dd.database.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TagInfo;
import com.obromex.dd.networking.requests.AppRequest;

/**
 * Reads a stored tag; the result is null for an untagged trip's id (0) or an unknown one.
 */
public class TagInfoRequest extends AppRequest<TagInfo> {
    private final int tagId;

    public TagInfoRequest(int tagId) {
        super(TagInfo.class);
        this.tagId = tagId;
    }

    @Override
    public TagInfo loadDataFromNetwork() {
        return UBIApplication.getDataStore().getTag(tagId);
    }
}
