package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The limits set for a unit; the trip map draws its destinations.
 */
public class LimitsArray {
    private List<DestinationItem> destinations = new ArrayList<>();

    public List<DestinationItem> getDestinations() {
        return destinations != null ? destinations : new ArrayList<>();
    }
}
