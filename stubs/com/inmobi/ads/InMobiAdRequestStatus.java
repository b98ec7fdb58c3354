// Stand-in for the InMobi SDK: only the members this project calls, plus the reasons the stand-in fails with.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode {
        SDK_NOT_INITIALIZED,
        NETWORK_UNREACHABLE,
        REQUEST_PENDING,
        EARLY_REFRESH_REQUEST
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(final StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

}
