/*
 * Mutable holder for a Cursor, which starts null with either constructor.
 */
package data.cursor;

import android.database.Cursor;

import com.google.android.gms.internal.ads.mh;

public final class CursorHolder {

    public Cursor cursor;

    public CursorHolder() {}

    public CursorHolder(mh source) {}
}
