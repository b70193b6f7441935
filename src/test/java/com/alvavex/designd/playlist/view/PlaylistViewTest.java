/*
 * Plays a three-item playlist through PlaylistView's transport buttons and list rows, then checks
 * the player's state and which row shows as selected. The view is built in code, so a helper adds
 * its children and onFinishInflate is called by hand before setPlayer. Each row reads back as
 * "title | artist - album | duration | selected".
 */
package com.alvavex.designd.playlist.view;

import static com.alvavex.svenbenny.applib.views.PlaylistViewTest.addChildren;
import static com.alvavex.svenbenny.applib.views.PlaylistViewTest.row;
import static com.alvavex.svenbenny.applib.views.PlaylistViewTest.threeItemPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistViewTest {

    @Test
    public void showsRowsAndPlaysPausesAndSkips() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlaylistView view = new PlaylistView(activity);
        ListView list = addChildren(view);
        // Called only after addChildren, since the view normally gets this call once its inflated
        // children exist.
        view.onFinishInflate();
        PlaylistPlayer player = threeItemPlayer();
        view.setPlayer(player);
        ViewGroup controller = view.findViewById(R.id.playlistMediaController);

        // no row is selected before anything plays
        assertEquals("Alpha | Ann - Unknown album | 03:05 | false", row(list, 0));
        // Missing fields fall back to the "Unknown" labels. A duration past an hour gains an hours
        // field, as in 1:02:05, while shorter ones stay in mm:ss form.
        assertEquals("Unknown title | Unknown artist - Unknown album | 1:02:05 | false", row(list, 1));
        assertEquals("Unknown title | Unknown artist - Unknown album | 00:00 | false", row(list, 2));

        // By index, the controller's children are previous, play/pause and next.
        controller.getChildAt(1).performClick(); // play: not started yet, so the first track
        assertTrue(player.isPlaying());
        assertTrue(row(list, 0).endsWith("true"));
        controller.getChildAt(2).performClick(); // next
        assertEquals(1, player.getCurrentItemIndex());
        controller.getChildAt(0).performClick(); // previous
        assertEquals(0, player.getCurrentItemIndex());
        controller.getChildAt(1).performClick(); // pause: the selected row keeps its (play) icon
        assertFalse(player.isPlaying());
        assertTrue(row(list, 0).endsWith("true"));
        // performItemClick takes the row view, the position and the id; no row view is needed
        // here.
        list.performItemClick(null, 0, 0); // tapping the current row resumes it
        assertTrue(player.isPlaying());
        list.performItemClick(null, 1, 1); // another row plays that row
        assertEquals(1, player.getCurrentItemIndex());
    }
}
