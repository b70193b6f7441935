/*
 * Pins down small string helpers by their results. Several build a property key or class name from
 * string pieces and register it on a Bouncy Castle provider, and the test reads each back with
 * getProperty. It also checks the builder or string each helper returns. Others compute an offset
 * from an IntRange, wrap a marker's toString in text, or log a message through a zzgk instance.
 */
package com.alvavex.svenbenny.mibkit.views;

import static org.junit.Assert.*;

import com.google.android.gms.measurement.internal.zzgk;

import kotlin.ranges.IntRange;
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringHelpersTest {
    @Test
    public void registerAlgorithmsOnAProvider() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Prefix plus name, org.test. + Foo, gives org.test.Foo under Cipher.HT1, and the returned
        // value prints as the last argument, next.
        assertEquals("next", AlgorithmConcatHelpers.addConcatenatedAlgorithm("org.test.", "Foo", provider, "Cipher.HT1", "next").toString());
        assertEquals("org.test.Foo", provider.getProperty("Cipher.HT1"));
        StringBuilder sb = new StringBuilder("a");
        // The builder's a plus b plus c gives abc for Cipher.HT2, and the returned value prints
        // empty.
        assertEquals("", AlgorithmConcatHelpers.appendAndAddAlgorithm(sb, "b", "c", provider, "Cipher.HT2").toString());
        assertEquals("abc", provider.getProperty("Cipher.HT2"));

        // Registers two key and value pairs in one call; only the second pair, HT4 to HT2, is
        // checked.
        AlgorithmRegistrationHelpers.addAlgorithmPair(provider, "Alg.Alias.Cipher.HT3", "HT1", "Alg.Alias.Cipher.HT4", "HT2");
        assertEquals("HT2", provider.getProperty("Alg.Alias.Cipher.HT4"));
        // The exception's message is appended to the builder's text: x: plus bad gives x: bad.
        assertEquals("x: bad", AlgorithmRegistrationHelpers.appendExceptionMessage(new Exception("bad"), new StringBuilder("x: ")));

        assertEquals("v", OidAlgorithmHelpers.appendPrefixAndAddAlgorithm(new StringBuilder("org.test."), "Bar", provider, "Cipher.HT5", "v").toString());
        assertEquals("org.test.Bar", provider.getProperty("Cipher.HT5"));
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4");
        // The key is the type, a dot and the OID, giving Cipher.1.2.3.4. The last argument, p, is
        // not checked.
        OidAlgorithmHelpers.addOidAlgorithm(provider, "Cipher", oid, "org.test.Baz", "p");
        assertEquals("org.test.Baz", provider.getProperty("Cipher.1.2.3.4"));
        // The builder's prefix plus the OID string forms the key Alg.Alias.Cipher.1.2.3.5, with
        // HT1 as its value.
        ProviderStringHelpers.registerAlgorithmWithOid(new StringBuilder("Alg.Alias.Cipher."), new ASN1ObjectIdentifier("1.2.3.5"), provider, "HT1");
        assertEquals("HT1", provider.getProperty("Alg.Alias.Cipher.1.2.3.5"));
    }

    @Test
    public void buildStringsAndLog() {
        // IntRange(0, 9) ends at 9, and adding 2 gives 11.
        assertEquals(11, ProviderStringHelpers.endInclusiveOffset(new IntRange(0, 9), 2));
        SimpleTypeMarker marker = new SimpleTypeMarker() {
            @Override public String toString() { return "T"; }
        };
        // The marker contributes its toString, so <, T and > join into <T>.
        assertEquals("<T>", MarkerStringHelpers.concatWithMarker("<", marker, ">").toString());
        ProviderStringHelpers.logMessage(new zzgk(), "queued");
        // ShadowLog records android.util.Log calls. The log is not cleared first, so index 0 is
        // the earliest entry under the tag FA.
        assertEquals("queued", ShadowLog.getLogsForTag("FA").get(0).msg);
    }
}
