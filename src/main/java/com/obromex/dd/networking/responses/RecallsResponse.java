/*
 * Wraps a server answer's recalls in a nested Recalls holder whose two lists keep open and closed
 * recalls apart. The holder and either list may be null when the answer leaves them unset.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Recall;

import java.util.List;

/**
 * A car's recalls, open ("current") and closed ("history").
 */
public class RecallsResponse extends BaseResponse {
    private Recalls recalls;

    public RecallsResponse() {
    }

    public RecallsResponse(Recalls recalls) {
        this.recalls = recalls;
    }

    public Recalls getRecalls() {
        return recalls;
    }

    public static class Recalls {
        private List<Recall> current;
        private List<Recall> history;

        public List<Recall> getCurrent() {
            return current;
        }

        public List<Recall> getHistory() {
            return history;
        }
    }
}
