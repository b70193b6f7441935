// Stand-in for PanoramaGL's camera (not served by a registry): field of view and look direction kept in range.
package com.panoramagl;

public class PLCamera {
    private float mFov, mFovMin, mFovMax;
    private float mYawMin = -180f, mYawMax = 180f, mPitchMin = -90f, mPitchMax = 90f;
    private float mPitch, mYaw;

    public void setFov(float fov) { mFov = fov; }
    public void setFovMin(float fovMin) { mFovMin = fovMin; }
    public void setFovMax(float fovMax) { mFovMax = fovMax; }
    public void setYawMin(float yawMin) { mYawMin = yawMin; }
    public void setYawMax(float yawMax) { mYawMax = yawMax; }
    public void setPitchMin(float pitchMin) { mPitchMin = pitchMin; }
    public void setPitchMax(float pitchMax) { mPitchMax = pitchMax; }

    public void setInitialLookAt(float pitch, float yaw) {
        lookAt(pitch, yaw);
    }

    public void lookAt(float pitch, float yaw) {
        mPitch = Math.max(mPitchMin, Math.min(mPitchMax, pitch));
        mYaw = Math.max(mYawMin, Math.min(mYawMax, yaw));
    }

    public float getFov() { return Math.max(mFovMin, Math.min(mFovMax, mFov)); }
    public float getPitch() { return mPitch; }
    public float getYaw() { return mYaw; }
}
