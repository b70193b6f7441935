/*
 * A Runnable whose mode picks one of two jobs. Mode 0 rebuilds a conditional user property from a
 * Bundle and hands it to zzE; the disabled-measurement message calls this clearing. Any other
 * mode, while locked on a zzkd, calls zzkd.zza with false and, when zzL is false, logs the
 * connection and passes the zzeq payload to zzJ. target and payload are untyped, so their real
 * types depend on mode, and a wrong pair fails at run time with ClassCastException.
 */
package app.task;

import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzaw;
import com.google.android.gms.measurement.internal.zzeq;
import com.google.android.gms.measurement.internal.zzip;
import com.google.android.gms.measurement.internal.zzkd;
import com.google.android.gms.measurement.internal.zzlo;

public final class ConditionalPropertyTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    /**
     * The arguments come in a different order from the fields: target, payload, then mode.
     */
    public ConditionalPropertyTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Check the mode to determine the operation to be performed
        switch (mode) {
            // Mode 0 needs target as a zzip and payload as a Bundle that has a non-empty "name"
            // entry.
            case 0: {
                zzip target = (zzip) this.target;
                Bundle payload = (Bundle) this.payload;
                target.zzg();
                target.zza();
                Preconditions.checkNotNull(payload);
                // checkNotEmpty throws for a missing or empty name, so no nameless property gets
                // past this point.
                String name = Preconditions.checkNotEmpty(payload.getString("name"));
                if (!target.zzs.zzJ()) {
                    // If app measurement is disabled, don't clear the conditional property
                    target.zzs.zzay().zzj().zza("Conditional property not cleared since app measurement is disabled");
                    return;
                }
                // Only the name is carried; the value is null and the timestamp 0.
                zzlo userProperty = new zzlo(name, 0L, null, "");
                zzaw expiredEvent;
                try {
                    // Builds the expired event from the payload's app id, event name and params at
                    // creation_timestamp; when building fails with IllegalArgumentException, the
                    // whole task ends with nothing sent.
                    expiredEvent = target.zzs
                            .zzv()
                            .zzz(
                                    payload.getString("app_id"),
                                    payload.getString("expired_event_name"),
                                    payload.getBundle("expired_event_params"),
                                    "",
                                    payload.getLong("creation_timestamp"),
                                    true,
                                    true);
                } catch (IllegalArgumentException e) {
                    // Skip when the expired event cannot be built
                    return;
                }
                // Bundle returns null for missing strings, 0 for missing longs and false for
                // missing booleans, so absent keys become those defaults here.
                zzac conditionalProperty = new zzac(
                        payload.getString("app_id"),
                        "",
                        userProperty,
                        payload.getLong("creation_timestamp"),
                        payload.getBoolean("active"),
                        payload.getString("trigger_event_name"),
                        null,
                        payload.getLong("trigger_timeout"),
                        null,
                        payload.getLong("time_to_live"),
                        expiredEvent);
                target.zzs.zzt().zzE(conditionalProperty);
                break;
            }

            default:
                // Locking on the zzkd orders this step with other code that synchronizes on the
                // same object.
                synchronized ((zzkd) this.target) {
                    zzkd.zza((zzkd) this.target, false);
                    if (!((zzkd) this.target).zza.zzL()) {
                        ((zzkd) this.target).zza.zzs.zzay().zzc().zza("Connected to remote service");
                        ((zzkd) this.target).zza.zzJ((zzeq) this.payload);
                    }
                }
                break;
        }
    }
}
