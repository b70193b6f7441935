// Stand-in for PanoramaGL's PLManager (not served by a registry): shows the panorama's front face, no OpenGL.
package com.panoramagl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PLManager {
    private final Activity mActivity;
    private View mContentView;
    private ImageView mFaceView;
    private PLCubicPanorama mPanorama;
    private boolean mSensorialRotation;

    public PLManager(Activity activity) {
        mActivity = activity;
    }

    public void setContentView(int layoutResId) {
        mContentView = LayoutInflater.from(mActivity).inflate(layoutResId, null);
    }

    public void onCreate() {
        // Only a flat ImageView showing face 0 is added, where PanoramaGL renders the whole cube
        // with OpenGL.
        mFaceView = new ImageView(mActivity);
        if (mContentView instanceof ViewGroup) {
            ((ViewGroup) mContentView).addView(mFaceView);
        } else {
            mContentView = mFaceView;
        }
    }

    public void setPanorama(PLCubicPanorama panorama) {
        mPanorama = panorama;
        PLImage front = panorama.getImage(0);
        if (mFaceView != null && front != null) mFaceView.setImageBitmap(front.getBitmap());
    }

    public PLCubicPanorama getPanorama() {
        return mPanorama;
    }

    public View getView() {
        return mContentView;
    }

    /**
     * Ignores the event; PanoramaGL turns the camera with it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mPanorama != null;
    }

    public boolean isValidForSensorialRotation() {
        return mSensorialRotation;
    }

    public void startSensorialRotation() {
        mSensorialRotation = true;
    }

    public void stopSensorialRotation() {
        mSensorialRotation = false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        mSensorialRotation = false;
        mPanorama = null;
    }
}
