// Stand-in for Pinch: reads a remote zip's central directory and single entries with HTTP HEAD and Range requests.
package guru.benson.pinch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

public class Pinch {

    public interface ProgressListener {
        void onProgress(long bytesWritten, long deltaBytes, long totalBytes);
    }

    private final URL mUrl;
    private final String mUserAgent;

    public Pinch(URL url, String userAgent) {
        mUrl = url;
        mUserAgent = userAgent;
    }

    private HttpURLConnection open(String method, long from, long to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) mUrl.openConnection();
        c.setRequestMethod(method);
        if (mUserAgent != null) {
            c.setRequestProperty("User-Agent", mUserAgent);
        }
        if (from >= 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-" + to);
        }
        return c;
    }

    private byte[] range(long from, long to) throws IOException {
        HttpURLConnection c = open("GET", from, to);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Range not served: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            c.disconnect();
        }
    }

    /** The entries of the remote zip, or null when it can't be read. */
    public ArrayList<ExtendedZipEntry> parseCentralDirectory() {
        try {
            HttpURLConnection head = open("HEAD", -1, -1);
            long length = head.getContentLengthLong();
            head.disconnect();
            if (length < 22) {
                return null;
            }
            long tailStart = Math.max(0, length - 22 - 0xFFFF);
            ByteBuffer tail = ByteBuffer.wrap(range(tailStart, length - 1)).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = tail.limit() - 22; i >= 0; i--) {
                if (tail.getInt(i) == 0x06054b50) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            int count = tail.getShort(eocd + 10) & 0xFFFF;
            long size = tail.getInt(eocd + 12) & 0xFFFFFFFFL;
            long offset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
            ByteBuffer cd = ByteBuffer.wrap(range(offset, offset + size - 1)).order(ByteOrder.LITTLE_ENDIAN);
            ArrayList<ExtendedZipEntry> entries = new ArrayList<>(count);
            int p = 0;
            for (int i = 0; i < count && cd.getInt(p) == 0x02014b50; i++) {
                int nameLength = cd.getShort(p + 28) & 0xFFFF;
                int extraLength = cd.getShort(p + 30) & 0xFFFF;
                int commentLength = cd.getShort(p + 32) & 0xFFFF;
                ExtendedZipEntry entry = new ExtendedZipEntry(new String(cd.array(), p + 46, nameLength, StandardCharsets.UTF_8));
                entry.setMethod(cd.getShort(p + 10) & 0xFFFF);
                entry.setCompressedSize(cd.getInt(p + 20) & 0xFFFFFFFFL);
                entry.setSize(cd.getInt(p + 24) & 0xFFFFFFFFL);
                entry.mLocalHeaderOffset = cd.getInt(p + 42) & 0xFFFFFFFFL;
                entries.add(entry);
                p += 46 + nameLength + extraLength + commentLength;
            }
            return entries;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void downloadFile(ExtendedZipEntry entry, String dir) throws IOException, InterruptedException {
        downloadFile(entry, dir, null);
    }

    /** Fetches one entry and writes it, inflated, to dir/entry name. */
    public void downloadFile(ExtendedZipEntry entry, String dir, ProgressListener listener) throws IOException, InterruptedException {
        File target = new File(dir, entry.getName());
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        target.getParentFile().mkdirs();
        long header = entry.mLocalHeaderOffset;
        ByteBuffer local = ByteBuffer.wrap(range(header, header + 29)).order(ByteOrder.LITTLE_ENDIAN);
        long dataStart = header + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
        long compressed = entry.getCompressedSize();
        byte[] data = compressed > 0 ? range(dataStart, dataStart + compressed - 1) : new byte[0];
        Inflater inflater = entry.getMethod() == ZipEntry.DEFLATED ? new Inflater(true) : null;
        if (inflater != null) {
            inflater.setInput(data);
        }
        byte[] buffer = new byte[8192];
        long written = 0;
        int at = 0;
        try (OutputStream out = new FileOutputStream(target)) {
            while (true) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("Download interrupted");
                }
                int n;
                if (inflater != null) {
                    n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.finished() || inflater.needsInput())) {
                        break;
                    }
                } else {
                    n = Math.min(buffer.length, data.length - at);
                    if (n == 0) {
                        break;
                    }
                    System.arraycopy(data, at, buffer, 0, n);
                    at += n;
                }
                out.write(buffer, 0, n);
                written += n;
                if (listener != null) {
                    listener.onProgress(written, n, entry.getSize());
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            if (inflater != null) {
                inflater.end();
            }
        }
    }
}
