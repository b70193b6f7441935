/*
 * Drives PlaylistView in Robolectric with a three-item PlaylistPlayer whose media are faked by
 * registering tags, durations and failures with the shadow metadata retriever and the shadow media
 * player. Because the view is constructed in code rather than inflated, addChildren must attach
 * the list and controller with their ids before onFinishInflate is called. row() renders one
 * adapter row as "top | bottom | time | playing". The test checks row text for a tagged track, an
 * untagged track and a non-audio file, then presses the controller's previous, play/pause and next
 * children and taps rows, including stepping past an item that fails to play.
 */
package com.alvavex.svenbenny.applib.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistViewTest {

    /** Two tracks: "Alpha" by Ann (3:05), and one with no tags (1:02:05); then a file that isn't audio. */
    public static PlaylistPlayer threeItemPlayer() {
        // These paths are only keys into the shadow registries, and no files are read.
        String a = "/music/a.mp3", b = "/music/b.mp3", c = "/music/c.txt";
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_TITLE, "Alpha");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        // Durations are in milliseconds: 185000 is 3 min 5 s, shown as "03:05", and 3725000 for b
        // is 1 h 2 min 5 s, shown as "1:02:05".
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        ShadowMediaMetadataRetriever.addMetadata(b, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // The player shadow needs its own registration for each source, here with the same
        // duration and a zero second argument.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        // c fails in both the retriever and the player, which gives an all-unknown "00:00" row and
        // an item that cannot play.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(c), new IllegalArgumentException("not audio"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(c), new IOException("not audio"));
        return new PlaylistPlayer(Arrays.asList(new PlaylistItem(a), new PlaylistItem(b), new PlaylistItem(c)));
    }

    /** The children the view's XML gives it: the list and the media controller. */
    public static ListView addChildren(ViewGroup view) {
        ListView list = new ListView(view.getContext());
        list.setId(R.id.playlistList);
        AlvavexMediaControllerView controller = new AlvavexMediaControllerView(view.getContext());
        controller.setId(R.id.playlistMediaController);
        view.addView(list);
        view.addView(controller);
        return list;
    }

    /** Top line, bottom line, time and indicator visibility of a row. */
    public static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so every call
        // reflects the current playing state.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.playlistItemTextTopLine)).getText() + " | "
                + ((TextView) row.findViewById(R.id.playlistItemTextBottomLine)).getText() + " | "
                + ((TextView) row.findViewById(R.id.playlistItemTotalTime)).getText() + " | "
                + (row.findViewById(R.id.playlistItemPlayingIndicator).getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsRowsAndPlaysPausesAndSkips() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlaylistView view = new PlaylistView(activity);
        ListView list = addChildren(view);
        // The children are already attached at this point, so the lookups onFinishInflate makes
        // can find them.
        view.onFinishInflate();
        PlaylistPlayer player = threeItemPlayer();
        view.setPlayer(player);
        ViewGroup controller = view.findViewById(R.id.playlistMediaController);

        // The missing album is filled with "Unknown album" inside the bottom line, which is
        // "artist - album".
        assertEquals("Alpha | Ann - Unknown album | 03:05 | false", row(list, 0));
        assertEquals("Unknown title | Unknown artist - Unknown album | 1:02:05 | false", row(list, 1));
        assertEquals("Unknown title | Unknown artist - Unknown album | 00:00 | false", row(list, 2));

        // The controller's children are used by index: 0 is previous, 1 is play/pause and 2 is
        // next.
        controller.getChildAt(1).performClick(); // play: not started yet, so the first track
        assertTrue(player.isPlaying());
        assertEquals("Alpha | Ann - Unknown album | 03:05 | true", row(list, 0));
        controller.getChildAt(2).performClick(); // next
        assertEquals(1, player.getCurrentItemIndex());
        assertTrue(row(list, 1).endsWith("true"));
        controller.getChildAt(0).performClick(); // previous
        assertEquals(0, player.getCurrentItemIndex());
        controller.getChildAt(1).performClick(); // pause
        assertFalse(player.isPlaying());
        // The position argument selects the row; the view argument is null, so only the position
        // matters to the view's handler.
        list.performItemClick(null, 0, 0); // tapping the current row resumes it
        assertTrue(player.isPlaying());
        list.performItemClick(null, 0, 0); // and pauses it again
        assertFalse(player.isPlaying());
        list.performItemClick(null, 1, 1); // another row plays that row
        assertEquals(1, player.getCurrentItemIndex());
        assertTrue(player.isPlaying());
        // Next from index 1 moves to index 2 even though that file fails, so the index advances
        // while nothing plays.
        controller.getChildAt(2).performClick(); // next: the file that isn't audio plays nothing
        assertEquals(2, player.getCurrentItemIndex());
        assertFalse(player.isPlaying());
        // With three items, next from index 2 wraps around to index 0, and the first track plays
        // again.
        controller.getChildAt(2).performClick(); // and next goes on past it, to the first track
        assertEquals(0, player.getCurrentItemIndex());
        assertTrue(player.isPlaying());
    }
}
