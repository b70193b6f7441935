/*
 * Manages a MaterialButton's background: it keeps shape, inset, stroke, tint, ripple and elevation
 * settings, builds a layered drawable from them in updateInternalBackground, and installs it
 * through MaterialButton's package-private setInternalBackground by reflection. On API 21+ the
 * result is a RippleDrawable whose content is an InsetDrawable around a LayerDrawable of stroke
 * and fill shapes; earlier, an InsetDrawable around stroke, fill and ripple-compat layers. The
 * getters and updateStroke find drawables by these layer positions and return null or do nothing
 * until a first build.
 */
package ui.material.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.Dimension;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleDrawableCompat;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MaterialButtonHelper {

  @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
  public static final boolean isApi21OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  /**
   * True only on API 21 and 22, where setShapeAppearance rebuilds the whole background instead of
   * reshaping existing layers.
   */
  public static final boolean isApi21Only = isApi21OrLater && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;

  public final MaterialButton button;

  public ShapeAppearanceModel shapeAppearance;

  public int insetLeft;
  public int insetRight;
  public int insetTop;
  public int insetBottom;
  public int cornerRadius;
  public int strokeWidth;

  public PorterDuff.Mode backgroundTintMode;
  public ColorStateList backgroundTint;
  public ColorStateList strokeColor;
  public ColorStateList rippleColor;
  public Drawable rippleMask;

  /**
   * Null until updateInternalBackground; on API 21+ it holds the RippleDrawable itself, earlier
   * the inner LayerDrawable.
   */
  public LayerDrawable backgroundLayer;

  public int elevation;

  public boolean toggleCheckedStateOnClick = false;

  public boolean hasStrokeColor = false;
  /**
   * When true, updateInsets and the API 21-22 branch of setShapeAppearance keep the current
   * background.
   */
  public boolean skipBackgroundUpdate = false;
  public boolean pendingUpdate = false;

  public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeAppearance) {
    this.button = button;
    this.shapeAppearance = shapeAppearance;
  }

  public final Shapeable getShapeable() {
    // More than two layers is the pre-21 layout, whose layer 2 is the ripple mask; with exactly
    // two, layer 1 of a RippleDrawable is the mask added after its content.
    if (backgroundLayer != null && backgroundLayer.getNumberOfLayers() > 1) {
      return backgroundLayer.getNumberOfLayers() > 2
          ? (Shapeable) backgroundLayer.getDrawable(2)
          : (Shapeable) backgroundLayer.getDrawable(1);
    }

    return null;
  }

  /**
   * forceTransparent picks the transparent stroke layer at index 0, otherwise the filled
   * background at index 1; on API 21+ layer 0 is first unwrapped from InsetDrawable to the inner
   * LayerDrawable.
   */
  public final MaterialShapeDrawable getMaterialShapeDrawable(boolean forceTransparent) {
    if (backgroundLayer == null || backgroundLayer.getNumberOfLayers() <= 0) {
      return null;
    }

    if (isApi21OrLater) {
      return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) backgroundLayer
              .getDrawable(0))
                      .getDrawable())
      .getDrawable(!forceTransparent ? 1 : 0);
    } else {
      return (MaterialShapeDrawable) backgroundLayer.getDrawable(
              !forceTransparent ? 1 : 0);
    }
  }

  public final void setRippleColor(ColorStateList rippleColor) {
    // Compared by reference, so an equal but distinct ColorStateList still triggers the update.
    if (this.rippleColor != rippleColor) {
      this.rippleColor = rippleColor;
      // Only an already built ripple background is recoloured; otherwise the stored color takes
      // effect at the next updateInternalBackground.
      if (isApi21OrLater && (button.getBackground() instanceof RippleDrawable)) {
        ((RippleDrawable) button.getBackground())
            .setColor(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
      } else if (!isApi21OrLater && button.getBackground() instanceof RippleDrawableCompat) {
        ((RippleDrawableCompat) button.getBackground())
            .setTintList(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
      }
    }
  }

  public final void setShapeAppearance(ShapeAppearanceModel shapeAppearance) {
    this.shapeAppearance = shapeAppearance;
    // Rebuilding installs a new background, which can change the view's padding, so the padding is
    // saved first and restored after.
    if (isApi21Only && !skipBackgroundUpdate) {
      /* save old padding values */
      final int paddingStart = ViewCompat.getPaddingStart(button);
      final int paddingTop = button.getPaddingTop();
      final int paddingEnd = ViewCompat.getPaddingEnd(button);
      final int paddingBottom = button.getPaddingBottom();

      /* update button's internal background */
      updateInternalBackground();

      /* set old padding to the button */
      ViewCompat.setPaddingRelative(button, paddingStart, paddingTop, paddingEnd, paddingBottom);
    } else {
      // Elsewhere the new model is pushed into the fill, the stroke layer and the mask, each only
      // if present.
      if (getMaterialShapeDrawable(false) != null) {
        getMaterialShapeDrawable(false).setShapeAppearanceModel(shapeAppearance);
      }

      if (getMaterialShapeDrawable(true) != null) {
        getMaterialShapeDrawable(true).setShapeAppearanceModel(shapeAppearance);
      }

      if (getShapeable() != null) {
        getShapeable().setShapeAppearanceModel(shapeAppearance);
      }
    }
  }

  public final void updateInsets(@Dimension int insetTop, @Dimension int insetBottom) {
    final int paddingStart = ViewCompat.getPaddingStart(button);
    final int paddingTop = button.getPaddingTop();
    final int paddingEnd = ViewCompat.getPaddingEnd(button);
    final int paddingBottom = button.getPaddingBottom();
    final int oldInsetTop = this.insetTop;
    final int oldInsetBottom = this.insetBottom;
    // Stored before the rebuild because updateInternalBackground reads them for the InsetDrawable.
    this.insetBottom = insetBottom;
    this.insetTop = insetTop;

    if (!skipBackgroundUpdate) {
      updateInternalBackground();
    }

    // Vertical padding moves by the inset change so the content keeps its distance from the inset
    // background edge; e.g. paddingTop 20 with insetTop going from 6 to 4 becomes 18.
    ViewCompat.setPaddingRelative(
        button,
        paddingStart,
        paddingTop + insetTop - oldInsetTop,
        paddingEnd,
        paddingBottom + insetBottom - oldInsetBottom);
  }

  public final void updateInternalBackground() {
    // Fill layer: tinted with backgroundTint, keeping the default tint mode when none is set, and
    // outlined with the configured stroke.
    final MaterialShapeDrawable buttonBackgroundDrawable =
        new MaterialShapeDrawable(shapeAppearance);
      buttonBackgroundDrawable.initializeElevationOverlay(button.getContext());
      DrawableCompat.setTintList(buttonBackgroundDrawable, backgroundTint);
    if (backgroundTintMode != null) {
      DrawableCompat.setTintMode(buttonBackgroundDrawable, backgroundTintMode);
    }
    buttonBackgroundDrawable.setStroke(strokeWidth, strokeColor);

    // Sits beneath the fill with a transparent body; its stroke is colorSurface when
    // hasStrokeColor is set, else invisible.
    final MaterialShapeDrawable buttonStrokeDrawable = new MaterialShapeDrawable(shapeAppearance);
    buttonStrokeDrawable.setTint(Color.TRANSPARENT);
    buttonStrokeDrawable.setStroke(
        strokeWidth, hasStrokeColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT);

    final Drawable buttonDrawable;

    if (isApi21OrLater) {
      rippleMask = new MaterialShapeDrawable(shapeAppearance);
      // Opaque white mask limits the ripple to the button's shape.
      DrawableCompat.setTint(rippleMask, Color.WHITE);

      final ColorStateList rippleColorStateList = RippleUtils.sanitizeRippleDrawableColor(rippleColor);

      final LayerDrawable rippleBackgroundDrawable =
          new LayerDrawable(new Drawable[]{buttonStrokeDrawable, buttonBackgroundDrawable});

      InsetDrawable insetDrawable =
          new InsetDrawable(
                  rippleBackgroundDrawable,
                  this.insetLeft,
                  this.insetTop,
                  this.insetRight,
                  this.insetBottom);

      RippleDrawable rippleDrawable = new RippleDrawable(
              rippleColorStateList,
              insetDrawable,
              rippleMask);

      buttonDrawable = rippleDrawable;
      // Stored as the RippleDrawable, so the getters unwrap its layer 0 to reach the shapes.
      backgroundLayer = rippleDrawable;
    } else {
      // Before API 21 the ripple comes from a compat drawable tinted with the ripple color, placed
      // as the top layer.
      rippleMask = new RippleDrawableCompat(shapeAppearance);
      DrawableCompat.setTintList(rippleMask, RippleUtils.sanitizeRippleDrawableColor(rippleColor));

      backgroundLayer =
          new LayerDrawable(
              new Drawable[] {
                buttonStrokeDrawable,
                buttonBackgroundDrawable,
                rippleMask
              });

      buttonDrawable = new InsetDrawable(backgroundLayer, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
    }

    // Fails with IllegalStateException if the method cannot be found or invoked.
    try { // MaterialButton keeps setInternalBackground package-private
      java.lang.reflect.Method setInternalBackground = MaterialButton.class.getDeclaredMethod("setInternalBackground", Drawable.class);
      setInternalBackground.setAccessible(true);
      setInternalBackground.invoke(button, buttonDrawable);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    // Set after install, on the fill layer reached through the new backgroundLayer.
    final MaterialShapeDrawable buttonMaterialShapeDrawable = getMaterialShapeDrawable(false);
    if (buttonMaterialShapeDrawable != null) {
      buttonMaterialShapeDrawable.setElevation(elevation);
    }
  }

  public final void updateStroke() {
    // Restrokes existing layers without rebuilding; does nothing before the first build, and
    // touches the stroke layer only when the fill layer exists.
    final MaterialShapeDrawable buttonBackgroundDrawable = getMaterialShapeDrawable(false);
    final MaterialShapeDrawable strokeDrawable = getMaterialShapeDrawable(true);

    if (buttonBackgroundDrawable != null) {
      buttonBackgroundDrawable.setStroke(strokeWidth, strokeColor);

      if (strokeDrawable != null) {
        strokeDrawable.setStroke(
            strokeWidth,
            hasStrokeColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT);
      }
    }
  }
}
