package com.alvavex.svenbenny.mibkit.services.download;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public final class Asn1SequenceAppender
{
    /**
     * Wraps left in a sequence, adds it to right and returns a fresh empty vector.
     */
    public static ASN1EncodableVector addSequence(ASN1EncodableVector left, ASN1EncodableVector right)
    {
        // left itself is not cleared; callers continue with the returned empty vector.
        right.add(new DERSequence(left));
        return new ASN1EncodableVector();
    }
}
