/*
 * Checks the share submenu AlvaVexShareActionProvider builds from the package manager's matches
 * for a text share. Five fake targets are registered for the share Intent. The provider gets a
 * history file, a listener and the Intent, and onPrepareSubMenu fills a submenu whose overflow
 * item lists every target. Choosing one there must start it with the shared text and move it to
 * the front.
 */
package com.alvavex.svenbenny.applib.hacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlvaVexShareActionProviderTest {

    @Test
    public void shareMenuListsRecentTargetsAndSeeAllAndStartsTheChosenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "issue");
        // Five targets so the list overflows: four are shown directly, and the fifth is reachable
        // only through "See all".
        for (int i = 0; i < 5; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.target" + i;
            info.activityInfo.name = "org.example.target" + i + ".Share";
            info.nonLocalizedLabel = "Target " + i;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
        }
        AlvaVexShareActionProvider provider = new AlvaVexShareActionProvider(activity);
        // Choices are recorded in this history file, which the second onPrepareSubMenu reads to
        // reorder the targets.
        provider.setShareHistoryFileName("test_share_history.xml");
        List<Intent> selected = new ArrayList<>();
        provider.setOnShareTargetSelectedListener((source, intent) -> selected.add(intent));
        provider.setShareIntent(share);
        assertNotNull(provider.onCreateActionView());

        SubMenu menu = new MenuBuilder(activity).addSubMenu("share");
        provider.onPrepareSubMenu(menu);
        // four targets, then "See all" with all five
        assertEquals(5, menu.size());
        assertEquals("Target 0", menu.getItem(0).getTitle().toString());
        assertEquals("See all", menu.getItem(4).getTitle().toString());
        SubMenu all = menu.getItem(4).getSubMenu();
        assertEquals(5, all.size());

        // choose the fifth target from "See all": it is started and becomes the first target
        assertTrue(all.performIdentifierAction(4, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.target4.Share", started.getComponent().getClassName());
        assertEquals("issue", started.getStringExtra(Intent.EXTRA_TEXT));
        // The started Intent must carry CLEAR_WHEN_TASK_RESET, and the listener must have seen
        // exactly one selection.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0);
        assertEquals(1, selected.size());

        // Re-preparing the same menu rebuilds it from the history: the chosen Target 4 comes
        // first, and Target 0 moves to second.
        provider.onPrepareSubMenu(menu);
        assertEquals("Target 4", menu.getItem(0).getTitle().toString());
        assertEquals("Target 0", menu.getItem(1).getTitle().toString());
    }
}
