package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * A content block of a vertical: where its content lives and the view that shows it.
 */
public abstract class AbstractBlockItem implements Parcelable {
    protected Uri mUri;

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public abstract View getView(Context context);
}
