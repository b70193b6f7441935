/*
 * Tests two helper classes over Bouncy Castle ASN.1 types: AsnCollections, converting between
 * sequences and typed lists, and CertificateExtensions, reading extension sets. The extension test
 * builds one critical and one non-critical extension and checks that each is sorted by its flag,
 * that the given order is kept, and that a null set gives empty results.
 */
package app.security;

import static org.junit.Assert.*;

import app.security.asn1.AsnCollections;
import app.security.certs.CertificateExtensions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.junit.Test;

public class BouncyCastleHelpersTest {
    @Test
    public void sequenceToListAndBack() {
        ASN1Sequence sequence = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1), new ASN1Integer(2)});
        List<ASN1Integer> list = AsnCollections.toList(ASN1Integer.class, sequence);
        assertEquals(2, list.get(1).intValueExact());
        // Round trip: the rebuilt sequence compares equal to the original by ASN.1 content.
        assertEquals(sequence, AsnCollections.toSequence(list));
        // String has no getInstance factory, so the conversion fails with this message prefix.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> AsnCollections.toList(String.class, sequence));
        assertTrue(e.getMessage().startsWith("could not invoke getInstance on type "));
    }

    @Test
    public void extensionOidsAndDates() throws Exception {
        Extensions extensions = new Extensions(new Extension[] {
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(new byte[] {1}).getEncoded())});
        assertEquals(Collections.singleton(Extension.basicConstraints), CertificateExtensions.getCriticalExtensions(extensions));
        assertEquals(Collections.singleton(Extension.subjectKeyIdentifier), CertificateExtensions.getNonCriticalExtensions(extensions));
        // The list keeps the order the extensions were given in.
        assertEquals(Arrays.asList(Extension.basicConstraints, Extension.subjectKeyIdentifier), CertificateExtensions.getExtensionOids(extensions));
        assertTrue(CertificateExtensions.getCriticalExtensions(null).isEmpty());
        assertTrue(CertificateExtensions.getExtensionOids(null).isEmpty());

        // The trailing Z marks UTC, so the expected milliseconds don't depend on the test
        // machine's time zone.
        assertEquals(new Date(1704164645000L), CertificateExtensions.toDate(new ASN1GeneralizedTime("20240102030405Z")));
    }
}
