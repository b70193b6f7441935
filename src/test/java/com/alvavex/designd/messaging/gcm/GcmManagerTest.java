/*
 * Drives the messaging manager end to end against a local HTTP backend. The manager is registered
 * for activity lifecycle callbacks, so opening the reader activity starts registration, and the id
 * reaches the backend through a bound fulfillment service. Setup must start the backend before
 * writing its URL, because the URL carries the backend's listening port. The tests poll by idling
 * the main looper and sleeping, because the HTTP work runs on other threads.
 */
package com.alvavex.designd.messaging.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.alvavex.designd.reader.activity.MibReaderActivity;
import standin.FulfillmentStandIn;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = GcmManagerTest.PlayServicesPresent.class)
public class GcmManagerTest {

    /** A device with Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Reporting success makes every availability check pass, so the manager takes its Play
         * services path inside the test JVM.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final FulfillmentStandIn backend = new FulfillmentStandIn(0);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private FulfillmentService service;
    private ActivityController<MibReaderActivity> reader;

    @Before
    public void startBackendAndService() throws Exception {
        backend.start();
        setBackendUrl("/");
        service = Robolectric.buildService(FulfillmentService.class).create().get();
        // bindService calls for this component then get this instance's binder, so the app code
        // and the test share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FulfillmentService.class), service.onBind(new Intent()));
        // AsyncTasks then run inline on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.registerActivityLifecycleCallbacks(GcmManager.Companion.getInstance());
    }

    @After
    public void closeReaderAndBackend() {
        // reader stays null when a test fails before opening it.
        if (reader != null) reader.pause().stop().destroy();
        backend.stop();
    }

    private void setBackendUrl(String path) {
        // commit writes synchronously, so the service sees the new URL on its next read; path is
        // added to the base, "/" for the working route.
        app.getSharedPreferences(FulfillmentService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(FulfillmentService.PREF_BACKEND_URL, "http://127.0.0.1:" + backend.getListeningPort() + path).commit();
    }

    private List<String> awaitRegisteredIds() throws InterruptedException {
        // Runs up to 300 rounds of idling plus a 10 ms sleep. On timeout the list comes back
        // empty, and callers then fail at get(0) or at the equality check.
        for (int i = 0; i < 300 && backend.getRegisteredIds().isEmpty(); i++) {
            main.idle();
            Thread.sleep(10);
        }
        return backend.getRegisteredIds();
    }

    @Test
    public void registrationWhileAReaderIsOpenStoresTheIdAndTellsTheFulfillmentBackend() throws Exception {
        reader = Robolectric.buildActivity(MibReaderActivity.class).setup();
        List<String> ids = awaitRegisteredIds();

        String stored = app.getSharedPreferences(GcmManager.GCM_PREF, Context.MODE_PRIVATE)
                .getString(GcmManager.PROPERTY_REG_ID, "");
        assertFalse(stored.isEmpty());
        assertTrue(service.isAppConfigReceived());
        assertEquals(stored, ids.get(0));
    }

    @Test
    public void aStoredIdIsSentAgainAndARefusedSendIsRetriedTenSecondsLater() throws Exception {
        // Seeds a registration id together with the installed versionCode, the pair the test
        // expects to be sent again unchanged.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences(GcmManager.GCM_PREF, Context.MODE_PRIVATE).edit()
                .putString(GcmManager.PROPERTY_REG_ID, "stored-id").putInt("gcm_appVersion", version).commit();
        // Waits for the service's app config before the URL moves, so the config fetch still uses
        // the working route.
        for (int i = 0; i < 300 && !service.isAppConfigReceived(); i++) {
            main.idle();
            Thread.sleep(10);
        }
        setBackendUrl("/moved/"); // the backend answers 404 there

        reader = Robolectric.buildActivity(MibReaderActivity.class).setup();
        // Loops while the next main-looper task is due in under 9000 ms, that is, until the
        // refused send has scheduled its retry about 10 s out; 300 rounds bound the wait.
        for (int i = 0; i < 300 && main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() < 9000; i++) {
            main.idle();
            Thread.sleep(10);
        }
        assertTrue(backend.getRegisteredIds().isEmpty());

        setBackendUrl("/");
        // Moving the clock forward 10 s runs that retry against the restored route, which records
        // the stored id.
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("stored-id"), awaitRegisteredIds());
    }
}
