/*
 * Round-trips a folder through MIBCompressor and MIBDecompressor, which report their progress as
 * CompressEvent and DecompressEvent posts on the default EventBus. awaitDone pumps the main looper
 * and polls until the newest collected event is marked done, so assertions only run once a job has
 * finished. The first test expects the archive to unpack into an issue folder beside it. The
 * second expects an archive built from a folder without issue.xml to be refused, leaving no output
 * and keeping the archive.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MIBCompressorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write lists let awaitDone read sizes and elements while another thread may be
     * appending to them.
     */
    private final List<CompressEvent> compressEvents = new CopyOnWriteArrayList<>();
    private final List<DecompressEvent> decompressEvents = new CopyOnWriteArrayList<>();

    public void onEvent(CompressEvent e) { compressEvents.add(e); }
    public void onEvent(DecompressEvent e) { decompressEvents.add(e); }

    @Before public void register() { EventBus.getDefault().register(this); }
    @After public void unregister() { EventBus.getDefault().unregister(this); }

    /**
     * Makes up to 500 attempts 20 ms apart, about 10 seconds in all. Each attempt idles the main
     * looper so events posted there get delivered. It returns as soon as the newest event of
     * either type has isDone set, and fails the test otherwise.
     */
    private static void awaitDone(List<?> events) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty list gives null, which matches neither instanceof check, so the loop keeps
            // waiting.
            Object last = events.isEmpty() ? null : events.get(events.size() - 1);
            if (last instanceof CompressEvent && ((CompressEvent) last).isDone) return;
            if (last instanceof DecompressEvent && ((DecompressEvent) last).isDone) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Creates missing parent folders first, so a nested path such as verticals/v1/vertical.xml can
     * be written in one call.
     */
    private File file(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void compressThenDecompressFolder() throws Exception {
        File source = tmp.newFolder("issue");
        file(source, "issue.xml", "<issue/>");
        file(source, "verticals/v1/vertical.xml", "<vertical id='v1'/>");
        File mib = new File(tmp.getRoot(), "issue-7.mib");

        new MIBCompressor(RuntimeEnvironment.getApplication()).compressFolderToMIB(source.getPath(), mib.getPath());
        awaitDone(compressEvents);
        CompressEvent done = compressEvents.get(compressEvents.size() - 1);
        assertTrue(compressEvents.get(0).isStarted);
        // The count 2 matches the two files, so the verticals and v1 folders are expected not to
        // count as entries.
        assertEquals(2, compressEvents.get(0).mNumOfEntries);
        assertTrue(done.result);
        // The final processed byte count is expected to equal the size of the archive on disk.
        assertEquals(mib.length(), done.mProcessedBytes);

        MIBDecompressor decompressor = new MIBDecompressor(RuntimeEnvironment.getApplication());
        // With a null destination, the call is expected to return true at once. The outcome
        // arrives later in the last DecompressEvent, with the output path set to the issue folder
        // beside the archive.
        assertTrue(decompressor.extractMibToFolder(mib.getPath(), null, false, true));
        awaitDone(decompressEvents);
        File out = new File(tmp.getRoot(), "issue");
        DecompressEvent end = decompressEvents.get(decompressEvents.size() - 1);
        assertTrue(end.result);
        assertEquals(out.getPath(), end.mDecompressPath);
        assertEquals("mib", end.mSourceType);
        assertEquals("<vertical id='v1'/>", new String(Files.readAllBytes(new File(out, "verticals/v1/vertical.xml").toPath()), StandardCharsets.UTF_8));
        assertTrue(mib.exists());
    }

    @Test
    public void archiveWithoutItsMarkerFileIsRejected() throws Exception {
        File source = tmp.newFolder("site");
        file(source, "page.html", "<p/>");
        File zip = new File(tmp.getRoot(), "site.zip");
        // The archive is named .zip but is built by the same compressor as a .mib.
        new MIBCompressor(RuntimeEnvironment.getApplication()).compressFolderToMIB(source.getPath(), zip.getPath());
        awaitDone(compressEvents);

        File dest = new File(tmp.getRoot(), "out");
        new MIBDecompressor(RuntimeEnvironment.getApplication()).extractMibToFolder(zip.getPath(), dest.getPath());
        awaitDone(decompressEvents);
        // Rejection is expected to report a false result, create no destination folder and leave
        // the source archive in place.
        assertFalse(decompressEvents.get(decompressEvents.size() - 1).result);
        assertFalse(dest.exists());
        assertTrue(zip.exists());
    }
}
