/*
 * Sets fields on a MaterialButtonHelper directly, then checks that updateInternalBackground
 * installs a ripple over shape drawables carrying those values. Later shape and stroke updates are
 * expected to reach those same drawables in place. New insets are expected to rebuild the fill
 * drawable while adding to the button's padding.
 */
package ui.material.button;

import static org.junit.Assert.*;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaterialButtonHelperTest {
    @Test
    public void buildsAndUpdatesTheButtonBackground() {
        // Material components require a MaterialComponents theme on the context; the button's
        // constructor throws without one.
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light));
        ShapeAppearanceModel rounded = ShapeAppearanceModel.builder().setAllCornerSizes(8f).build();
        MaterialButtonHelper helper = new MaterialButtonHelper(button, rounded);
        helper.backgroundTint = ColorStateList.valueOf(Color.RED);
        helper.strokeColor = ColorStateList.valueOf(Color.BLUE);
        helper.strokeWidth = 3;
        helper.elevation = 4;
        helper.hasStrokeColor = true;
        // Clears earlier logs, so the check below sees only what this update logs.
        ShadowLog.clear();

        helper.updateInternalBackground();
        assertTrue(button.getBackground() instanceof RippleDrawable);
        // The ripple is the helper's backgroundLayer and is itself the button's background.
        assertSame(helper.backgroundLayer, button.getBackground());
        MaterialShapeDrawable fill = helper.getMaterialShapeDrawable(false);
        assertEquals(3f, fill.getStrokeWidth(), 0f);
        assertEquals(4f, fill.getElevation(), 0f);
        // The drawable selected by true gets the same stroke width, 3.
        assertEquals(3f, helper.getMaterialShapeDrawable(true).getStrokeWidth(), 0f);
        // set as the button's own background: MaterialButton warns when an outside one replaces it
        assertTrue(ShadowLog.getLogsForTag("MaterialButton").isEmpty());

        ShapeAppearanceModel square = ShapeAppearanceModel.builder().build();
        // Changing the shape updates the existing drawables in place: the fill captured earlier
        // now reports the square model.
        helper.setShapeAppearance(square);
        assertSame(square, fill.getShapeAppearanceModel());
        assertSame(square, helper.getMaterialShapeDrawable(true).getShapeAppearanceModel());
        assertSame(square, ((MaterialShapeDrawable) helper.getShapeable()).getShapeAppearanceModel());

        helper.strokeWidth = 6;
        // The new width, 6, reaches the same fill object without it being rebuilt.
        helper.updateStroke();
        assertEquals(6f, fill.getStrokeWidth(), 0f);

        button.setPadding(0, 10, 0, 10);
        // Insets add to the existing padding: 10 + 4 = 14 on top and 10 + 6 = 16 at the bottom.
        // The background is rebuilt, so the earlier fill is no longer the current one.
        helper.updateInsets(4, 6);
        assertEquals(14, button.getPaddingTop());
        assertEquals(16, button.getPaddingBottom());
        assertNotSame(fill, helper.getMaterialShapeDrawable(false));
    }
}
