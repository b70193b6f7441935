// Stand-in for the measurement service (play-services-measurement internals, not served): per-app consent and records, logged events and upload responses.
package com.google.android.gms.measurement.internal;

import com.google.android.gms.common.util.Clock;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class zzll {
    private final zzgk scion;
    /** Stored consent strings by app id. */
    public final Map<String, String> consent = new ConcurrentHashMap<>();
    private final Map<String, AppRecord> apps = new ConcurrentHashMap<>();
    /** Events waiting for upload. */
    public final List<zzaw> events = new CopyOnWriteArrayList<>();

    public zzll(zzgk scion) {
        this.scion = scion;
    }

    public MeasurementLogger zzay() { return scion.zzay(); }

    public MeasurementUtils zzv() { return scion.zzv(); }

    public Clock zzav() { return scion.zzav(); }

    public zzai zzh(String appId) { return zzai.zzb(consent.get(appId)); }

    /** The app's record, made on first use with a new app instance id. */
    public AppRecord zzd(zzq app) {
        return apps.computeIfAbsent(app.zza, id -> new AppRecord(UUID.randomUUID().toString().replace("-", "")));
    }

    /** Logs an event for later upload. */
    public void zzE(zzaw event, String appId) {
        events.add(event);
        scion.zzay().zzj().zzb("Logging event", event.zza);
    }

    /** Network response to an upload: success drops the uploaded events, failure keeps them for a retry. */
    public void zzH(String appId, int status, Throwable error, byte[] body, Map headers) {
        if (error == null && (status == 200 || status == 204)) {
            events.clear();
            scion.zzay().zzj().zzb("Successful upload. Got network response. code", status);
        } else {
            scion.zzay().zzk().zzb("Network upload failed. Will retry later. code", error != null ? error : status);
        }
    }

    public static final class AppRecord {
        private final String appInstanceId;

        AppRecord(String appInstanceId) {
            this.appInstanceId = appInstanceId;
        }

        public String N() { return appInstanceId; }
    }
}
