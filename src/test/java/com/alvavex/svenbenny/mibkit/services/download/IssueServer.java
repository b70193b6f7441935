/*
 * Gives the download tests a local HTTP origin and a working system download service under
 * Robolectric. IssueServer is a MockWebServer dispatcher bound to loopback. put stores a body
 * under a path and returns its full URL, and dispatch answers later requests from that shared map.
 * The zip helpers build issue archives in memory. SystemDownloads shadows DownloadManager so that
 * each enqueue actually fetches the URL with OkHttp on a background thread, then writes the file
 * and updates the shadow request's size and status.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.DownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** Serves issue archives on 127.0.0.1 with HEAD and Range; slow paths send 1 KB a second. */
class IssueServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path, the same form dispatch reads from the request URL. The map is
     * concurrent because dispatch runs on the server's threads while tests call put.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    IssueServer() throws IOException {
        server.setDispatcher(this);
        // Port 0 lets the system choose a free port, and server.url in put then carries that port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    String put(String path, byte[] body) {
        files.put(path, body);
        return server.url(path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        byte[] body = files.get(path);
        // An unregistered path gets a 404; SystemDownloads marks such a request STATUS_FAILED
        // because the response is unsuccessful.
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        if ("HEAD".equals(request.getMethod())) {
            // HEAD reports only the size, without sending a body.
            return new MockResponse().setHeader("Content-Length", body.length);
        }
        // String.valueOf turns a missing header into the text "null", which fails the pattern and
        // falls through to a full 200. Only closed ranges such as bytes=0-99 match; an open range
        // such as bytes=100- is served whole.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(request.getHeader("Range")));
        MockResponse response = new MockResponse();
        if (range.matches()) {
            int from = Integer.parseInt(range.group(1));
            // The end is clamped to the last byte. For a 10-byte body, bytes=4-99 gives to = 9, so
            // the response is a 206 with 6 bytes.
            int to = Math.min(Integer.parseInt(range.group(2)), body.length - 1);
            response.setResponseCode(206).setBody(new Buffer().write(body, from, to - from + 1));
        } else {
            response.setBody(new Buffer().write(body));
        }
        // Any path containing slow is throttled to 1024 bytes a second, so an 8192-byte body takes
        // about eight seconds and a test can cancel it mid-transfer.
        if (path.contains("slow")) {
            response.throttleBody(1024, 1, TimeUnit.SECONDS);
        }
        return response;
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content, so the count must be even because entries[i +
            // 1] is read for every name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a binary entry, such as a nested metadata.zip, as the first entry of the archive,
     * ahead of the text pairs.
     */
    static byte[] zip(String name, byte[] inner, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(inner);
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** The system's part of DownloadManager: fetches each enqueued request into its destination. */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // super.enqueue registers the request with the shadow and supplies the id; the fetch
            // below is added on top of that.
            long id = super.enqueue(request);
            ShadowRequest r = Shadow.extract(request);
            r.setStatus(DownloadManager.STATUS_RUNNING);
            // The fetch runs on its own thread so enqueue returns at once, and callers learn the
            // outcome only by polling the request status.
            new Thread(() -> {
                Request.Builder get = new Request.Builder().url(r.getUri().toString());
                // Headers set on the request, such as the user agent, are copied onto the OkHttp
                // call; this is how the server receives the UA value.
                r.getRequestHeaders().forEach(h -> get.header(h.first, h.second));
                try (Response response = new OkHttpClient().newCall(get.build()).execute()) {
                    // contentLength is -1 when the response has no Content-Length.
                    r.setTotalSize(response.body().contentLength());
                    File file = new File(r.getDestination().getPath());
                    file.getParentFile().mkdirs();
                    // The whole body is buffered before writing, so bytes so far goes straight
                    // from 0 to the file length.
                    Files.write(file.toPath(), response.body().bytes());
                    r.setBytesSoFar(file.length());
                    // Status is set last, after size and bytes, so a poller that sees SUCCESSFUL
                    // also sees the complete file.
                    r.setStatus(response.isSuccessful() ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                } catch (IOException e) {
                    // I/O errors, including the server shutting down mid-body, mark the request
                    // failed.
                    r.setStatus(DownloadManager.STATUS_FAILED);
                }
            }).start();
            return id;
        }
    }
}
