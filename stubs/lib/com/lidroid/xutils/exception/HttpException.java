// Stand-in for xUtils 2's HttpException (xUtils is not served by any registry): the failure handed to
// RequestCallBack.onFailure: the HTTP status and message, or the I/O error.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
