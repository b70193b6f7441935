/*
 * Holds a LinearLayoutManager, a shared margin params instance set to MATCH_PARENT, and a
 * recursive check for layout transitions running anywhere in a view tree.
 */
package app.view;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class LayoutHelper {
    /**
     * A single shared instance, so a caller that changes it changes it for every user.
     */
    public static final ViewGroup.MarginLayoutParams MATCH_PARENT_PARAMS;
    public LinearLayoutManager layoutManager;

    static {
        // MATCH_PARENT for both width and height. The margins are set to zero explicitly.
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMargins(0, 0, 0, 0);
        MATCH_PARENT_PARAMS = marginLayoutParams;
    }

    public LayoutHelper(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Searches depth-first and returns true as soon as this group or any descendant has a
     * LayoutTransition that is changing layout. A view that is not a ViewGroup is a leaf and
     * returns false.
     */
    public static boolean isLayoutChanging(View parent) {
        if (!(parent instanceof ViewGroup)) {
            return false;
        }

        ViewGroup viewGroup = (ViewGroup) parent;
        LayoutTransition layoutTransition = viewGroup.getLayoutTransition();
        if (layoutTransition != null && layoutTransition.isChangingLayout()) {
            return true;
        }

        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (isLayoutChanging(viewGroup.getChildAt(i))) {
                return true;
            }
        }

        return false;
    }
}
