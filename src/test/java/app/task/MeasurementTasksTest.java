/*
 * Tests the measurement task classes against a zzgk instance and the objects built from it, using
 * Robolectric's main looper to advance time and ShadowLog to check logged messages. RemoteService
 * records what tasks send to it, so sends are checked by content and order. The tests cover
 * connecting and idle disconnect, failed sends, user and conditional properties, app instance ids,
 * service responses, delayed and prioritized task running, and the byte layout of Sha256Buffer.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import app.measurement.MeasurementServiceHolder;

import com.google.android.gms.internal.measurement.zzcl;
import com.google.android.gms.measurement.internal.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasurementTasksTest {
    /**
     * Rebuilt for each test, since JUnit makes a new instance per test method.
     */
    private final zzgk scion = new zzgk();
    private final zzke client = scion.zzt();
    /**
     * One-slot array so lambdas, which may only capture effectively final locals, can store the
     * answer bundle.
     */
    private final Bundle[] answer = new Bundle[1];

    /** The remote service: records what it is sent; fails once broken. */
    static final class RemoteService implements zzeq {
        final List<Object> sent = new ArrayList<>();
        boolean broken;

        @Override public void zzp(zzq app) throws RemoteException {
            if (broken) throw new RemoteException("gone");
            sent.add(app);
        }

        /**
         * Returns a fixed two-byte answer that the upload test expects back under key "r".
         */
        @Override public byte[] zzu(zzaw event, String appId) throws RemoteException {
            if (broken) throw new RemoteException("gone");
            sent.add(event);
            return new byte[] {1, 2};
        }
    }

    private static boolean logged(String text) {
        // Matches by substring, among entries logged under MeasurementLogger.TAG only.
        return ShadowLog.getLogsForTag(MeasurementLogger.TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void connectsUploadsAndDisconnectsWhenIdle() {
        RemoteService remote = new RemoteService();
        // Handing the remote to this task is what makes client.zzL() true here.
        new ConditionalPropertyTask(new zzkd(client), remote, 1).run();
        assertTrue(client.zzL());
        zzq app = new zzq("app", "G111");
        zzaw event = new zzaw("purchase", new Bundle(), "app", 1L);
        new ConsentSettingsUploadTask(client, app).run();
        new EventBundleUploadTask(client, event, "app", b -> answer[0] = b).run();
        // Both sends arrived, in call order.
        assertEquals(Arrays.asList(app, event), remote.sent);
        assertArrayEquals(new byte[] {1, 2}, answer[0].getByteArray("r"));

        // Advances the looper clock by exactly the idle limit, so a pending disconnect comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(zzke.IDLE_DISCONNECT_MS));
        assertFalse(client.zzL());
        assertTrue(logged("Inactivity, disconnecting from the service"));
    }

    @Test
    public void failedSendsAreLoggedAndTheCallerStillAnswered() {
        // No remote is attached yet, so the send fails, yet the callback still gets a bundle, just
        // without "r".
        new EventBundleUploadTask(client, new zzaw("e", null, "app", 1L), "app", b -> answer[0] = b).run();
        assertNull(answer[0].getByteArray("r"));
        new ConsentSettingsUploadTask(client, new zzq("app", null)).run();
        assertTrue(logged("Failed to send consent settings to service"));

        RemoteService remote = new RemoteService();
        remote.broken = true;
        // Attaches a remote that throws on every call, the second way a send can fail.
        client.zzJ(remote);
        // Reset so the check below can't pass on the earlier answer.
        answer[0] = null;
        new EventBundleUploadTask(client, new zzaw("e", null, "app", 1L), "app", b -> answer[0] = b).run();
        assertNull(answer[0].getByteArray("r"));
        new ConsentSettingsUploadTask(client, new zzq("app", null)).run();
        assertTrue(logged("Failed to send consent settings to the service: android.os.RemoteException: gone"));
    }

    @Test
    public void startsClearsPropertiesListsThemAndResetsTheId() {
        zzip frontend = new zzip(scion);
        // Compare the next test, where zzcl(false) leaves the property uncleared and logs that
        // measurement is disabled.
        new RemoteSettingsTask(scion, new zzhn(new zzcl(true))).run();
        assertTrue(scion.started && scion.zzJ());

        client.zzE(new zzac("app", "", new zzlo("level", 1L, 5L, "app"), 1L, true, null, null, 0L, null, 0L, null));
        Bundle clear = new Bundle();
        clear.putString("name", "level");
        clear.putString("app_id", "app");
        clear.putString("expired_event_name", "level_cleared");
        // Clears by name and app id; the property stored above matches both.
        new ConditionalPropertyTask(frontend, clear, 0).run();
        assertTrue(client.conditionalProperties.isEmpty());

        scion.userProperties.put("level", new zzlo("level", 1L, 5L, "app"));
        scion.userProperties.put("_fot", new zzlo("_fot", 1L, 9L, "auto"));
        AtomicReference<List<zzlo>> all = new AtomicReference<>();
        // With false only "level" comes back and with true both, so the flag decides whether the
        // "_fot" entry is listed.
        new UserPropertyUpdater(frontend, all, false).run();
        assertEquals("level", all.get().get(0).zza);
        assertEquals(1, all.get().size());
        new UserPropertyUpdater(frontend, all, true).run();
        assertEquals(2, all.get().size());

        AtomicReference<String> id = new AtomicReference<>();
        client.zzu(id);
        // The id reported before the reset must differ from the new one, and all user properties
        // are gone.
        new AppInstanceIdResetTask(frontend, 5L).run();
        assertTrue(scion.userProperties.isEmpty());
        assertNotNull(scion.appInstanceId);
        assertNotEquals(id.get(), scion.appInstanceId);
    }

    @Test
    public void conditionalPropertyKeptWhileMeasurementDisabled() {
        zzip frontend = new zzip(scion);
        new RemoteSettingsTask(scion, new zzhn(new zzcl(false))).run();
        client.zzE(new zzac("app", "", new zzlo("level", 1L, 5L, "app"), 1L, true, null, null, 0L, null, 0L, null));
        Bundle clear = new Bundle();
        clear.putString("name", "level");
        new ConditionalPropertyTask(frontend, clear, 0).run();
        assertEquals(1, client.conditionalProperties.size());
        assertTrue(logged("Conditional property not cleared since app measurement is disabled"));
        // An empty bundle throws rather than being skipped.
        assertThrows(IllegalArgumentException.class, () -> new ConditionalPropertyTask(frontend, new Bundle(), 0).run());
    }

    @Test
    public void serviceLogsErrorEventsAnswersIdsAndTakesResponses() throws Exception {
        zzll service = new zzll(scion);
        Bundle params = new Bundle();
        params.putString("_ev", "bad");
        new TaskRunnable(new MeasurementServiceHolder(service), "app", params).run();
        zzaw error = service.events.get(0);
        // The "_ev" parameter yields an error event named "_err" with origin "auto" that keeps the
        // offending value.
        assertEquals(Arrays.asList("_err", "auto", "bad"), Arrays.asList(error.zza, error.zzc, error.zzb.getString("_ev")));

        // A 500 leaves the queued event in place; a 204 with an empty body removes it.
        new Sha256Buffer(service).onResponse("app", 500, null, null, null);
        assertEquals(1, service.events.size());
        new Sha256Buffer(service).onResponse("app", 204, null, new byte[0], null);
        assertTrue(service.events.isEmpty());

        zzq app = new zzq("app", "G111");
        Object id = new AppInstanceIdCallable(service, app).call();
        assertNotNull(id);
        // Repeated calls for the same app give the same id.
        assertEquals(id, new AppInstanceIdCallable(service, app).call());
        assertNull(new AppInstanceIdCallable(service, new zzq("app", "G110")).call());
        // With this consent value stored, the id is withheld and the denial logged.
        service.consent.put("app", "G100");
        assertNull(new AppInstanceIdCallable(service, app).call());
        assertTrue(logged("Analytics storage consent denied. Returning null app instance id"));
    }

    @Test
    public void scheduledTasksRunOnceDueUnlessCancelled() {
        LongQueueWarningTask warning = new LongQueueWarningTask(client, scion);
        warning.schedule(1000);
        // Cancelled before its 1000 ms delay ran out, so two seconds of looper time log nothing.
        warning.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(logged("Tasks have been queued for a long time"));
        warning.schedule(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(logged("Tasks have been queued for a long time"));

        zzd exposure = new zzd();
        new ScheduledEventTask(exposure, "banner", 10L).run();
        // The second call keeps the first begin time, 10, and raises the count to 2.
        new ScheduledEventTask(exposure, "banner", 20L).run();
        assertEquals(Long.valueOf(10L), exposure.beginTimes.get("banner"));
        assertEquals(Integer.valueOf(2), exposure.counts.get("banner"));
    }

    @Test
    public void workerRunsHighPriorityFirstThenInOrderAndLetsGo() throws Exception {
        zzgh scheduler = new zzgh(scion);
        List<String> ran = new ArrayList<>();
        PrioritizedFutureTask a = new PrioritizedFutureTask(scheduler, () -> ran.add("a"), false, "a failed");
        PrioritizedFutureTask b = new PrioritizedFutureTask(scheduler, () -> ran.add("b"), false, "b failed");
        PrioritizedFutureTask c = new PrioritizedFutureTask(scheduler, () -> ran.add("c"), true);
        PrioritizedFutureTask d = new PrioritizedFutureTask(scheduler, () -> { throw new IllegalStateException("boom"); }, false, "d failed");
        // Given in the order d, b, c, a; the expected run order c, a, b shows that c, the task
        // built with true, goes first and the rest follow creation order.
        PriorityBlockingQueue<PrioritizedFutureTask> queue = new PriorityBlockingQueue<>(Arrays.asList(d, b, c, a));
        WorkerThread worker = new WorkerThread(scheduler, "Measurement Worker", queue);
        zzgh.zzm(scheduler, worker);
        worker.start();

        // get waits for d to finish and rethrows its exception wrapped in ExecutionException.
        assertThrows(ExecutionException.class, d::get);
        // Interrupting lets the worker leave; join waits at most ten seconds for it to end.
        worker.interrupt();
        worker.join(10000);
        assertEquals(Arrays.asList("c", "a", "b"), ran);
        assertNull(zzgh.zzb(scheduler));
        assertEquals(2, zzgh.zzj(scheduler).availablePermits());
        assertTrue(logged("d failed: java.lang.IllegalStateException: boom"));

        new UncaughtExceptionLogger(scheduler, "Thread death").uncaughtException(worker, new RuntimeException("x"));
        assertTrue(logged("Thread death: java.lang.RuntimeException: x"));
    }

    @Test
    public void addressWordsAreBigEndianAndTheTailClears() {
        Sha256Buffer address = new Sha256Buffer();
        address.setWord0(1);
        address.setWord2(0x0102030405060708L);
        address.setWord5(5);
        address.setWord6(6);
        address.writeWord7(7);
        Sha256Buffer copy = new Sha256Buffer(address);
        assertEquals(Arrays.asList(5, 6, 7), Arrays.asList(copy.getWord5(), copy.getWord6(), copy.getWord7()));
        // Big-endian: setWord0(1) gives 0, 0, 0, 1 in bytes 0 to 3, bytes 4 to 7 stay zero, and
        // the long given to setWord2 fills bytes 8 to 15 high byte first.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOf((byte[]) copy.bytesOrService, 16));
        copy.clearTail(3);
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(copy.getWord5(), copy.getWord6(), copy.getWord7()));
        // clearTail stores its argument too: byte 19 holds the 3 passed in.
        assertEquals(3, ((byte[]) copy.bytesOrService)[19]);
        // The original keeps its word 7, so the copy does not share its bytes.
        assertEquals(7, address.getWord7());
    }
}
