package com.obromex.ubi;

/**
 * A change of the phone's state that the server is told about ("plugged", "airplane_mode_on",
 * ...), stamped with the time it happened (epoch ms).
 */
public class DeviceStateEvent {
    private final String state;
    private final long timestamp;

    public DeviceStateEvent(String state) {
        this.state = state;
        this.timestamp = System.currentTimeMillis();
    }

    public String getState() {
        return state;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
