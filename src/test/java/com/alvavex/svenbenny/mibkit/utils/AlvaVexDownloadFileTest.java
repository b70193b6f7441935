/*
 * Runs AlvaVexDownloadFile as an activity against a MockWebServer on loopback, then follows its
 * result into AlvaVexSharePreviewActivity. The download activity is launched with a bundle holding
 * the target path and URL, and await polls for the started preview intent while idling the main
 * looper. The test then checks the request path with its query, the saved bytes, and that the
 * share menu item sends the PDF type with a content URI.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlvaVexDownloadFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After public void stop() throws Exception { server.shutdown(); }

    private void download(File target, String path) throws Exception {
        // createBundle carries the target file path and the server's full URL for the given path.
        Intent intent = new Intent(app, AlvaVexDownloadFile.class)
                .putExtras(AlvaVexDownloadFile.createBundle(target.getPath(), server.url(path).toString()));
        Robolectric.buildActivity(AlvaVexDownloadFile.class, intent).setup();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void downloadsPdfAndOpensSharePreview() throws Exception {
        // One queued response answers the single request, whatever its path.
        server.enqueue(new MockResponse().setBody(new Buffer().writeUtf8("%PDF-1.4 test")));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        File target = new File(app.getFilesDir(), "docs/guide.pdf");

        // The query string must reach the server unchanged, as the path assertion below checks.
        download(target, "/files/guide.pdf?token=1");
        // peek leaves the intent in place so getNextStartedActivity can take it below.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("/files/guide.pdf?token=1", server.takeRequest().getPath());
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(target.toPath())));
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(AlvaVexSharePreviewActivity.class.getName(), preview.getComponent().getClassName());

        AlvaVexSharePreviewActivity shown = Robolectric.buildActivity(AlvaVexSharePreviewActivity.class, preview).setup().get();
        shadowOf(shown).clickMenuItem(android.R.id.button1);
        // The started intent wraps the share intent in EXTRA_INTENT, and the test unwraps it to
        // check the type and stream.
        Intent share = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI rather than a file path.
        assertEquals("content", stream.getScheme());
    }
}
