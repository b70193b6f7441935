// Stand-in for the measurement service client (play-services-measurement internals, not served): holds the remote service, its idle disconnect and the client-side properties.
package com.google.android.gms.measurement.internal;

import app.task.InactivityDisconnectTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class zzke {
    /** Idle time after which the client disconnects from the service. */
    public static final long IDLE_DISCONNECT_MS = 60000L;

    public final zzgk zzs;
    /** Conditional user properties by name. */
    public final Map<String, zzac> conditionalProperties = new ConcurrentHashMap<>();
    private final InactivityDisconnectTask inactivity;
    private volatile zzeq service;

    public zzke(zzgk scion) {
        this.zzs = scion;
        this.inactivity = new InactivityDisconnectTask(this, scion);
    }

    public static zzeq zzh(zzke client) { return client.service; }

    /** Service used: restart the idle timer. */
    public static void zzp(zzke client) {
        client.inactivity.schedule(IDLE_DISCONNECT_MS);
    }

    /** Worker-thread check: this stand-in runs its tasks on the caller's thread. */
    public void zzg() {
    }

    public boolean zzL() { return service != null; }

    /** Disconnects from the service. */
    public void zzs() {
        service = null;
        inactivity.cancel();
    }

    /** Connected: keep the service and start the idle timer. */
    public void zzJ(zzeq remote) {
        service = remote;
        zzp(this);
    }

    /** Sets a conditional user property, or clears it when it carries no value. */
    public void zzE(zzac property) {
        if (property.zzc.zzc == null) {
            conditionalProperties.remove(property.zzc.zza);
        } else {
            conditionalProperties.put(property.zzc.zza, property);
        }
    }

    /** Puts the app instance id into the reference (a new one after a reset) and wakes its waiter. */
    public void zzu(AtomicReference reference) {
        synchronized (reference) {
            if (zzs.appInstanceId == null) {
                zzs.appInstanceId = UUID.randomUUID().toString().replace("-", "");
            }
            reference.set(zzs.appInstanceId);
            reference.notifyAll();
        }
    }

    /** Puts the user properties into the reference (those named "_…" only when asked) and wakes its waiter. */
    public void zzx(AtomicReference reference, boolean includeInternal) {
        List<zzlo> properties = new ArrayList<>();
        for (zzlo property : zzs.userProperties.values()) {
            if (includeInternal || !property.zza.startsWith("_")) {
                properties.add(property);
            }
        }
        synchronized (reference) {
            reference.set(properties);
            reference.notifyAll();
        }
    }
}
