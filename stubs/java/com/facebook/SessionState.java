// Stand-in for the Facebook SDK 3.x SessionState (the SDK is served, but it is a client of Facebook's
// sign-in service, which this project replaces by stand-ins).
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
