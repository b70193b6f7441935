/*
 * Inserts, reads back and deletes rows in the three event tables through the DaoAccess of the
 * EventsDatabase singleton. Reads use blockingGet on the DAO's reactive results, and deletes are
 * keyed by the occurrence-time string and return the number of rows removed.
 */
package com.alvavex.svenbenny.mibkit.db;

import static org.junit.Assert.*;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventsDatabaseTest {
    @Test
    public void insertFetchAndDeleteEvents() throws Exception {
        // Room refuses the main thread
        Executors.newSingleThreadExecutor().submit(this::run).get();
    }

    /**
     * Returning Void makes the method reference a Callable, so submit gives back a Future whose
     * get carries failures back to the test.
     */
    private Void run() {
        DaoAccess dao = EventsDatabase.getInstance(RuntimeEnvironment.getApplication()).daoAccess();

        AppEvents app = new AppEvents();
        app.setUrl("push");
        app.setOccured_at("2026-01-01 10:00");
        // The same object is inserted twice with a new time, and the test expects consecutive row
        // ids: first, then first + 1.
        long first = dao.insertAppEvent(app);
        app.setOccured_at("2026-01-01 11:00");
        assertEquals(first + 1, (long) dao.insertAppEvent(app));
        IssueEvents issue = new IssueEvents();
        issue.setPrice("1.99");
        issue.setOccured_at("t1");
        dao.insertIssueEvent(issue);
        VerticalEvents vertical = new VerticalEvents();
        vertical.setVertical_id("v1");
        vertical.setPercentage_read("50");
        vertical.setOccured_at("t2");
        dao.insertVerticalEvents(vertical);

        List<AppEvents> apps = dao.fetchAllAppEvents().blockingGet();
        assertEquals(2, apps.size());
        // The earlier row comes back first, so the fetch is expected in insertion order.
        assertEquals("2026-01-01 10:00", apps.get(0).getOccured_at());
        assertEquals("1.99", dao.fetchAllIssueEvents().blockingGet().get(0).getPrice());
        assertEquals("50", dao.fetchAllVerticalEvents().blockingGet().get(0).getPercentage_read());

        assertEquals(1, dao.deleteDataFromAppEvents("2026-01-01 10:00"));
        assertEquals(1, dao.deleteDataFromIssueEvents("t1"));
        // The only vertical event has time "t2", so deleting by "t1" matches nothing and returns
        // 0.
        assertEquals(0, dao.deleteDataFromVerticalEvents("t1"));
        assertEquals("2026-01-01 11:00", dao.fetchAllAppEvents().blockingGet().get(0).getOccured_at());
        assertTrue(dao.fetchAllIssueEvents().blockingGet().isEmpty());
        assertEquals(1, dao.fetchAllVerticalEvents().blockingGet().size());
        return null;
    }
}
