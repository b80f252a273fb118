package com.obromex.dd.networking.model;

/**
 * Trip count and distance for one tag over a trip-log range.
 */
public class CategoriesStateSpec {
    private int tagId;
    private int tripCount;
    /** Kilometres, rounded. */
    private int distance;

    public int getTagId() {
        return tagId;
    }

    public int getTripCount() {
        return tripCount;
    }

    public int getDistance() {
        return distance;
    }
}
