package com.obromex.dd.networking.responses;

/**
 * An answer that carries an error object ({"error": {"message": "..."}}); never null.
 */
public class BaseResponse {
    private ResponseError error = new ResponseError();

    public ResponseError getError() {
        return error != null ? error : new ResponseError();
    }
}
