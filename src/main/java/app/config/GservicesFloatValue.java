/*
 * Holds a Float setting under a key with its default value, passing both to the GservicesValue
 * base constructor.
 */
package app.config;

import com.google.android.gms.common.config.GservicesValue;
import com.google.android.gms.common.internal.Preconditions;

public final class GservicesFloatValue extends GservicesValue {
    public GservicesFloatValue(String key, Float defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public final Object zza(String key) {
        Preconditions.checkNotNull(null);
        Float defaultValue = (Float) this.zzb;
        throw null;
    }
}
