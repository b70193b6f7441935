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

import com.alvavex.designd.reader.activity.MibReaderActivity;
import com.alvavex.svenbenny.serviceplus.FulfillmentBackendStandIn;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = GcmManagerTest.PlayServicesPresent.class)
public class GcmManagerTest {

    /** A device with Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void registrationWhileAReaderIsOpenStoresTheIdAndTellsTheFulfillmentBackend() throws Exception {
        FulfillmentBackendStandIn backend = new FulfillmentBackendStandIn(0);
        backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(FulfillmentService.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(FulfillmentService.PREF_BACKEND_URL, "http://127.0.0.1:" + backend.getListeningPort() + "/").commit();
            FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, FulfillmentService.class), service.onBind(new Intent()));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            app.registerActivityLifecycleCallbacks(GcmManager.Companion.getInstance());

            Robolectric.buildActivity(MibReaderActivity.class).setup();
            for (int i = 0; i < 300 && backend.getRegisteredIds().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            String stored = app.getSharedPreferences(GcmManager.GCM_PREF, Context.MODE_PRIVATE)
                    .getString(GcmManager.PROPERTY_REG_ID, "");
            assertFalse(stored.isEmpty());
            assertTrue(service.isAppConfigReceived());
            assertEquals(stored, backend.getRegisteredIds().get(0));
        } finally {
            backend.stop();
        }
    }
}
