package com.obromex.dd.networking.responses;

/**
 * The address the server found for a trip point's coordinates.
 */
public class TripPointTagResult {
    private String address = "";

    public String getAddress() {
        return address;
    }
}
