// Stand-in for the Tapjoy SDK: the error a placement request fails with.
package com.tapjoy;

public class TJError {

    public final int code;

    public final String message;

    public TJError(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }

}
