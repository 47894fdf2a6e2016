/*
 * Wraps HttpURLConnection for GETs, form posts, multipart uploads and file downloads. Every
 * request goes through the same chain: open sets the timeouts and headers, exec or downFile writes
 * any body, checkStatus turns a non-2xx status into HttpStatusException, copy moves the bytes, and
 * a finally block disconnects. asyncStr and syncStr wrap one Callable for the async and blocking
 * entry points, and errorCode maps any exception to the code the caller sees. downCacheFile and
 * runOnMain are package-visible because DcnFileLoader and DcnImageLoader use them.
 */
package dcn.libs.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse.OnDcnAsyncHttpResponseDownFile;
import dcn.libs.HttpConnection.DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr;
import dcn.libs.Utils.DcnBitmapUtils;

/**
 * HTTP client. The Async* calls run on threadPool and call back on the main thread; the others
 * block the calling thread. Error codes: the HTTP status for a non-2xx answer, -1 for an IO failure.
 */
public class DcnHttpConnection {
    /**
     * Used by the overloads that take no charset, both to encode the request text and to decode
     * the response body.
     */
    static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Milliseconds, passed to both the connect and the read timeout in open; HttpDownBitmap takes
     * seconds instead and converts them.
     */
    static final int DEFAULT_TIMEOUT = 30000;
    /**
     * A cached pool starts a thread per concurrent task with no upper bound and reuses idle
     * threads; DcnFileLoader submits its downloads here too.
     */
    static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * downFile posts each call to the main thread; totalSize comes from getContentLengthLong,
     * which is -1 when the server sends no length.
     */
    public interface OnDownLoadListener {
        void onStartDownload(String fileName, long totalSize);

        void onDownloading(long receivedSize);

        void onFinishDownload(long totalReceivedSize);
    }

    public static void AsyncHttpGetStr(final String url, OnDcnAsyncHttpResponseStr callback) {
        // exec gets a null body, so this is a GET; the body is decoded as UTF-8.
        asyncStr(() -> exec(url, DEFAULT_CHARSET, DEFAULT_TIMEOUT, null, null, null), callback);
    }

    public static void AsyncHttpPostStr(String url, Map<String, String> params, OnDcnAsyncHttpResponseStr callback) {
        AsyncHttpPostStr(url, params, DEFAULT_CHARSET, DEFAULT_TIMEOUT, null, callback);
    }

    public static void AsyncHttpPostStr(final String url, final Map<String, String> params, final String charset,
            final int timeout, final Map<String, String> headers, OnDcnAsyncHttpResponseStr callback) {
        // Any exception thrown inside postForm is caught by asyncStr and becomes onError.
        asyncStr(() -> postForm(url, params, charset, timeout, headers), callback);
    }

    public static HttpResponseStr HttpPostForStr(final String url, final Map<String, String> params) {
        // Runs on the calling thread; on Android's main thread, network access throws, and syncStr
        // turns that into errorCode -1.
        return syncStr(() -> postForm(url, params, DEFAULT_CHARSET, DEFAULT_TIMEOUT, null));
    }

    public static void AsyncHttpPostFileForStr(final String url, final String charset, final int timeout,
            final Map<String, String> params, final String fileField, final String contentType, final String filePath,
            final Map<String, String> headers, OnDcnAsyncHttpResponseStr callback) {
        // The async and blocking upload methods take params and headers in different orders; both
        // pass them on in postFile's own order.
        asyncStr(() -> postFile(url, charset, timeout, headers, params, fileField, contentType, filePath), callback);
    }

    public static HttpResponseStr HttpPostFileForStr(final String url, final String charset, final int timeout,
            final Map<String, String> headers, final Map<String, String> params, final String fileField,
            final String contentType, final String filePath) {
        return syncStr(() -> postFile(url, charset, timeout, headers, params, fileField, contentType, filePath));
    }

    public static void AsyncHttpDownFile(String url, String localPath, boolean isOverwrite,
            OnDcnAsyncHttpResponseDownFile callback) {
        // Same as the progress variant, with no listener.
        AsyncHttpDownFileWithProgress(url, localPath, isOverwrite, null, callback);
    }

    /**
     * Downloads url to localPath; with isOverwrite false an existing file is kept as it is.
     */
    public static void AsyncHttpDownFileWithProgress(final String url, final String localPath,
            final boolean isOverwrite, final OnDownLoadListener listener, final OnDcnAsyncHttpResponseDownFile callback) {
        threadPool.execute(() -> {
            try {
                // With isOverwrite false and the file already present, no request is made and
                // onDone(true) still fires.
                if (isOverwrite || !new File(localPath).exists()) {
                    downFile(url, localPath, DEFAULT_TIMEOUT, null, listener);
                }
                runOnMain(() -> callback.onDone(true));
            } catch (final Exception e) {
                // This method only ever reports true to onDone; every failure goes here with the
                // HTTP status or -1.
                runOnMain(() -> callback.onError(errorCode(e), e));
            }
        });
    }

    /**
     * Downloads an image to localPath, scaled within maxWidth x maxHeight and saved as JPEG at
     * quality. timeout is in seconds.
     */
    public static HttpResponseDownFile HttpDownBitmap(String url, String charset, int timeout,
            Map<String, String> headers, String localPath, int maxWidth, int maxHeight, int quality) {
        // errorCode starts at 0 and stays 0 when both steps succeed.
        HttpResponseDownFile result = new HttpResponseDownFile();
        // The raw download goes to a side file, so localPath only ever receives the recompressed
        // JPEG.
        String tmpPath = localPath + ".tmp";
        try {
            // Seconds to milliseconds, e.g. timeout 15 gives 15000 ms.
            downFile(url, tmpPath, timeout * 1000, headers, null);
            // Throws IOException when the download is not a decodable image, which gives errorCode
            // -1.
            DcnBitmapUtils.compressBitmapFile(tmpPath, null, localPath, maxWidth, maxHeight, quality);
        } catch (Exception e) {
            result.errorCode = errorCode(e);
        }
        // Removed on success and on failure alike; if downFile already deleted it, delete simply
        // returns false.
        new File(tmpPath).delete();
        return result;
    }

    /**
     * Builds a new Handler on the main looper for each post; this is how every callback in this
     * package reaches the main thread.
     */
    static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Downloads url to file through a temporary file, so a partly written file is never seen.
     */
    static void downCacheFile(String url, File file) throws IOException {
        // The thread id in the name keeps two threads that fetch the same url from writing one
        // temp file, e.g. cache file abc on thread 12 uses abc.12.tmp.
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        downFile(url, tmp.getPath(), DEFAULT_TIMEOUT, null, null);
        // If the rename fails, the temp file is removed and the IOException goes up; both loaders
        // catch it and report a null result.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp);
        }
    }

    static void downFile(String url, String localPath, int timeout, Map<String, String> headers,
            final OnDownLoadListener listener) throws IOException {
        // open does not connect yet; the request is sent when checkStatus asks for the response
        // code.
        HttpURLConnection conn = open(url, timeout, headers);
        final File file = new File(localPath);
        try {
            // A bad status throws here, and the catch below then deletes whatever is at localPath,
            // even a file that existed before the call.
            checkStatus(conn);
            // Creates missing folders; a bare file name has no parent and needs none.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            final long total = conn.getContentLengthLong();
            if (listener != null) {
                runOnMain(() -> listener.onStartDownload(file.getName(), total));
            }
            final long size;
            // try-with-resources closes the file before onFinishDownload is posted; copy closes
            // the input stream itself.
            try (OutputStream out = new FileOutputStream(file)) {
                size = copy(conn.getInputStream(), out, listener);
            }
            if (listener != null) {
                runOnMain(() -> listener.onFinishDownload(size));
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            // Runs on every path, including a bad status.
            conn.disconnect();
        }
    }

    private static void asyncStr(final Callable<String> call, final OnDcnAsyncHttpResponseStr callback) {
        threadPool.execute(() -> {
            try {
                // Runs on the pool thread; the result is final so the posted lambda can capture
                // it.
                final String str = call.call();
                runOnMain(() -> callback.onDone(str));
            } catch (final Exception e) {
                runOnMain(() -> callback.onError(errorCode(e), e));
            }
        });
    }

    /**
     * On failure str stays null and errorCode holds the HTTP status or -1.
     */
    private static HttpResponseStr syncStr(Callable<String> call) {
        HttpResponseStr result = new HttpResponseStr();
        try {
            result.str = call.call();
        } catch (Exception e) {
            e.printStackTrace();
            result.errorCode = errorCode(e);
        }
        return result;
    }

    private static String postForm(String url, Map<String, String> params, String charset, int timeout,
            Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Pairs follow the map's iteration order and a null value is sent as empty, e.g. {a:"x
            // y", b:null} gives a=x+y&b=.
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), charset));
            }
        }
        // A null or empty map still produces a POST with an empty body, because exec only switches
        // to GET when the body is null.
        return exec(url, charset, timeout, headers, sb.toString().getBytes(charset),
                "application/x-www-form-urlencoded; charset=" + charset);
    }

    /**
     * Multipart post: the form fields as text parts, the file under fileField ("file" if null).
     */
    private static String postFile(String url, String charset, int timeout, Map<String, String> headers,
            Map<String, String> params, String fileField, String contentType, String filePath) throws IOException {
        // The same boundary string separates every part and is named in the Content-Type header.
        String boundary = "----DcnBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Each field part is a delimiter line, its headers, a blank line, then the value
                // followed by CRLF.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=" + charset + "\r\n\r\n"
                        + (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes(charset));
            }
        }
        // The whole file is read into memory first, because exec sends with a fixed length and
        // needs the total size up front.
        File file = new File(filePath);
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + (fileField == null ? "file" : fileField) + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: " + (contentType == null ? "application/octet-stream" : contentType)
                + "\r\n\r\n").getBytes(charset));
        // copy closes the file stream; a missing file throws FileNotFoundException, which becomes
        // code -1.
        copy(new FileInputStream(file), body, null);
        // The closing delimiter carries a trailing "--" to end the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(charset));
        return exec(url, charset, timeout, headers, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }

    /**
     * GET when body is null, else POST of body.
     */
    private static String exec(String url, String charset, int timeout, Map<String, String> headers, byte[] body,
            String bodyType) throws IOException {
        HttpURLConnection conn = open(url, timeout, headers);
        try {
            // Without a body the connection stays on its default method, GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", bodyType);
                // Fixed-length mode streams without buffering the body inside the connection; the
                // declared length must match the bytes written exactly.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // The status is read only after the body is written, because reading it sends the
            // request.
            checkStatus(conn);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(conn.getInputStream(), bos, null);
            // An unknown charset name throws UnsupportedEncodingException, which is an IOException
            // and so becomes -1.
            return bos.toString(charset);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, int timeout, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // One value serves both timeouts; with HttpURLConnection, 0 means wait forever.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // A caller's Content-Type is replaced by the one exec sets later for POST bodies.
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Only 200–299 passes; a 304 or a 404, for example, becomes HttpStatusException carrying
        // that status.
        if (code < 200 || code >= 300) {
            throw new HttpStatusException(code);
        }
    }

    /**
     * Copies in to out and closes in; reports the running total to listener if given.
     */
    private static long copy(InputStream in, OutputStream out, final OnDownLoadListener listener) throws IOException {
        // Returns the number of bytes copied; downFile reports this count to onFinishDownload.
        long total = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                // Posts one main-thread update per buffer read, carrying the running total rather
                // than the chunk size.
                if (listener != null) {
                    final long received = total;
                    runOnMain(() -> listener.onDownloading(received));
                }
            }
        } finally {
            // The input is closed even if a write fails; out stays open because the caller owns
            // it.
            in.close();
        }
        return total;
    }

    private static int errorCode(Exception e) {
        // Every exception other than a status exception, including runtime ones, maps to -1.
        return e instanceof HttpStatusException ? ((HttpStatusException) e).code : -1;
    }

    private static class HttpStatusException extends IOException {
        /**
         * The status exactly as getResponseCode returned it.
         */
        final int code;

        HttpStatusException(int code) {
            super("HTTP status " + code);
            this.code = code;
        }
    }
}
