// Stand-in for the Xandr (AppNexus) Mobile SDK class com.appnexus.opensdk.ResultCode, written from
// the app's calls only: a failure code with its message.
package com.appnexus.opensdk;

public class ResultCode {
    public static final int INVALID_REQUEST = 1;
    public static final int UNABLE_TO_FILL = 2;
    public static final int NETWORK_ERROR = 4;

    private final int code;
    private final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
