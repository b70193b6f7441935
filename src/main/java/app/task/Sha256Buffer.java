/*
 * In array form it is a 32-byte buffer read and written as big-endian words with BouncyCastle
 * Pack; word n covers bytes 4n to 4n+3. The no-argument and copy constructors build the array
 * form, and the copy constructor duplicates another array-form buffer's bytes. The zzll
 * constructor builds the listener form, which forwards each response unchanged to that zzll.
 * clearTail writes word 4 and zeroes words 5 to 7.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzll;

import java.util.Map;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

/**
 * bytesOrService is either a 32-byte array read as eight big-endian 32-bit words, or a zzll.
 * The word accessors need the array form. onResponse needs the zzll form.
 */
public final class Sha256Buffer implements ResponseListener {
    public final Object bytesOrService;

    public Sha256Buffer() {
        this.bytesOrService = new byte[32];
    }

    public Sha256Buffer(Sha256Buffer other) {
        this.bytesOrService = new byte[32];
        // other must be in array form or the cast throws ClassCastException; copying source.length
        // bytes needs a source of at most 32 bytes.
        byte[] source = (byte[]) other.bytesOrService;
        System.arraycopy(source, 0, this.bytesOrService, 0, source.length);
    }

    @Override
    public final void onResponse(String appId, int code, Throwable error, byte[] data, Map headers) {
        ((zzll) this.bytesOrService).zzH(appId, code, error, data, headers);
    }

    public final int getWord5() {
        return Pack.bigEndianToInt((byte[]) this.bytesOrService, 20);
    }


    public final int getWord6() {
        return Pack.bigEndianToInt((byte[]) this.bytesOrService, 24);
    }

    public final int getWord7() {
        return Pack.bigEndianToInt((byte[]) this.bytesOrService, 28);
    }

    public final void setWord0(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 0);
    }

    /**
     * Writes a 64-bit long over bytes 8 to 15, which covers words 2 and 3.
     */
    public final void setWord2(long value) {
        Pack.longToBigEndian(value, (byte[]) this.bytesOrService, 8);
    }

    public final void setWord5(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 20);
    }

    public final void setWord6(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 24);
    }

    public final void setWord7(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 28);
    }

    /**
     * Uses the same offset as setWord6: both write bytes 24 to 27.
     */
    public final void writeWord6(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 24);
    }

    public final void writeWord7(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 28);
    }

    // Writes word 4 and zeroes every byte after it
    public final void clearTail(int value) {
        Pack.intToBigEndian(value, (byte[]) this.bytesOrService, 16);
        // Fills from byte 20 up to the array length of 32, clearing words 5, 6 and 7.
        Arrays.fill((byte[]) this.bytesOrService, 20, ((byte[]) this.bytesOrService).length, (byte) 0);
    }

    public Sha256Buffer(zzll service) {
        this.bytesOrService = service;
    }
}
