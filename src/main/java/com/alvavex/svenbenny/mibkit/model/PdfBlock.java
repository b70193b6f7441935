/*
 * Holds the position, size, page, animation count and type of a PDF block, parcels them, and
 * supplies an image view subclass for displaying it. The view cancels pending ImageLoader work and
 * drops its drawable when it leaves the window. It also switches itself to a software layer when
 * its bitmap is larger than a hardware canvas can draw. The static renderer, page, descriptor and
 * bitmap list are shared by every instance and are not part of the parcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PdfBlock extends AbstractBlockItem {
    /**
     * Codes matched by getTypeFromString from the strings "0", "1" and "2"; -1 stands for an unset
     * or unknown type.
     */
    public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0;
    public static final int TYPE_DUAL_CONTROL_ELEMENT = 1;
    public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 2;


    /**
     * Static, so a single renderer, page and file descriptor are shared by all PdfBlock instances;
     * none of them is written to the parcel.
     */
    public static PdfRenderer.Page mCurrentPage;
    public static PdfRenderer mPdfRenderer;
    public static ParcelFileDescriptor mFileDescriptor;
    private int mX;
    private int mY;
    private int mHeight;
    private int mWidth;
    private int mAnimationCount;
    private int mType;
    private int mPageNumber;
    private String mSharedAssetVerticalId;
    private boolean mSharedAsset;

    /**
     * Static list of bitmaps shared across all instances and not parceled.
     */
    public static ArrayList<Bitmap> pdfList = new ArrayList<Bitmap>();

    /**
     * The alvavex image view.
     */
    public class AlvavexImageView extends ImageView {

        /**
         * Size of the drawn bitmap, recorded once in onDraw and compared there with the canvas
         * maximums.
         */
        private int mSourceBitmapWidth, mSourceBitmapHeight;

        /**
         * Stays false until a BitmapDrawable with a non-null bitmap has been measured; after that,
         * the size check in onDraw is skipped for good.
         */
        private boolean mBitmapSizeSet = false;

        public AlvavexImageView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            // Cancels any ImageLoader task still aimed at this view and drops the drawable, so the
            // detached view no longer holds its bitmap.
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Fall back to software rendering when the bitmap exceeds the hardware canvas limits
            if (canvas.isHardwareAccelerated() && !mBitmapSizeSet) {
                // Only a BitmapDrawable gives a size to check; with any other drawable, the stored
                // size stays 0 and the check runs again on the next draw.
                Drawable drawable = getDrawable();

                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        mSourceBitmapWidth = bitmap.getWidth();
                        mSourceBitmapHeight = bitmap.getHeight();
                        mBitmapSizeSet = true;
                    }
                }

                // For example, a 5000-pixel-high bitmap on a canvas whose maximum bitmap height is
                // 4096 switches this view to a software layer.
                if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight
                        || canvas.getMaximumBitmapWidth() < mSourceBitmapWidth) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            super.onDraw(canvas);
        }
    }

    /**
     * mType starts at -1, the same value getTypeFromString returns for unknown input.
     */
    public PdfBlock() {
        this.mX = 0;
        this.mY = 0;
        this.mHeight = 0;
        this.mWidth = 0;
        this.mAnimationCount = 0;
        this.mType = -1;
        this.mPageNumber = 0;
        this.mSharedAssetVerticalId = null;
        this.mSharedAsset = false;
    }

    /**
     * Exact, case-sensitive match: "1" gives TYPE_DUAL_CONTROL_ELEMENT, while null, "3" or " 1"
     * give -1.
     */
    public static int getTypeFromString(String typeString) {
        int type = -1;
        if (typeString == null) {
            return type;
        }

        if (typeString.equals("0")) {
            type = TYPE_SINGLE_CONTROL_ELEMENT;
        } else if (typeString.equals("1")) {
            type = TYPE_DUAL_CONTROL_ELEMENT;
        } else if (typeString.equals("2")) {
            type = TYPE_SEQUENCE_CONTROL_ELEMENT;
        }
        return type;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the static fields are not restored.
     */
    private void readFromParcel(Parcel source) {
        this.mUri = source.readParcelable(Uri.class.getClassLoader());
        this.mX = source.readInt();
        this.mY = source.readInt();
        this.mHeight = source.readInt();
        this.mWidth = source.readInt();
        this.mAnimationCount = source.readInt();
        this.mType = source.readInt();
        this.mPageNumber = source.readInt();
        // readString can return null, so a null shared-asset id survives the round trip.
        this.mSharedAssetVerticalId = source.readString();
        this.mSharedAsset = source.readByte() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mUri, flags);
        dest.writeInt(this.mX);
        dest.writeInt(this.mY);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mAnimationCount);
        dest.writeInt(this.mType);
        dest.writeInt(this.mPageNumber);
        dest.writeString(this.mSharedAssetVerticalId);
        dest.writeByte(mSharedAsset ? (byte) 1 : 0);
    }

    private PdfBlock(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PdfBlock> CREATOR = new Parcelable.Creator<PdfBlock>() {

        @Override
        public PdfBlock createFromParcel(Parcel source) {
            return new PdfBlock(source);
        }

        @Override
        public PdfBlock[] newArray(int size) {
            return new PdfBlock[size];
        }
    };

    /**
     * Returns a new, empty AlvavexImageView each call; it loads no image or page itself.
     */
    @SuppressLint("NewApi")
    @Override
    public ImageView getView(Context context) {
        return new AlvavexImageView(context);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the mAnimationCount
     */
    public int getAnimationCount() {
        return mAnimationCount;
    }

    /**
     * @return the mHeight
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the mPageNumber
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * @return the mSharedAssetVerticalId
     */
    public String getSharedAssetVerticalId() {
        return mSharedAssetVerticalId;
    }

    /**
     * @return the mType
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the mWidth
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the mX
     */
    public int getX() {
        return mX;
    }

    /**
     * @return the mY
     */
    public int getY() {
        return mY;
    }


    /**
     * @return the mSharedAsset
     */
    public boolean isSharedAsset() {
        return mSharedAsset;
    }

    /**
     * @param animationCount the mAnimationCount to set
     */
    public void setAnimationCount(int animationCount) {
        this.mAnimationCount = animationCount;
    }

    /**
     * @param height the mHeight to set
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * @param pageNumber the mPageNumber to set
     */
    public void setPageNumber(int pageNumber) {
        this.mPageNumber = pageNumber;
    }

    /**
     * @param sharedAsset the mSharedAsset to set
     */
    public void setSharedAsset(boolean sharedAsset) {
        this.mSharedAsset = sharedAsset;
    }

    /**
     * @param sharedAssetVerticalId the mSharedAssetVerticalId to set
     */
    public void setSharedAssetVerticalId(String sharedAssetVerticalId) {
        this.mSharedAssetVerticalId = sharedAssetVerticalId;
    }

    public void setType(int type) {
        this.mType = type;
    }

    /**
     * @param width the mWidth to set
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * @param x the mX to set
     */
    public void setX(int x) {
        this.mX = x;
    }

    /**
     * @param y the mY to set
     */
    public void setY(int y) {
        this.mY = y;
    }


}
