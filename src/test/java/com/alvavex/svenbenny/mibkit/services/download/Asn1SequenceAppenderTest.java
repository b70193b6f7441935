/*
 * Checks that addSequence wraps the integers gathered in left into one DER sequence, appends it to
 * right as its only element, and returns an empty vector so the caller can keep collecting.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

public class Asn1SequenceAppenderTest {
    @Test
    public void appendsLeftAsOneSequenceAndStartsAFreshVector() {
        ASN1EncodableVector left = new ASN1EncodableVector(), right = new ASN1EncodableVector();
        left.add(new ASN1Integer(1));
        left.add(new ASN1Integer(2));
        ASN1EncodableVector next = Asn1SequenceAppender.addSequence(left, right);
        assertEquals(0, next.size());
        assertEquals(1, right.size());
        assertEquals(new DERSequence(left), right.get(0));
    }
}
