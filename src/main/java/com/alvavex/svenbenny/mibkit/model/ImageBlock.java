/*
 * Holds position, size, animation count and control-element type for an image block, and supplies
 * an AlvavexImageView to show it. The image view cancels pending ImageLoader work when detached.
 * It moves to a software layer when its bitmap exceeds the hardware canvas limits. getView returns
 * an empty view with no image or URI set on it. The URI and all six int fields are parceled in a
 * fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageBlock extends AbstractBlockItem {
    public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;
    public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;
    public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;

    /**
     * ImageView used in place of the standard ImageView widget. It switches to a software layer when
     * the loaded bitmap is larger than the hardware canvas allows.
     */
    public class AlvavexImageView extends ImageView {

        /**
         * Size of the first bitmap seen while drawing; once mBitmapSizeSet is true, no further
         * bitmap is measured.
         */
        private int mSourceBitmapWidth;
        private int mSourceBitmapHeight;
        private boolean mBitmapSizeSet = false;

        public AlvavexImageView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            // Cancels any pending ImageLoader display into this view and drops the drawable before
            // detaching, so a late load does not fill a detached view.
            ImageLoader.getInstance().cancelDisplayTask(this);
            this.setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Only hardware canvases are checked for bitmap size limits. Until a BitmapDrawable
            // with a bitmap is present, the stored sizes stay 0, so no switch happens and the
            // check runs again on the next draw. With a maximum of 4096 and a 5000 x 3000 bitmap,
            // 5000 > 4096 switches the view to a software layer.
            if (canvas.isHardwareAccelerated()) {
                if (!mBitmapSizeSet) {
                    Drawable srcDrawable = getDrawable();
                    if (srcDrawable != null && srcDrawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable)srcDrawable).getBitmap();
                        if (bitmap != null) {
                            mSourceBitmapWidth = bitmap.getWidth();
                            mSourceBitmapHeight = bitmap.getHeight();
                            mBitmapSizeSet = true;
                        }
                    }
                    int maxHeight = canvas.getMaximumBitmapHeight();
                    int maxWidth = canvas.getMaximumBitmapWidth();
                    if (maxHeight < mSourceBitmapHeight || maxWidth < mSourceBitmapWidth) {
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
            super.onDraw(canvas);
        }
    }

    public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator<ImageBlock>() {
        public ImageBlock createFromParcel(Parcel in) {
            return new ImageBlock(in);
        }

        public ImageBlock[] newArray(int size) {
            return new ImageBlock[size];
        }
    };
    /**
     * Set through the setters; this class only stores and parcels them.
     */
    private int mX = 0;
    private int mY = 0;
    private int mHeight = 0;
    private int mWidth = 0;
    private int mAnimationCount = 0;
    /**
     * -1 means no known type, the same value getTypeFromString returns for null or unknown input.
     */
    private int mType = -1;

    public ImageBlock() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAnimationCount() {
        return mAnimationCount;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public void setAnimationCount(int animationCount) {
        mAnimationCount = animationCount;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Exact match only: "0", "1" and "2" map to the three TYPE_ constants, while " 1" or "01" give
     * -1.
     */
    public static int getTypeFromString(String type) {
        if (type == null) {
            return -1;
        }
        if (type.equals("0")) {
            return TYPE_SINGLE_CONTROL_ELEMENT;
        } else if (type.equals("1")) {
            return TYPE_DUAL_CONTROL_ELEMENT;
        } else if (type.equals("2")) {
            return TYPE_SEQUENCE_CONTROL_ELEMENT;
        } else {
            return -1;
        }
    }

    public void setType(int type) {
        mType = type;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }

    @Override
    public ImageView getView(Context context) {
        // Use the alvavex imageview instead of the standard one
        return new AlvavexImageView(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: URI, x, y, height, width, animation count, type, with
        // height written before width.
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mAnimationCount);
        dest.writeInt(mType);
    }

    private ImageBlock(Parcel in) {
        super();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mAnimationCount = in.readInt();
        mType = in.readInt();
    }
}
