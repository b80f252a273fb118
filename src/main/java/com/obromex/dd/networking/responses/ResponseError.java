package com.obromex.dd.networking.responses;

/**
 * The error object of a server answer. An empty message means the call succeeded.
 */
public class ResponseError {
    private String message = "";

    public ResponseError() {
    }

    public ResponseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
