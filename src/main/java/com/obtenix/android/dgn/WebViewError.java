/*
 * Error codes reported as navigationError in the JSON sent to the web view's error interface.
 */
package com.obtenix.android.dgn;

public enum WebViewError {
    Unknown(0),
    NoInternetConnection(1);

    private final int errorCode;

    private WebViewError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
