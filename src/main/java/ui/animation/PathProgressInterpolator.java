/*
 * Animation interpolator that treats a path as a curve y = f(x). The constructor samples points
 * along the path once; each call binary-searches the sampled x values for the pair around the
 * input and interpolates between their y values. Inputs at or beyond 0 and 1 clamp to 0 and 1.
 */
package ui.animation;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

import util.LinearInterpolation;

public final class PathProgressInterpolator implements Interpolator {
    public final float[] xs;
    public final float[] ys;

    public PathProgressInterpolator(final Path path) {
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        final float length = pathMeasure.getLength();
        // One sample per 0.002 of path length plus an end point, e.g. length 1.5 gives 751 points.
        final int numPoints = (int)(length / 0.002f) + 1;
        this.xs = new float[numPoints];
        this.ys = new float[numPoints];
        final float[] position = new float[2];
        for (int i = 0; i < numPoints; ++i) {
            // Spacing by i * length / (numPoints - 1) puts the first sample at the path start and
            // the last at its end.
            pathMeasure.getPosTan(i * length / (numPoints - 1), position, null);
            this.xs[i] = position[0];
            this.ys[i] = position[1];
        }
    }

    @Override
    public final float getInterpolation(final float x) {
        if (x <= 0.0f) {
            return 0.0f;
        }
        if (x >= 1.0f) {
            return 1.0f;
        }
        // binary search for the sampled segment that contains x on the x axis
        int i = 0;
        // The search needs xs in ascending order, which holds only for a path whose x never
        // decreases.
        int j = this.xs.length - 1;
        while (j - i > 1) {
            final int mid = (i + j) / 2;
            if (x < this.xs[mid]) {
                j = mid;
            }
            else {
                i = mid;
            }
        }
        final float xRange = this.xs[j] - this.xs[i];
        // Two samples with the same x would divide by zero, so the start y is returned.
        if (xRange == 0.0f) {
            return this.ys[i];
        }
        // Fraction of the way from xs[i] to xs[j]. For example, xs of 0.4 and 0.6 with x = 0.45
        // gives 0.25.
        final float fraction = (x - this.xs[i]) / xRange;
        final float startY = this.ys[i];
        return LinearInterpolation.interpolate(this.ys[j], startY, fraction, startY);
    }
}
