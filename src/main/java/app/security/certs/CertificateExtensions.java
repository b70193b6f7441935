/*
 * Reads critical, non-critical and all extension OIDs from a BouncyCastle Extensions object, and
 * converts a GeneralizedTime to a Date. Each getter returns a read-only collection and maps a null
 * Extensions to a shared empty one, so null input yields an empty result rather than null and
 * callers cannot modify what they get.
 */
package app.security.certs;

import com.alvavex.svenbenny.mibkit.views.AlgorithmRegistrationHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;

public final class CertificateExtensions {

    /**
     * Shared zero-length array for callers that need an empty holder array without allocating one.
     */
    public static final X509CertificateHolder[] EMPTY_HOLDERS = new X509CertificateHolder[0];
    public static List EMPTY_OID_LIST;
    public static Set EMPTY_OID_SET;

    static {
        // Assigned once here; the getters below hand out these same instances for null input.
        CertificateExtensions.EMPTY_OID_SET = Collections.unmodifiableSet(new HashSet());
        CertificateExtensions.EMPTY_OID_LIST = Collections.unmodifiableList(new ArrayList());
    }

    public static Date toDate(final ASN1GeneralizedTime t) {
        try {
            return t.getDate();
        } catch (final Exception e) {
            // Any failure in getDate, such as a parse error, is rethrown as an
            // IllegalStateException.
            throw new IllegalStateException(AlgorithmRegistrationHelpers.appendExceptionMessage(e, new StringBuilder("exception processing GeneralizedTime: ")));
        }
    }

    public static Set getCriticalExtensions(final Extensions extensions) {
        if (extensions == null) {
            return CertificateExtensions.EMPTY_OID_SET;
        }
        // Copied into a HashSet, so duplicate OIDs collapse and array order is lost.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(extensions.getCriticalExtensionOIDs())));
    }

    public static List getExtensionOids(final Extensions extensions) {
        if (extensions == null) {
            return CertificateExtensions.EMPTY_OID_LIST;
        }
        // Unlike the set getters, this keeps the array's order and any duplicates.
        return Collections.unmodifiableList(Arrays.asList(extensions.getExtensionOIDs()));
    }

    public static Set getNonCriticalExtensions(final Extensions extensions) {
        if (extensions == null) {
            return CertificateExtensions.EMPTY_OID_SET;
        }
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(extensions.getNonCriticalExtensionOIDs())));
    }
}
