package com.obromex.dd.networking.model;

/**
 * A stretch of a trip's route that could not be matched to a road, as inclusive indexes into
 * Trip.getRoute().
 */
public class RouteNotMatched {
    private int startIndex;
    private int endIndex;

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
