/*
 * Fetches the tag list with one GET and saves the tags only when the status reads "success". Any
 * other status, null included, returns the result unsaved.
 */
package com.obromex.dd.networking.requests;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.responses.TagListResult;

/**
 * Fetches the account's tag list and stores it (read by UBIApplication.findTag and TagInfoRequest).
 */
public class TagListRequest extends AppRequest<TagListResult> {

    public TagListRequest() {
        super(TagListResult.class);
    }

    @Override
    public TagListResult loadDataFromNetwork() throws Exception {
        TagListResult result = ServerClient.call("GET", "/tags", null, TagListResult.class);
        // The constant is compared first, so a null status gives false instead of throwing.
        if ("success".equals(result.getStatus())) {
            UBIApplication.getDataStore().saveTags(result.getTags());
        }
        return result;
    }
}
