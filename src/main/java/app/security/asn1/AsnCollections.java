/*
 * Converts between BouncyCastle ASN.1 sequences and Java lists. Decoding calls a static
 * getInstance(Object) on the requested type by reflection for each element inside a privileged
 * block; encoding packs the list into a DER sequence.
 */
package app.security.asn1;

import com.alvavex.svenbenny.mibkit.views.AlgorithmRegistrationHelpers;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public final class AsnCollections {

    public static <T> List<T> toList(final Class<T> type, final ASN1Sequence sequence) {
        // Runs under AccessController.doPrivileged so the reflective lookup is checked against
        // this code's own permissions rather than its callers'.
        return AccessController.doPrivileged((PrivilegedAction<List<T>>) new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    final List<Object> list = new ArrayList<Object>();
                    for (final ASN1Encodable next : sequence) {
                        // type must declare a public static getInstance(Object); a missing method,
                        // an exception inside it, or a result not castable to type all end in the
                        // IllegalStateException below, with the cause attached.
                        list.add(type.cast(type.getMethod("getInstance", Object.class).invoke(null, next)));
                    }
                    return list;
                }
                catch (Exception ex) {
                    throw new IllegalStateException(AlgorithmRegistrationHelpers.appendExceptionMessage(ex, new StringBuilder("could not invoke getInstance on type ")), ex);
                }
            }
        });
    }

    public static ASN1Sequence toSequence(final List list) {
        // Each element must be ASN1Encodable, else toArray throws ArrayStoreException; an empty
        // list gives an empty sequence.
        return new DERSequence((ASN1Encodable[]) list.toArray(new ASN1Encodable[0]));
    }
}
