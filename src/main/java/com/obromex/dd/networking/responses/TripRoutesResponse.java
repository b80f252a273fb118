/*
 * Holds a server answer's boundary items. The list starts empty, but getBoundaries returns the
 * field as it is, null included.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.BoundaryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences of a unit.
 */
public class TripRoutesResponse extends BaseResponse {
    private List<BoundaryItem> boundaries = new ArrayList<>();

    public List<BoundaryItem> getBoundaries() {
        return boundaries;
    }
}
