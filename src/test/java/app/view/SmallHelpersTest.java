/*
 * Checks three small helpers under Robolectric: the layout-change check, the login helper's way of
 * ending its host activity, and two value helpers. Each test builds real framework objects in the
 * application context and asserts only on what comes out.
 */
package app.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import app.auth.FacebookLoginHelper;
import app.glide.util.StringConcat;
import data.cursor.ZeroLongThreadLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmallHelpersTest {
    @Test
    public void layoutChangingAnywhereInTheTree() {
        // The transition is set on the nested child and not on root, so the true result below
        // shows that the check looks down the view tree and not at root alone.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        LinearLayout inner = new LinearLayout(root.getContext());
        root.addView(inner);
        assertFalse(LayoutHelper.isLayoutChanging(root));
        inner.setLayoutTransition(new LayoutTransition() {
            @Override public boolean isChangingLayout() { return true; }
        });
        assertTrue(LayoutHelper.isLayoutChanging(root));
    }

    @Test
    public void loginHelperFinishesItsActivityOnlyWhileAdded() {
        // The fragment is not attached yet, so the first finishWithResult must leave the activity
        // running. Once commitNow attaches it, the same call finishes the activity with the given
        // result code and intent.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        FacebookLoginHelper helper = new FacebookLoginHelper(fragment);
        helper.finishWithResult(Activity.RESULT_OK, new Intent());
        assertFalse(activity.isFinishing());
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "login").commitNow();
        helper.finishWithResult(Activity.RESULT_OK, new Intent("done"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void plainValueHelpers() {
        // A fresh instance reads 0 before anything is set, and an int is joined to the string as
        // its decimal text.
        assertEquals(0L, new ZeroLongThreadLocal().get());
        assertEquals("a1", StringConcat.concat("a", 1));
    }
}
