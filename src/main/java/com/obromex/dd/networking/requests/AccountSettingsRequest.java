package com.obromex.dd.networking.requests;

import com.google.gson.JsonObject;
import com.obromex.dd.networking.ServerClient;

/**
 * Fetches the account's settings (branding colours and images, feature flags, support and sharing
 * texts) as one JSON object of preference names and values.
 */
public class AccountSettingsRequest extends AppRequest<JsonObject> {

    public AccountSettingsRequest() {
        super(JsonObject.class);
    }

    @Override
    public JsonObject loadDataFromNetwork() throws Exception {
        return ServerClient.call("GET", "/account/settings", null, JsonObject.class);
    }
}
