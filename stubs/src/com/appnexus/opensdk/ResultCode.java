// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served: why an ad request failed.
package com.appnexus.opensdk;

public final class ResultCode {
    public static final ResultCode INVALID_REQUEST = new ResultCode("INVALID_REQUEST");
    public static final ResultCode UNABLE_TO_FILL = new ResultCode("UNABLE_TO_FILL");

    private final String message;

    private ResultCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
