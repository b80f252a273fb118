package com.obromex.dd.networking.requests;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Base of the app's requests. They are not retried: a server answer or a store read does not
 * change by asking again, and callers fall back (to the store) as soon as a request fails.
 */
public abstract class AppRequest<T> extends SpiceRequest<T> {

    protected AppRequest(Class<T> type) {
        super(type);
        setRetryPolicy(null);
    }
}
