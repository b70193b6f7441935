/*
 * Thread-local Long that starts at 0 in each thread until that thread sets it.
 */
package data.cursor;

public final class ZeroLongThreadLocal extends ThreadLocal {

    @Override
    public final Object initialValue() {

        return 0L;
    }
}
