// Stand-in for the Facebook SDK's Response (the sign-in service is not rebuilt); see Session.
package com.facebook;

public class Response {
    private final Exception mError;

    Response(Exception error) {
        mError = error;
    }

    public Exception getError() {
        return mError;
    }
}
