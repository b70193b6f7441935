/*
 * Drives MIBDownloadService end to end under Robolectric against an IssueServer on loopback, with
 * SystemDownloads performing the enqueued system downloads. setUp starts a fresh server, registers
 * storage stats and binds a fresh service through its DownloadBinder. Each test then queues
 * downloads and waits with Events.next or until, both of which idle the main looper between 50 ms
 * sleeps. Tests check files under dir and the service's queries. setOnline switches the shadow
 * network and broadcasts the change to pause or resume queued work. Restart tests call start
 * again, relying on state the service keeps in shared preferences, which
 * restoredIssueOfAnotherSizeStops writes directly.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.coolerfall.download.DownloadManager;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = IssueServer.SystemDownloads.class)
public class MIBDownloadServiceTest {
    /**
     * A one-page PDF kept as text; tests encode it with ISO-8859-1, which gives one byte per
     * character.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n"
            + "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>> endobj\nxref\n0 4\n0000000000 65535 f \n0000000009 00000 n \n"
            + "0000000054 00000 n \n0000000105 00000 n \ntrailer <</Size 4/Root 1 0 R>>\nstartxref\n170\n%%EOF\n";
    /**
     * An issue manifest naming two verticals by their link attribute, v1 and v2; the tests expect
     * folders of those names under verticals/.
     */
    static final String XML = "<issue><verticals><vertical link=\"v1\"/><vertical link=\"v2\"/></verticals></issue>";

    final Context context = RuntimeEnvironment.getApplication();
    IssueServer server;
    ServiceController<MIBDownloadService> controller;
    MIBDownloadService service;
    String dir;
    android.net.NetworkInfo network;
    /**
     * One listener per test. Its queue collects outcomes from every download the test starts, and
     * each next call consumes one of them.
     */
    final Events events = new Events();

    /** Records what a caller's listener hears. */
    static class Events extends MIBDownloadService.SimpleIssueDownloadListener {
        final BlockingQueue<String> done = new LinkedBlockingQueue<>();
        final List<Long> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onComplete(String url) {
            done.add("complete " + url.substring(url.lastIndexOf('/') + 1));
        }

        @Override
        public void onFailed(String url, int error) {
            done.add("failed " + error);
        }

        @Override
        public void onProgress(String url, long progress, long total) {
            // A copy-on-write list lets the test read the list while listener callbacks add to it.
            this.progress.add(progress);
        }

        /** The next outcome, letting the main thread run meanwhile. */
        String next() throws InterruptedException {
            // Gives up after 400 rounds of 50 ms, about 20 seconds. poll then returns null, which
            // fails the caller's assertEquals instead of hanging the test.
            for (int i = 0; i < 400 && done.isEmpty(); i++) {
                // Idling runs whatever is posted to the main looper; Robolectric does not run
                // posted work by itself, so listener calls posted there would stay queued.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return done.poll();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new IssueServer();
        // Gives the external storage directory 1000 total, free and available blocks, so StatFs
        // queries on it report space rather than zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Each test uses issues/1 under the files folder, and related issues append a suffix, for
        // example issues/1grid.
        dir = new File(context.getFilesDir(), "issues/1").getPath();
        service = start();
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    /** Starts the service and binds to it as a client does. */
    MIBDownloadService start() {
        // create runs onCreate, where restarted tests expect saved downloads to be back. onBind
        // then yields the binder, whose getService returns the live instance.
        controller = Robolectric.buildService(MIBDownloadService.class).create();
        return ((DownloadBinder) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Polls the same way as Events.next, but asserts the condition at the end, so a timeout fails
     * with an AssertionError.
     */
    void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline remembers the active NetworkInfo so that going online can put the same
        // object back. Calling setOnline(true) before any setOnline(false) would therefore set the
        // network to null.
        network = online ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
        // The broadcast followed by idle delivers CONNECTIVITY_ACTION to registered receivers
        // before setOnline returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A progressive issue: issue.xml and metadata.zip, then each vertical's own files. */
    String progressiveIssue(String path) throws Exception {
        // The metadata holds issue.xml plus each vertical's vertical.xml and thumbnail. Only
        // page.html lives outside it, in the outer archive after metadata.zip, so tests can tell a
        // metadata download from a vertical download.
        byte[] metadata = IssueServer.zip("issue.xml", XML, "verticals/v1/vertical.xml", "<vertical/>",
                "verticals/v1/thumbnails/t.png", "t", "verticals/v2/vertical.xml", "<vertical/>",
                "verticals/v2/thumbnails/t.png", "t");
        return server.put(path, IssueServer.zip("metadata.zip", metadata, "issue.xml", XML,
                "verticals/v1/page.html", "one", "verticals/v2/page.html", "two"));
    }

    @Test
    public void downloadsWholeMibIssueReportingProgress() throws Exception {
        String url = server.put("/mib", IssueServer.zip("issue.xml", XML, "verticals/v1/thumbnails/t.png", "t",
                "verticals/v1/page.html", "one", "verticals/v2/thumbnails/t.png", "t", "verticals/v2/page.html", "two"));
        // Nothing exists in dir yet, so the check reports false.
        assertFalse(MIBDownloadService.isIssueDownloaded(dir, false, false, false, 0));

        service.downloadIssue(url, "UA", dir, events, "mib", false, false, false, 0, false);
        // The issue counts as downloading as soon as the call returns, before any network work.
        assertTrue(service.isDownloadingIssue(url));
        assertEquals("complete mib", events.next());
        // Completion reaches the listener before the service drops the URL from its active
        // downloads, so the test waits for that second change.
        until(() -> !service.isDownloadingIssue(url));

        assertTrue(MIBDownloadService.isIssueDownloaded(dir, false, false, false, 0));
        assertTrue(MIBDownloadService.isVerticalDownloaded(dir, "v2"));
        // Once finished, progress for the URL reads -1.
        assertEquals(-1, service.getIssueDownloadProgress(url).getProgress());
        assertFalse(events.progress.isEmpty());
        // The first recorded request carries UA, which shows the header reached the server.
        assertEquals("UA", server.server.takeRequest().getHeader("User-agent"));
    }

    @Test
    public void downloadsGridVideoAndPdfIssues() throws Exception {
        // Each pair is an issue type and a file that must exist afterwards: grid keeps grid.json,
        // video saves the body as data, and pdf yields a rendered page named 0.
        String[][] cases = {
                {"grid", "grid.json"}, {"video", "data"}, {"pdf", "0"}};
        server.put("/grid", IssueServer.zip("grid.json", "{}"));
        server.put("/video", "movie".getBytes());
        server.put("/pdf", PDF.getBytes("ISO-8859-1"));
        for (String[] c : cases) {
            // A separate folder per type stops one case's files from satisfying the next case's
            // checks.
            String issueDir = dir + c[0];
            service.downloadIssue(server.server.url("/" + c[0]).toString(), "UA", issueDir, events, c[0], false, false, false, 0, false);
            assertEquals("complete " + c[0], events.next());
            assertTrue(c[0], new File(issueDir, c[1]).exists());
            assertTrue(MIBDownloadService.isIssueDownloaded(issueDir, false, false, false, 0));
        }
    }

    @Test
    public void downloadsProgressiveIssuePreview() throws Exception {
        String url = progressiveIssue("/progressive");
        // The nested metadata.zip that progressiveIssue builds makes this probe return true.
        assertTrue(service.isIssueProgressive(url, "UA"));

        // With these arguments only the first vertical is fetched, so v1's page appears and v2's
        // folder does not.
        service.downloadIssue(url, "UA", dir, events, "mib", true, true, false, 1, true);
        assertEquals("complete progressive", events.next());

        assertEquals("one", new String(java.nio.file.Files.readAllBytes(new File(dir, "verticals/v1/page.html").toPath())));
        assertFalse(new File(dir, "verticals/v2").exists());
        // The issue counts as downloaded only for the options it was fetched with; asking with the
        // default arguments returns false.
        assertTrue(MIBDownloadService.isIssueDownloaded(dir, true, true, false, 1));
        assertFalse(MIBDownloadService.isIssueDownloaded(dir, false, false, false, 0));
        // With true, the list holds only the verticals not on disk, here v2.
        assertEquals(List.of("v2"), MIBDownloadService.getVerticalLinks(new File(dir, "issue.xml"), true));
    }

    @Test
    public void cancelsIssueDownload() throws Exception {
        // 8192 bytes on a slow path take about eight seconds, long enough to cancel after the
        // first progress report.
        String url = server.put("/slow", new byte[8192]);
        service.downloadIssue(url, "UA", dir, events, "mib", false, false, false, 0, false);
        until(() -> !events.progress.isEmpty());

        service.cancelIssueDownload(url);
        // Cancelling is reported through the same listener as a failure with ERROR_USER_CANCELED.
        assertEquals("failed " + MIBDownloadService.ERROR_USER_CANCELED, events.next());
        until(() -> !service.isDownloadingIssue(url));
        // The system download must be removed as well, which leaves the shadow with no requests.
        assertEquals(0, shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** Collects the urls whose downloads complete, in order. */
    static class Order extends MIBDownloadService.SimpleDownloadListener {
        final List<String> urls = new CopyOnWriteArrayList<>();

        @Override
        public void onComplete(String url) {
            urls.add(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    @Test
    public void runsDownloadsInPriorityOrder() throws Exception {
        String a = progressiveIssue("/a"), b = progressiveIssue("/b");
        Order order = new Order();
        // While offline nothing runs, so every request below is queued before any of them can
        // finish.
        setOnline(false);
        // the first one is already handed to the paused worker
        for (String name : new String[] {"first", "d", "e"}) {
            // The fifth argument is name.length(): first gets 5, and d and e each get 1.
            service.downloadMetadata(progressiveIssue("/" + name), "UA", dir + name, order, name.length(), false, false, false, 0);
        }
        // These issue downloads have a null listener; only a's metadata stage gets the Order
        // listener, added below.
        service.downloadIssue(a, "UA", dir + "a", null, "mib", false, false, false, 0, true);
        // Waits for a's metadata stage to exist so that addMetadataDownloadListener has a download
        // to attach to.
        until(() -> service.isDownloadingMetadata(a));
        service.addMetadataDownloadListener(a, order);
        service.downloadIssue(b, "UA", dir + "b", null, "mib", false, false, false, 0, true);

        // progressiveIssue is called again only to get e's URL; put replaces the body under the
        // same path and returns the same URL.
        service.setIssuePriority(progressiveIssue("/e"), 7);
        service.setIssuePriority(b, 3);
        setOnline(true);
        until(() -> !service.isDownloadingIssue(a) && !service.isDownloadingIssue(b));
        // Expected order: first, which the worker already held, then a, then e, raised to 7, ahead
        // of d, which kept 1. b's metadata reports to no listener, so b does not appear.
        assertEquals(List.of("first", "a", "e", "d"), order.urls);
        // b still finishes in full, although nothing listened to it.
        assertTrue(MIBDownloadService.isIssueDownloaded(dir + "b", false, false, false, 0));
    }

    @Test
    public void pausesOfflineAndResumes() throws Exception {
        String url = progressiveIssue("/offline");
        setOnline(false);
        service.downloadVertical(url, "UA", dir, "v2", events, false, false, false, 0);
        // After half a second offline the vertical is still queued and no outcome has been
        // reported.
        Thread.sleep(500);
        assertTrue(service.isDownloadingVertical(url, "v2"));
        assertTrue(events.done.isEmpty());

        setOnline(true);
        assertEquals("complete offline", events.next());
        assertTrue(MIBDownloadService.isVerticalDownloaded(dir, "v2"));
    }

    @Test
    public void restartRestoresQueue() throws Exception {
        String url = progressiveIssue("/restored");
        // The notifier class is set before the shutdown so the test can check that it survives the
        // restart.
        service.setDownloadNotifier(DownloadNotifier.DownloadNotifierImpl.class);
        setOnline(false);
        service.downloadMetadata(url, "UA", dir, false, false, false, 0);
        service.downloadVertical(url, "UA", dir, "v1", false, false, false, 0);
        // Destroying the service while offline leaves both requests unfinished, and the next start
        // must rebuild them.
        controller.destroy();

        // The network is back before start, so restored work can run at once.
        setOnline(true);
        service = start();
        assertTrue(service.getDownloadNotifier() instanceof DownloadNotifier.DownloadNotifierImpl);
        assertTrue(service.isDownloadingVertical(url, "v1"));
        until(() -> MIBDownloadService.isMetadataDownloaded(dir, false, false, false, 0)
                && MIBDownloadService.isVerticalDownloaded(dir, "v1"));
        // Only v1 was requested, so v2 stays absent after the restore.
        assertFalse(MIBDownloadService.isVerticalDownloaded(dir, "v2"));
    }

    @Test
    public void postsDownloadNotificationsOnChannel() throws Exception {
        String url = progressiveIssue("/noticed");
        assertTrue(service.setDownloadNotifier(DownloadNotifier.DownloadNotifierImpl.class));
        service.downloadMetadata(url, "UA", dir, events, false, false, false, 0);
        assertEquals("complete noticed", events.next());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is found by NOTIFICATION_TAG and the hashCode of a DownloadItem built
        // from the type and URL, so the test builds the same item to look it up.
        int id = new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_METADATA, url).hashCode();
        // The title may still change after completion is reported, so the test polls until it
        // reads Download Complete.
        until(() -> "Download Complete".equals(shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_TAG, id)
                .extras.getString(android.app.Notification.EXTRA_TITLE)));
        // The notification uses a channel whose id equals the tag, and a channel with that id must
        // be registered.
        assertEquals(DownloadNotifier.NOTIFICATION_TAG, shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_TAG, id).getChannelId());
        assertTrue(shadowOf(nm).getNotificationChannels().stream().anyMatch(ch -> DownloadNotifier.NOTIFICATION_TAG.equals(((android.app.NotificationChannel) ch).getId())));
    }

    @Test
    public void kindleDownloadsOverOkHttpAndCancelsOnlyItsOwnIssue() throws Exception {
        // The manufacturer and SDK level are changed so that a newly started service downloads
        // through DownloadManagerOkHttpSingleTon instead of the system DownloadManager.
        ShadowBuild.setManufacturer("Amazon");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // A new service is started because the one from setUp was created under the earlier
            // settings.
            service = start();
            service.setDownloadNotifier(DownloadNotifier.DownloadNotifierImpl.class);
            String fast = server.put("/kindle", IssueServer.zip("grid.json", "{}"));
            service.downloadIssue(fast, "UA", dir, events, "grid", false, false, false, 0, false);
            assertEquals("complete kindle", events.next());
            assertTrue(new File(dir, "grid.json").exists());

            String url = server.put("/slow", new byte[8192]) + "?session_token=t";
            // CancelDownloadSingleton stores the id under the URL without its query, so key is
            // everything before the question mark.
            String key = url.substring(0, url.indexOf('?'));
            service.downloadIssue(url, "UA", dir + "2", events, "mib", false, false, false, 0, false);
            until(() -> CancelDownloadSingleton.getInstance().getDownloadIds().containsKey(key));
            int id = CancelDownloadSingleton.getInstance().getDownloadIds().get(key);
            DownloadManager okHttp = DownloadManagerOkHttpSingleTon.getInstance("UA", context).getService();

            // A cancel event for the fast issue, which has already finished, must leave the slow
            // download running and post no failure notification for it.
            EventBus.getDefault().post(new CancelDownloadMibEvent(1, fast));
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification n = shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_TAG,
                    new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, url).hashCode());
            assertTrue(n == null || !"Download Failed".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE)));
            assertTrue(okHttp.isDownloading(id));

            // Cancelling by the full URL stops the OkHttp download and removes its id under the
            // shortened key.
            service.cancelIssueDownload(url);
            assertFalse(okHttp.isDownloading(id));
            assertFalse(CancelDownloadSingleton.getInstance().getDownloadIds().containsKey(key));
            assertFalse(service.isDownloadingIssue(url));
            controller.destroy();
        } finally {
            // SDK_INT is restored in finally so the static change does not carry over into later
            // tests in the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void retriedPartProgressIsWithdrawnOnce() {
        // Nothing is registered at /none; this test never runs the task and only drives it through
        // a part's listener.
        String url = server.server.url("/none").toString();
        IssueDownloadTask task = new IssueDownloadTask(service, url, "UA", dir, 1, "mib", false, false, false, 0, true);
        IssueDownloadTask.setProgress(task, 0);
        setOnline(false);
        IssueDownloadTask.ListenerWrapper part = task.new ListenerWrapper(new Semaphore(0), "v1");
        // The part reports 300 of 500, fails, then restarts at 100. Its 300 is withdrawn once on
        // failure, so the total reads 100, not 400 or -200.
        part.onProgress(url, 300, 500);
        part.onFailed(url, MIBDownloadService.ERROR_NETWORK);
        part.onProgress(url, 100, 500);
        assertEquals(100, task.getProgress().getProgress());
    }

    @Test
    public void restoredIssueOfAnotherSizeStops() throws Exception {
        String url = progressiveIssue("/resized");
        // The saved progress total of 1 does not match the real archive's size, so after the
        // restart the task stops without extracting issue.xml.
        context.getSharedPreferences(MIBDownloadService.LOG_TAG, 0).edit().putString("issue_download_states",
                new JSONArray().put(new IssueDownloadTask(service, url, "UA", dir, 1, "mib", false, false, false, 0, true)
                        .saveState().put("progress", new JSONObject().put("progress", 0).put("total", 1))).toString()).commit();
        service = start();
        assertTrue(service.isDownloadingIssue(url));
        until(() -> !service.isDownloadingIssue(url));
        assertFalse(new File(dir, "issue.xml").exists());
    }

    @Test
    public void failedPdfOrVideoExtractionIsNotReportedAsDone() throws Exception {
        // A plain file given as the issue folder makes extraction fail even though the download
        // succeeds.
        File notADir = new File(context.getFilesDir(), "file");
        notADir.createNewFile();
        service.downloadIssue(server.put("/broken", PDF.getBytes("ISO-8859-1")), "UA", notADir.getPath(), events, "pdf", false, false, false, 0, false);
        assertEquals("failed " + MIBDownloadService.ERROR_CORRUPTED_DATA, events.next());
        // Created again in case the first attempt removed it; createNewFile does nothing if the
        // file exists.
        notADir.createNewFile();
        service.downloadIssue(server.put("/film", "movie".getBytes()), "UA", notADir.getPath(), events, "video", false, false, false, 0, false);
        assertEquals("failed " + MIBDownloadService.ERROR_CORRUPTED_DATA, events.next());
        // No late completion follows either failure within a second.
        assertNull(events.done.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void systemDownloadRemovedMeanwhileFails() throws Exception {
        String url = server.put("/gone", "x".getBytes());
        // A stored system download id of 99 for this URL names a request the shadow never
        // received, and the test expects the download to fail with code 1.
        context.getSharedPreferences("IssueDownloadTask.downloadIds", 0).edit().putLong(url, 99).commit();
        service.downloadIssue(url, "UA", dir, events, "mib", false, false, false, 0, false);
        assertEquals("failed 1", events.next());
    }

    @Test
    public void previewOfAWholeIssueKeepsItsSharedFilesAndFirstVertical() throws Exception {
        // verticals/ is an explicit folder entry. A preview must keep top-level files such as
        // cover.png, and only v1 among the verticals.
        String url = server.put("/preview", IssueServer.zip("issue.xml", XML, "cover.png", "c", "verticals/", "",
                "verticals/v1/page.html", "one", "verticals/v2/page.html", "two"));
        service.downloadIssue(url, "UA", dir, events, "mib", true, true, false, 1, false);
        assertEquals("complete preview", events.next());
        assertTrue(new File(dir, "cover.png").exists());
        assertTrue(new File(dir, "verticals/v1/page.html").exists());
        assertFalse(new File(dir, "verticals/v2").exists());
    }
}
