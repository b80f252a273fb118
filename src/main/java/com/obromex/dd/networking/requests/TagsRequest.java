package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TagsResponse;

/**
 * Fetches the account's tags (names and colours for the trip log) and stores them.
 */
public class TagsRequest extends AppRequest<TagsResponse> {

    public TagsRequest() {
        super(TagsResponse.class);
    }

    @Override
    public TagsResponse loadDataFromNetwork() throws Exception {
        TagsResponse response = ServerClient.call("GET", "/tags", null, TagsResponse.class);
        if (response.getError().getMessage().isEmpty()) {
            UBIApplication.getDataStore().saveTags(response.getTags());
        }
        return response;
    }
}
