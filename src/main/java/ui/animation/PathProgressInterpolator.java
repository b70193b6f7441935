package ui.animation;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

import util.ImageParcelConstructorMarker;

/**
 * Samples a path into x/y tables and returns y for a given x. The binary search requires x never
 * to decrease along the path.
 */
public final class PathProgressInterpolator implements Interpolator {
    public final float[] xs;
    public final float[] ys;

    public PathProgressInterpolator(final Path path) {
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        final float length = pathMeasure.getLength();
        // One sample per 0.002 of path length plus the endpoint. For example, length 1.5 gives 751
        // samples.
        final int n = (int)(length / 0.002f) + 1;
        this.xs = new float[n];
        this.ys = new float[n];
        final float[] array = new float[2];
        for (int i = 0; i < n; ++i) {
            // The length is split into equal steps, so the first sample is the path start and the
            // last is its end.
            pathMeasure.getPosTan(i * length / (n - 1), array, (float[])null);
            this.xs[i] = array[0];
            this.ys[i] = array[1];
        }
    }

    @Override
    public final float getInterpolation(final float n) {
        if (n <= 0.0f) {
            return 0.0f;
        }
        if (n >= 1.0f) {
            return 1.0f;
        }
        // binary search for the sampled segment that contains n on the x axis
        int i = 0;
        int j = this.xs.length - 1;
        while (j - i > 1) {
            final int n2 = (i + j) / 2;
            if (n < this.xs[n2]) {
                j = n2;
            }
            else {
                i = n2;
            }
        }
        // Adjacent samples with equal x give zero width. Return the lower y instead of dividing by
        // zero.
        final float n3 = this.xs[j] - this.xs[i];
        if (n3 == 0.0f) {
            return this.ys[i];
        }
        // Fraction of the way from xs[i] to xs[j]. For example, xs of 0.4 and 0.6 with n = 0.45
        // gives 0.25.
        final float n4 = (n - this.xs[i]) / n3;
        final float n5 = this.ys[i];
        return ImageParcelConstructorMarker.interpolate(this.ys[j], n5, n4, n5);
    }
}
