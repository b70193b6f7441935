/*
 * Exercises HtmlBlock in three ways: a local page that receives script notifications and reports
 * gestures, a remote page whose URL depends on a saved session or a stored search, and a remote
 * PDF downloaded from a MockWebServer into the issue's asset folder. The test instance registers
 * itself on the default EventBus around each test and counts tap and long-press events in its
 * onEvent methods. idle advances the main looper's clock so that posted and delayed work runs.
 */
package com.alvavex.svenbenny.mibkit.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;

import de.greenrobot.event.EventBus;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlBlockTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The counters are bumped by EventBus delivery. JUnit creates a new instance for each test, so
     * every test starts from zero.
     */
    private int taps, longPresses;

    /**
     * This EventBus finds subscriber methods by the name onEvent and dispatches on the parameter
     * type.
     */
    public void onEvent(SingleTapEvent e) { taps++; }
    public void onEvent(LongPressEvent e) { longPresses++; }

    /**
     * Unregistering after each test keeps the default bus from delivering events to instances left
     * over from earlier tests.
     */
    @Before public void register() { EventBus.getDefault().register(this); }
    @After public void unregister() { EventBus.getDefault().unregister(this); }

    private static HtmlBlock block(String uri) {
        HtmlBlock block = new HtmlBlock();
        block.setUri(Uri.parse(uri));
        return block;
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void webPageLoadsTalksToScriptAndReportsGestures() {
        HtmlBlock page = block("file:///issue/page.html");
        page.setScalePageToFit(true);
        ViewGroup wrapper = (ViewGroup) page.getView(activity);
        WebView web = (WebView) wrapper.getChildAt(0);
        assertEquals("file:///issue/page.html", shadowOf(web).getLastLoadedUrl());
        // Each visibility change is sent to the page by loading a script URL, so the last loaded
        // URL shows which notification was sent last.
        page.notifyInView(true);
        assertEquals(HtmlBlock.JS_INSIDE, shadowOf(web).getLastLoadedUrl());
        page.notifyInView(false);
        assertEquals(HtmlBlock.JS_SAFEZONE, shadowOf(web).getLastLoadedUrl());

        ((HtmlBlock.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidPDF")).getAction("singletap");
        idle(1);
        assertEquals(1, taps);
        // A down with no up, followed by advancing the clock past the long-press timeout, makes
        // the view report a long press.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(1, longPresses);
    }

    @Test
    public void signedInPagesCarryTheSessionOrTheLastSearch() {
        // With a saved session and additional parameters allowed, the token is appended to the
        // page URL as a session_token query parameter.
        new LoginPreferences(activity).saveSession("tok", "session_token", "user", 0, 0, 0L, 0);
        HtmlBlock page = block("https://content.example/issue");
        page.setAllowAdditionalParameters(1);
        WebView web = (WebView) page.getView(activity);
        assertEquals("https://content.example/issue?session_token=tok", shadowOf(web).getLastLoadedUrl());

        // commit() writes the preference synchronously, so the next getView sees the stored search
        // URL and loads it in place of the block's own URL.
        activity.getSharedPreferences("search_file", Context.MODE_PRIVATE).edit()
                .putString("searched_data", "https://content.example/search?q=a").commit();
        web = (WebView) page.getView(activity);
        assertEquals("https://content.example/search?q=a", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void remotePdfIsFetchedIntoTheIssueAndTapsArePosted() throws Exception {
        MockWebServer server = new MockWebServer();
        Buffer body = new Buffer();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(body.outputStream());
        }
        // The server answers in queue order, so the first download gets a 404 and the second gets
        // the PDF.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.enqueue(new MockResponse().setBody(body));
        // Port 0 binds any free port on the loopback address, and server.url builds the matching
        // address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            HtmlBlock pdf = block(server.url("/docs/guide.pdf").toString());
            // The downloaded PDF is saved in this folder under the last segment of its URL path,
            // "guide.pdf".
            pdf.setMibAssetsPath(tmp.getRoot().getPath());
            // an error answer is not kept as the PDF, so the next view downloads again
            pdf.getView(activity);
            // takeRequest blocks until the first request arrives. The polling loop then allows up
            // to about 0.5 s for a file to appear, and the assertion expects none.
            server.takeRequest();
            for (int i = 0; i < 25 && !new File(tmp.getRoot(), "guide.pdf").exists(); i++) Thread.sleep(20);
            assertFalse(new File(tmp.getRoot(), "guide.pdf").exists());
            PDFViewPager pager = (PDFViewPager) pdf.getView(activity);
            // Waits up to about 6 s, running the main looper each round, until the download
            // completes and the pager's adapter is set.
            for (int i = 0; i < 300 && pager.getAdapter() == null; i++) {
                Thread.sleep(20);
                idle(1);
            }
            // The served document has one page, so the adapter has one item.
            assertEquals(1, pager.getAdapter().getCount());
            assertTrue(new File(tmp.getRoot(), "guide.pdf").isFile());

            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
            // The tap is counted without running the looper, so the pager's tap is posted during
            // dispatch itself.
            assertEquals(1, taps);
        } finally {
            server.shutdown();
        }
    }
}
