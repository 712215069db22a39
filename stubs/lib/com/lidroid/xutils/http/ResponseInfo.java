// Stand-in for xUtils 2's ResponseInfo (xUtils is not served by any registry): the result of a
// successful request; the app reads only its field result (the response body text).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
