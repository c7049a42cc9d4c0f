/* Stand-in for the Tapjoy SDK (an ad service, not rebuilt): why a placement request failed. */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
