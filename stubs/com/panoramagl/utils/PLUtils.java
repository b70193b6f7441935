// Stand-in for PanoramaGL's PLUtils (not served by a registry): loads a face bitmap from a file.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {
    public static Bitmap getBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}
