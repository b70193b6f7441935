package util;

public final class LinearInterpolation {

    /**
     * Linear interpolation: (end - start) * fraction + start.
     */
    public static float interpolate(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
