package com.obromex.dd.networking.model;

import java.io.Serializable;

/**
 * A factory recall of a car. Serializable, so a screen can pass it on in an Intent extra.
 */
public class Recall implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String description;
    /** "current" or "history". */
    private String status;

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }
}
