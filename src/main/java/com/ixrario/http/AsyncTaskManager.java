/*
 * Each call queues a job on a thread pool. The job checks connectivity, sends the request
 * synchronously through send, and parses a 200 body with the handler's parseResult while still on
 * the pool thread. It then posts one callback Runnable to the main looper. send chooses the
 * request shape from which of params and files are non-null, and always disconnects.
 */
package com.ixrario.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixrario.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a background thread: no params and no files is a GET, params alone a form
 * POST, files a multipart POST (each file under its key as field and file name). Exactly one of
 * onSuccess, onFail (status other than 200) or onNetError (no network, IOException) is called per
 * request, on the main thread.
 */
public class AsyncTaskManager implements Request {
    private final Context mContext;
    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent requests never wait
     * behind one another.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread built this
     * manager.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AsyncTaskManager(Context context) {
        mContext = context;
    }

    @Override
    public void request(final String url, final TaskHandler taskHandler) {
        request(url, null, null, taskHandler);
    }

    @Override
    public void request(final String url, final Map<String, String> params, final TaskHandler taskHandler) {
        request(url, params, null, taskHandler);
    }

    /**
     * The type parameter ties the value returned by parseResult to the value onSuccess receives.
     */
    public <T> void request(final String url, final Map<String, String> params,
                            final Map<String, byte[]> files, final TaskHandler<T> taskHandler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                // Checked on the pool thread, before any connection is attempted.
                if (!NetUtil.isNetConnected(mContext)) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            taskHandler.onNetError();
                        }
                    };
                } else {
                    try {
                        final byte[] body = send(url, params, files);
                        if (body == null) {
                            result = new Runnable() {
                                @Override
                                public void run() {
                                    taskHandler.onFail();
                                }
                            };
                        } else {
                            // Parsing happens here, off the main thread; only its result crosses
                            // to the handler.
                            final T t = taskHandler.parseResult(new ByteArrayInputStream(body));
                            result = new Runnable() {
                                @Override
                                public void run() {
                                    taskHandler.onSuccess(t);
                                }
                            };
                        }
                    } catch (IOException e) {
                        result = new Runnable() {
                            @Override
                            public void run() {
                                taskHandler.onNetError();
                            }
                        };
                    }
                }
                // The callback is posted rather than called, which moves it onto the main thread.
                mMainHandler.post(result);
            }
        });
    }

    /**
     * Returns the body of a 200 reply, or null for any other status.
     */
    private static byte[] send(String url, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, so the caller
        // reports it through onNetError.
        URL u = new URL(url);
        try {
            // Characters a URL may not hold (a typed search word) are percent-encoded, as Android's client does.
            u = new URL(new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(),
                    u.getQuery(), null).toASCIIString());
        } catch (URISyntaxException e) {
            // Wrapped so that a URL the URI constructor rejects also ends in onNetError.
            throw new IOException(e);
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            if (files != null) {
                // The boundary is four dashes followed by the current time in milliseconds; it
                // must not appear inside any part's bytes.
                String boundary = "----" + System.currentTimeMillis();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The whole multipart body is built in memory first, so its exact length is known
                // for fixed-length streaming.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        // Text fields come before files. Each part is a delimiter line, a
                        // Content-Disposition header, a blank line, the value and a CRLF.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                + e.getKey() + "\"\r\n\r\n" + value(e.getValue()) + "\r\n").getBytes("UTF-8"));
                    }
                }
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + e.getKey() + "\"; filename=\"" + e.getKey()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    // File bytes are written raw, without any encoding.
                    out.write(e.getValue());
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing delimiter carries two trailing dashes, which mark the end of the
                // body.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                write(conn, out.toByteArray());
            } else if (params != null) {
                // Builds key=value pairs joined by &, with both sides URL-encoded as UTF-8; {q: "a
                // b"} becomes q=a+b.
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value(e.getValue()), "UTF-8"));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                write(conn, sb.toString().getBytes("UTF-8"));
            }
            // Any other status, including other 2xx codes, yields null, which the caller turns
            // into onFail; the error body is not read.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole body is buffered in memory before the handler parses it.
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // Runs on every exit, including the null return and any thrown IOException.
            conn.disconnect();
        }
    }

    // ReleaseActivity may put a null price; it goes out empty.
    private static String value(String v) {
        return v == null ? "" : v;
    }

    /**
     * The order matters: the method and the fixed length must be set before getOutputStream
     * connects.
     */
    private static void write(HttpURLConnection conn, byte[] data) throws IOException {
        conn.setRequestMethod("POST");
        conn.setFixedLengthStreamingMode(data.length);
        OutputStream os = conn.getOutputStream();
        os.write(data);
        os.close();
    }
}
