// Stand-in for xUtils 2's HttpUtils (xUtils is not served by any registry): a small HTTP client on
// HttpURLConnection. send() calls onStart on the caller's thread, runs the request on a background
// thread, and posts onSuccess (body read as UTF-8) or onFailure (non-2xx or I/O error) to the main
// looper. Characters of the URL above 0x7F and spaces are sent percent-encoded as UTF-8.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    private final int timeoutMs;

    public HttpUtils(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Returns nothing in this stub, unlike xUtils 2, whose send returns an HttpHandler that can
     * cancel the request.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        callBack.onStart();
        // Each request gets a new thread here, unlike xUtils 2, which runs requests on a shared
        // executor.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each request is tried only once here, unlike xUtils 2, which retries failed
                    // requests by default.
                    HttpURLConnection c = open(method, url, params);
                    try {
                        int code = c.getResponseCode();
                        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                        final String text = read(in);
                        if (code >= 200 && code < 300) {
                            main.post(new Runnable() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void run() {
                                    callBack.onSuccess(new ResponseInfo<T>((T) text));
                                }
                            });
                        } else {
                            String msg = text.isEmpty() ? c.getResponseMessage() : text;
                            fail(main, callBack, new HttpException(code + " " + msg), msg);
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    fail(main, callBack, new HttpException(e), msg);
                }
            }
        }, "xutils-http");
        t.setDaemon(true);
        t.start();
    }

    private HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws IOException {
        boolean post = method == HttpRequest.HttpMethod.POST;
        HttpURLConnection c = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method.name());
        if (params != null) {
            for (String[] h : params.getHeaders()) c.addRequestProperty(h[0], h[1]);
        }
        if (post) {
            byte[] body = params != null ? params.toBody() : new byte[0];
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", params != null ? params.getContentType()
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return c;
    }

    private static <T> void fail(Handler main, final RequestCallBack<T> callBack, final HttpException e,
            final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, msg);
            }
        });
    }

    /** Percent-encodes (UTF-8) the characters above 0x7F and spaces; leaves everything else as is. */
    static String encodeUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            if (cp > 0x7F || cp == ' ') {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
