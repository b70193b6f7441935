/*
 * Builds a two-segment path from (0,0) through (0.5,0.8) to (1,1). It checks that the interpolator
 * reads y off the path at a given x, and that inputs outside 0 to 1 clamp to the path's ends.
 * Native graphics mode gives Path real geometry to measure.
 */
package ui.animation;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathProgressInterpolatorTest {
    @Test
    public void followsThePathAndClampsItsEnds() {
        Path path = new Path();
        path.lineTo(0.5f, 0.8f);
        path.lineTo(1f, 1f);
        PathProgressInterpolator interpolator = new PathProgressInterpolator(path);
        // At x 0.25, halfway along the first segment, y is 0.4. At 0.75, halfway along the second,
        // y is 0.8 + 0.1 = 0.9.
        assertEquals(0.4f, interpolator.getInterpolation(0.25f), 0.005f);
        assertEquals(0.9f, interpolator.getInterpolation(0.75f), 0.005f);
        assertEquals(0f, interpolator.getInterpolation(-1f), 0f);
        assertEquals(1f, interpolator.getInterpolation(2f), 0f);
    }
}
