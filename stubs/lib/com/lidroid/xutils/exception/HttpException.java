// Stand-in for xUtils 2's HttpException (xUtils is not served by any registry): the failure handed to
// RequestCallBack.onFailure, carrying the HTTP status code (0 when no response came) and a message.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getExceptionCode() {
        return code;
    }
}
