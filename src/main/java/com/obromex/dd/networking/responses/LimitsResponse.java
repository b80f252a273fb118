/*
 * Holds the limits array of a server answer; null unless the answer fills it.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.LimitsArray;

public class LimitsResponse extends BaseResponse {
    private LimitsArray limits;

    public LimitsArray getLimits() {
        return limits;
    }
}
