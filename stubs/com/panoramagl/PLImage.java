// Stand-in for PanoramaGL's PLImage (not served by a registry): a bitmap for one panorama face.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
    private final Bitmap mBitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        mBitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
