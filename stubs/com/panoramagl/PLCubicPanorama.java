// Stand-in for PanoramaGL's PLCubicPanorama (not served by a registry): six faces and a camera.
package com.panoramagl;

public class PLCubicPanorama {
    private final PLImage[] mFaces = new PLImage[6];
    private final PLCamera mCamera = new PLCamera();

    public void setImage(PLImage image, int face) {
        mFaces[face] = image;
    }

    public PLImage getImage(int face) {
        return mFaces[face];
    }

    public PLCamera getCamera() {
        return mCamera;
    }
}
