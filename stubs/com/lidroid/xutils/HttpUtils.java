/* Stand-in for xUtils 2 (not served by any registry): form POSTs and file downloads over the JDK's
 * HttpURLConnection on background threads, with the callbacks run on the main thread. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int RATE = 200;
    private final Handler main = new Handler(Looper.getMainLooper());

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, new RequestParams(), callBack);
    }

    public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url,
                                   final RequestParams params, RequestCallBack<T> callBack) {
        final HttpHandler<T> handler = new HttpHandler<T>(callBack);
        // Unlike xUtils, send never calls onStart or onLoading and makes a single attempt with no
        // retries, so the callback only ever hears onSuccess or onFailure.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    if (method == HttpRequest.HttpMethod.POST) {
                        StringBuilder form = new StringBuilder();
                        for (String[] pair : params.getBodyParams()) {
                            if (form.length() > 0) {
                                form.append('&');
                            }
                            form.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
                                    .append(URLEncoder.encode(pair[1] == null ? "" : pair[1], "UTF-8"));
                        }
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        fail(handler, new HttpException(code, conn.getResponseMessage()), conn.getResponseMessage());
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(conn.getInputStream(), body, null, 0, 0);
                    @SuppressWarnings("unchecked")
                    T result = (T) body.toString("UTF-8");
                    succeed(handler, new ResponseInfo<T>(result, code));
                } catch (IOException e) {
                    fail(handler, new HttpException(e), e.getMessage());
                }
            }
        });
        return handler;
    }

    /**
     * Downloads url into target. With autoResume a partial file is continued by a Range request;
     * with autoRename the file takes the name the server gives in Content-Disposition.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      final boolean autoRename, RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>(callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (handler.isCancelled()) {
                    return;
                }
                post(handler, HttpHandler.State.STARTED, new Runnable() {
                    public void run() {
                        handler.getRequestCallBack().onStart();
                    }
                });
                try {
                    File file = new File(target);
                    long have = autoResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (have > 0) {
                        conn.setRequestProperty("RANGE", "bytes=" + have + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code == 416) {
                        fail(handler, new HttpException(code, "maybe the file has downloaded completely"),
                                "maybe the file has downloaded completely");
                        return;
                    }
                    if (code >= 300) {
                        fail(handler, new HttpException(code, conn.getResponseMessage()), conn.getResponseMessage());
                        return;
                    }
                    boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                    long start = append ? have : 0;
                    long total = start + conn.getContentLengthLong();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file, append);
                    try {
                        copy(conn.getInputStream(), out, handler, start, total);
                    } finally {
                        out.close();
                    }
                    if (handler.isCancelled()) {
                        return;
                    }
                    String disposition = conn.getHeaderField("Content-Disposition");
                    int at = disposition == null ? -1 : disposition.indexOf("filename=");
                    if (autoRename && at >= 0) {
                        File renamed = new File(file.getParentFile(), disposition.substring(at + 9).replace("\"", "").trim());
                        if (file.renameTo(renamed)) {
                            file = renamed;
                        }
                    }
                    succeed(handler, new ResponseInfo<File>(file, code));
                } catch (IOException e) {
                    fail(handler, new HttpException(e), e.getMessage());
                }
            }
        });
        return handler;
    }

    private void copy(InputStream in, OutputStream out, final HttpHandler<File> handler, long current,
                      final long total) throws IOException {
        byte[] buffer = new byte[8192];
        long last = 0;
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                if (handler != null && handler.isCancelled()) {
                    return;
                }
                out.write(buffer, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                if (handler != null && (now - last >= RATE || current == total)) {
                    last = now;
                    final long done = current;
                    post(handler, HttpHandler.State.LOADING, new Runnable() {
                        public void run() {
                            handler.getRequestCallBack().onLoading(total, done, false);
                        }
                    });
                }
            }
        } finally {
            in.close();
        }
    }

    private <T> void succeed(final HttpHandler<T> handler, final ResponseInfo<T> info) {
        post(handler, HttpHandler.State.SUCCESS, new Runnable() {
            public void run() {
                handler.getRequestCallBack().onSuccess(info);
            }
        });
    }

    private <T> void fail(final HttpHandler<T> handler, final HttpException error, final String msg) {
        post(handler, HttpHandler.State.FAILURE, new Runnable() {
            public void run() {
                handler.getRequestCallBack().onFailure(error, msg);
            }
        });
    }

    /** Runs a callback on the main thread, unless the handler was cancelled before it got there. */
    private <T> void post(final HttpHandler<T> handler, final HttpHandler.State state, final Runnable callBack) {
        main.post(new Runnable() {
            public void run() {
                if (handler.isCancelled()) {
                    return;
                }
                handler.setState(state);
                if (handler.getRequestCallBack() != null) {
                    callBack.run();
                }
            }
        });
    }
}
