/*
 * Holds the settings of a cube-face panorama block and turns them into a view. For the inline
 * type, getView builds a PLManager view from six face images and applies the field of view, the
 * limits and the start direction. For any other type it inflates a plain layout, and a tap on it
 * opens PanoramaActivity with this block in the extras. The manager built inline is kept in a
 * public field that the touch listener and the onPause, onResume and onDestroy forwards all check,
 * so those forwards do nothing until an inline view exists. writeToParcel and readFromParcel must
 * list the fields in the same order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;
import java.util.List;

public class PanoramaBlock extends AbstractBlockItem {

    /**
     * Values for mPanormaType; getView takes the inline branch only for MEDIA_TYPE_INLINE, and
     * every other value gets the fullscreen behaviour.
     */
    public static final int MEDIA_TYPE_INLINE = 0;
    public static final int MEDIA_TYPE_FULLSCREEN = 1;

    /**
     * Degree bounds that the percentage setters map 0 to 100 onto, so 0% gives 30 and 100% gives
     * 90; the constructor also uses them as the default range.
     */
    public static final float MIN_FOV = 30f;
    public static final float MAX_FOV = 90f;

    private int mNumOfAssets;
    private float mInitialFov, mMinimumFov, mMaximumFov;
    private int mRotateX, mRotateY;
    /**
     * Degrees. The setters turn 0 into the full range of -180 or 180, but the constructor and
     * readFromParcel store values exactly as given.
     */
    private int mDownLimit, mUpLimit, mLeftLimit, mRightLimit;
    private int mPanormaType;
    private boolean mTapToActivateInline, mUseGyro;

    /**
     * Face image paths in the order they were added; getView reads indices 0 to 5 in a shuffled
     * order, so the order of addImagePath calls decides each face.
     */
    private ArrayList<String> mImagePaths;

    /**
     * Set only by getView on the inline branch. It is not parceled, so it stays null after
     * unparceling, and a null value routes touches to the launch-fullscreen path.
     */
    public PLManager mPLManager;

    /**
     * Defaults: six assets, inline type, a FOV range of 30 to 90 degrees starting at the widest,
     * and every rotation and limit at 0 with no ±180 mapping applied.
     */
    public PanoramaBlock() {
        this.mNumOfAssets = 6;
        this.mInitialFov = MAX_FOV;
        this.mMinimumFov = MIN_FOV;
        this.mMaximumFov = MAX_FOV;
        this.mRotateX = 0;
        this.mRotateY = 0;
        this.mDownLimit = 0;
        this.mUpLimit = 0;
        this.mLeftLimit = 0;
        this.mRightLimit = 0;
        this.mPanormaType = MEDIA_TYPE_INLINE;
        this.mImagePaths = new ArrayList<String>();
        this.mPLManager = null;
        this.mTapToActivateInline = false;
        this.mUseGyro = false;
    }

    /**
     * Must read in exactly the order writeToParcel writes; reordering either side shifts every
     * later value. It runs only from the Parcel constructor, which skips the default constructor,
     * so mPLManager keeps its Java default of null.
     */
    private void readFromParcel(Parcel source) {
        this.mUri = source.readParcelable(Uri.class.getClassLoader());
        this.mNumOfAssets = source.readInt();
        this.mInitialFov = source.readFloat();
        this.mMinimumFov = source.readFloat();
        this.mMaximumFov = source.readFloat();
        this.mRotateX = source.readInt();
        this.mRotateY = source.readInt();
        this.mDownLimit = source.readInt();
        this.mUpLimit = source.readInt();
        this.mLeftLimit = source.readInt();
        this.mRightLimit = source.readInt();
        this.mPanormaType = source.readInt();
        // Gives back the list written by writeList in writeToParcel, with the paths in the same
        // order.
        this.mImagePaths = source.readArrayList(String.class.getClassLoader());
        this.mTapToActivateInline = source.readByte() > 0;
        this.mUseGyro = source.readByte() > 0;
    }

    @Override
    public View getView(final Context context) {
        View view;
        if (mPanormaType == MEDIA_TYPE_INLINE) {
            // The cast requires an Activity context; any other Context throws ClassCastException
            // here.
            mPLManager = new PLManager((Activity) context);
            mPLManager.setContentView(R.layout.panorama);
            // onCreate is called after setContentView and before a panorama is attached.
            mPLManager.onCreate();
            PLCubicPanorama panorama = new PLCubicPanorama();
            // One to five paths pass this check, but get() then throws IndexOutOfBoundsException
            // at the first missing index. The catch logs it, and the faces already set stay in
            // place. With zero paths, or seven or more, no image is loaded at all.
            if (mImagePaths.size() > 0 && mImagePaths.size() < 7) {
                try {
                    // Faces 0 to 5 receive paths 0, 2, 3, 1, 4 and 5. For example, the second path
                    // added lands on face 3, and the third and fourth paths land on faces 1 and 2.
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(0)), false), 0);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(2)), false), 1);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(3)), false), 2);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(1)), false), 3);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(4)), false), 4);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(5)), false), 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            panorama.getCamera().setFov(this.mInitialFov);
            panorama.getCamera().setFovMax(this.mMaximumFov);
            panorama.getCamera().setFovMin(this.mMinimumFov);
            // Yaw bounds come from the right and left limits and pitch bounds from the down and up
            // limits, each int widened to float.
            panorama.getCamera().setYawMax(this.mRightLimit * 1.0f);
            panorama.getCamera().setYawMin(this.mLeftLimit * 1.0f);
            panorama.getCamera().setPitchMin(this.mDownLimit * 1.0f);
            panorama.getCamera().setPitchMax(this.mUpLimit * 1.0f);
            // mRotateY is passed first and mRotateX second, both for the initial look direction
            // and for the current one.
            panorama.getCamera().setInitialLookAt(this.mRotateY, this.mRotateX);
            panorama.getCamera().lookAt(this.mRotateY, this.mRotateX);
            // The panorama is attached before sensor rotation may start, so the rotation acts on
            // this panorama.
            mPLManager.setPanorama(panorama);
            // With gyro on, sensor rotation starts here unless tap-to-activate is set, in which
            // case the first tap starts it.
            if (mUseGyro && !mTapToActivateInline) {
                mPLManager.startSensorialRotation();
            }
            view = mPLManager.getView();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.panorama, null);
        }

        // This single listener serves both branches; the branch is chosen per event by whether
        // mPLManager is null, not by mPanormaType.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPLManager != null) {
                    // Keeps the parent, such as a scrolling list, from taking over the gesture
                    // while the panorama handles it.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    if (!mUseGyro) {
                        // Without the gyro, every touch drives the panorama camera through the
                        // manager.
                        return mPLManager.onTouchEvent(event);
                    } else {
                        if (mTapToActivateInline) {
                            // With tap-to-activate, each finger lift toggles sensor rotation: it
                            // starts when isValidForSensorialRotation is false and stops when it
                            // is true. All events are consumed.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (!mPLManager.isValidForSensorialRotation()) {
                                    mPLManager.startSensorialRotation();
                                } else {
                                    mPLManager.stopSensorialRotation();
                                }
                            }
                            return true;
                        } else {
                            // With the gyro on and no tap-to-activate, rotation already began in
                            // getView, and touches are not consumed.
                            return false;
                        }
                    }
                } else {
                    // Consumes DOWN and MOVE so that this view keeps getting the gesture and
                    // receives the ACTION_UP that opens the activity.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    Intent intent = new Intent(context, PanoramaActivity.class);
                    // The whole block is passed to createBundle.
                    intent.putExtras(PanoramaActivity.createBundle(PanoramaBlock.this));
                    // A failed launch is logged and ignored, so the view stays in place.
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("a", "onTouch: ", ex);
                    }

                    return false;
                }
            }
        });

        return view;
    }

    /**
     * Zero means the full range in the limit setters: setDownLimit(0) stores -180, while
     * setDownLimit(-45) stores -45. Left maps 0 to -180, and right and up map 0 to 180.
     */
    public void setDownLimit(int downLimit) {
        if (downLimit == 0)
            mDownLimit = -180;
        else
            mDownLimit = downLimit;
    }

    public void setLeftLimit(int leftLimit) {
        if (leftLimit == 0)
            mLeftLimit = -180;
        else
            mLeftLimit = leftLimit;
    }

    public void setRightLimit(int rightLimit) {
        if (rightLimit == 0)
            mRightLimit = 180;
        else
            mRightLimit = rightLimit;
    }

    public void setUpLimit(int upLimit) {
        if (upLimit == 0)
            mUpLimit = 180;
        else
            mUpLimit = upLimit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mUri, flags);
        dest.writeInt(this.mNumOfAssets);
        dest.writeFloat(this.mInitialFov);
        dest.writeFloat(this.mMinimumFov);
        dest.writeFloat(this.mMaximumFov);
        dest.writeInt(this.mRotateX);
        dest.writeInt(this.mRotateY);
        dest.writeInt(this.mDownLimit);
        dest.writeInt(this.mUpLimit);
        dest.writeInt(this.mLeftLimit);
        dest.writeInt(this.mRightLimit);
        dest.writeInt(this.mPanormaType);
        dest.writeList(this.mImagePaths);
        // Booleans are written as one byte each, 1 or 0, and read back as true when greater than
        // zero.
        dest.writeByte(mTapToActivateInline ? (byte) 1 : 0);
        dest.writeByte(mUseGyro ? (byte) 1 : 0);
    }

    /**
     * Used only by CREATOR; every field comes from the parcel.
     */
    private PanoramaBlock(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>() {

        @Override
        public PanoramaBlock createFromParcel(Parcel source) {
            return new PanoramaBlock(source);
        }

        @Override
        public PanoramaBlock[] newArray(int size) {
            return new PanoramaBlock[size];
        }
    };

    /**
     * Static form of isUseGyro, reading the field of the given block; a null block throws
     * NullPointerException.
     */
    public static boolean isUseGyroOf(PanoramaBlock block) {
        return block.mUseGyro;
    }

    public static boolean isTapToActivateInlineOf(PanoramaBlock block) {
        return block.mTapToActivateInline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends the path, so the order of calls fixes which cube face each image gets in getView.
     */
    public void addImagePath(String path) {
        mImagePaths.add(path);
    }

    /**
     * @return the mDownLimit
     */
    public int getDownLimit() {
        return this.mDownLimit;
    }

    /**
     * @return the mImagePaths
     */
    public List<String> getImagePaths() {
        // Returns the internal list itself, so changes made through it affect this block.
        return this.mImagePaths;
    }

    /**
     * @return the mInitialFov
     */
    public float getInitialFov() {
        return this.mInitialFov;
    }

    /**
     * @return the mLeftLimit
     */
    public int getLeftLimit() {
        return this.mLeftLimit;
    }

    /**
     * @return the mMaximumFov
     */
    public float getMaximumFov() {
        return this.mMaximumFov;
    }

    /**
     * @return the mMinimumFov
     */
    public float getMinimumFov() {
        return this.mMinimumFov;
    }

    /**
     * @return the mNumOfAssets
     */
    public int getNumOfAssets() {
        return this.mNumOfAssets;
    }

    /**
     * @return the mPanormaType
     */
    public int getPanormaType() {
        return this.mPanormaType;
    }

    /**
     * @return the mRightLimit
     */
    public int getRightLimit() {
        return this.mRightLimit;
    }


    /**
     * @return the mRotateX
     */
    public int getRotateX() {
        return this.mRotateX;
    }

    /**
     * @return the mRotateY
     */
    public int getRotateY() {
        return this.mRotateY;
    }

    /**
     * @return the mUpLimit
     */
    public int getUpLimit() {
        return this.mUpLimit;
    }

    /**
     * @return the mTapToActivateInline
     */
    public boolean isTapToActivateInline() {
        return this.mTapToActivateInline;
    }

    /**
     * @return the mUseGyro
     */
    public boolean isUseGyro() {
        return this.mUseGyro;
    }

    /**
     * The lifecycle forwards reach the manager only after an inline getView has created it; in
     * every other case they do nothing.
     */
    public void onDestroy() {
        if (mPLManager != null) {
            mPLManager.onDestroy();
        }
    }

    public void onPause() {
        if (mPLManager != null) {
            mPLManager.onPause();
        }
    }

    public void onResume() {
        if (mPLManager != null) {
            mPLManager.onResume();
        }
    }

    /**
     * @param initialFov the mInitialFov to set
     */
    public void setInitialFov(float initialFov) {
        this.mInitialFov = initialFov;
    }

    /**
     * @param initialFovPercentage of max(90) and min(30)
     */
    public void setInitialFovPercentage(float initialFovPercentage) {
        // Maps a percentage onto the 30 to 90 degree span; for example, 50 gives 50 × 0.01 × 60 +
        // 30 = 60. The input is not clamped, so 150 gives 120.
        this.mInitialFov = initialFovPercentage * 0.01f * (MAX_FOV - MIN_FOV) + MIN_FOV;
    }


    /**
     * @param maximumFov the mMaximumFov to set
     */
    public void setMaximumFov(float maximumFov) {
        this.mMaximumFov = maximumFov;
    }

    /**
     * @param maximumFovPercentage of max(90) and min(30)
     */
    public void setMaximumFovPercentage(float maximumFovPercentage) {
        // The same mapping as the initial FOV; for example, 25 gives 25 × 0.01 × 60 + 30 = 45.
        this.mMaximumFov = maximumFovPercentage * 0.01f * (MAX_FOV - MIN_FOV) + MIN_FOV;
    }

    /**
     * @param minimumFov the mMinimumFov to set
     */
    public void setMinimumFov(int minimumFov) {
        // Takes an int, unlike the float maximum and initial setters; the value is widened to
        // float.
        this.mMinimumFov = minimumFov;
    }

    /**
     * @param minimumFovPercentage of max(90) and min(30)
     */
    public void setMinimumFovPercentage(int minimumFovPercentage) {
        // The int percentage is multiplied by 0.01f, so integer division does not truncate it; for
        // example, 10 gives 36.
        this.mMinimumFov = minimumFovPercentage * 0.01f * (MAX_FOV - MIN_FOV) + MIN_FOV;
    }

    /**
     * @param numOfAssets the mNumOfAssets to set
     */
    public void setNumOfAssets(int numOfAssets) {
        this.mNumOfAssets = numOfAssets;
    }


    /**
     * @param panoramaType the mPanormaType to set
     */
    public void setPanormaType(int panoramaType) {
        this.mPanormaType = panoramaType;
    }

    /**
     * @param rotateX the mRotateX to set
     */
    public void setRotateX(int rotateX) {
        this.mRotateX = rotateX;
    }

    /**
     * @param rotateY the mRotateY to set
     */
    public void setRotateY(int rotateY) {
        this.mRotateY = rotateY;
    }

    /**
     * @param tapToActivateInline the mTapToActivateInline to set
     */
    public void setTapToActivateInline(boolean tapToActivateInline) {
        this.mTapToActivateInline = tapToActivateInline;
    }

    /**
     * @param useGyro the mUseGyro to set
     */
    public void setUseGyro(boolean useGyro) {
        this.mUseGyro = useGyro;
    }

}
