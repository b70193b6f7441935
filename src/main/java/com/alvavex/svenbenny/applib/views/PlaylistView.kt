/*
 * A compound LinearLayout that lists the tracks of a PlaylistPlayer in a ListView and connects a
 * media controller footer to that same player. onFinishInflate finds the list and controller,
 * fills an adapter with each track's metadata and installs handlers that toggle the current track,
 * jump to a tapped one, or step to the next or previous one. setPlayer swaps the player, registers
 * this view as its state listener and reloads the adapter. The player's onStart, onPause and
 * onStop callbacks then move the highlighted row to the current item and refresh the controller.
 */
package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

/**
 * compound view which builds a playlist from
 * the passed in player object.
 * It also paints a media controller in the
 * footer plus a playlist item currently
 * playing notifier, as well
 * as custom media controller buttons for
 * NEXT and PREVIOUS track.
 *
 * Call setPlayer as soon as your player object is
 * ready.
 *
 */
class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle), AlvavexMediaPlayer.OnMediaStateChangedListener {

    private var mPlaylistListView: ListView? = null
    private var mPlaylistAdapter: PlaylistAdapter? = null
    private var mMediaController: AlvavexMediaControllerView? = null
    /**
     * Stays null until setPlayer runs. The state callbacks only arrive after setPlayer registers
     * this view, so they read it without a null check.
     */
    private var mPlayer: PlaylistPlayer? = null

    /**
     * INNER CLASS PlaylistAdapter ====================================
     */
    inner class PlaylistAdapter(context: Context, textViewResourceId: Int, private val mItems: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, mItems) {
        /**
         * The row drawn as selected. It starts at 0, so the first row is highlighted until
         * setSelectedIndex is called.
         */
        private var mSelectedIndex: Int = 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView offers one; otherwise it inflates a new row
            // without attaching it, because the ListView attaches it itself.
            val v: View = if (convertView != null) {convertView}
                          else                                          {val inflater = LayoutInflater.from(context)
                                                                        inflater.inflate(R.layout.playlist_item, parent, false) }
            val resources = this@PlaylistView.getResources()

            // ----- Set artist, album and title
            val md = mItems.get(position)

            val itemTextTopLine = v.findViewById<TextView>(R.id.playlistItemTextTopLine) as TextView
            val line1 = md.mTitle ?: resources.getString(R.string.playlist_unknown_title)
            itemTextTopLine.setText(line1)

            val itemTextBottomLine = v.findViewById<TextView>(R.id.playlistItemTextBottomLine) as TextView
            // Builds "artist separator album", putting a placeholder in for each missing part; for
            // example, a null album with artist "X" gives "X <separator> <unknown album>".
            val line2 = if (md.mArtist != null) {
                            md.mArtist + " " +
                            resources.getString(R.string.playlist_artist_album_separator) + " " +
                            ( if (md.mAlbum != null)     {md.mAlbum}
                                             else        {resources.getString(R.string.playlist_unknown_album)} )
                        }
                        else if (md.mAlbum != null) {resources.getString(R.string.playlist_unknown_artist) + " " +
                                                     resources.getString(R.string.playlist_artist_album_separator) + " " +
                                                     md.mAlbum}
                             else                   {resources.getString(R.string.playlist_unknown_artist) + " " +
                                                     resources.getString(R.string.playlist_artist_album_separator) + " " +
                                                     resources.getString(R.string.playlist_unknown_album)
                             }
            itemTextBottomLine.setText(line2)

            // ----- Set total time
            var duration: Int = 0
            // Any duration whose text is not an integer leaves duration at 0, which is shown as
            // 00:00.
            try {duration = md.mDuration.toString().toInt()} catch (e: NumberFormatException) {}
            // Converts milliseconds to whole seconds. For example, 3725000 ms gives 3725 s, which
            // is 1 h 2 min 5 s and prints "1:02:05"; 185000 ms prints "03:05".
            val duration_s = duration/1000
            val seconds = duration_s%60
            // Minutes wrap at 60 because hours are printed separately in the long format.
            val minutes = (duration_s/60)%60
            val hours = duration_s/3600
            var durationString = if (hours>0) {String.format("%d:%02d:%02d", hours, minutes, seconds) }
                                 else         {String.format("%02d:%02d", minutes, seconds) }
            val itemTotalTime = v.findViewById<TextView>(R.id.playlistItemTotalTime) as TextView
            itemTotalTime.setText(durationString)

            // ----- Set selected state
            val playingIndicator = v.findViewById<ImageView>(R.id.playlistItemPlayingIndicator) as ImageView

            var textColor = resources.getColor(R.color.playlist_text)

            // The playing indicator appears only while the player is playing, so a paused track
            // keeps its highlight but loses the indicator.
            if (mSelectedIndex == position) {
                if (mPlayer !!.isPlaying) {
                    playingIndicator.setVisibility(View.VISIBLE)
                    val playingGif = resources.getDrawable(R.drawable.playlist_item_playing)
                    playingIndicator.setImageDrawable(playingGif)
                }
                else                      {playingIndicator.setVisibility(View.INVISIBLE)}

                v.setBackgroundColor(resources.getColor(R.color.playlist_item_selected))

                // Both branches set the indicator, background and height, because rows are
                // recycled and would otherwise keep the look of a previously selected row.
                v.getLayoutParams().height = getResources().getDimension(R.dimen.playlistItem_height_selected).toInt()
                itemTextTopLine.setSelected(true)
                textColor = resources.getColor(R.color.playlist_text_selected)

                itemTextBottomLine.setSelected(true)
            }
            else {
                playingIndicator.setVisibility(View.INVISIBLE)
                v.setBackgroundColor(Color.TRANSPARENT)

                v.getLayoutParams().height = getResources().getDimension(R.dimen.playlistItem_height_unselected).toInt()
                itemTextTopLine.setSelected(false)

                itemTextBottomLine.setSelected(false)
            }

            // Set after the branch, so selected and unselected rows share one assignment and
            // textColor keeps its default unless the row is selected.
            itemTextTopLine.setTextColor(textColor)
            itemTextBottomLine.setTextColor(textColor)
            itemTotalTime.setTextColor(textColor)

            return v
        }
        /**
         * notifyDataSetChanged redraws every visible row, which clears the old highlight as well
         * as drawing the new one.
         */
        fun setSelectedIndex(idx: Int) {
            LogUtils.d(LOG_TAG, "setSelectedIndex " + idx)
            mSelectedIndex = idx
            notifyDataSetChanged()
        }
    }
    /**
     * END OF INNER CLASS PlaylistAdapter =================================
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // In the layout editor's preview, no player exists, so none of the wiring below is done.
        if (isInEditMode()) { return }

        mPlaylistListView = findViewById<ListView>(R.id.playlistList) as ListView

        val playlistItems = ArrayList<MediaMetaData>()

        // If setPlayer ran before inflation finished, its tracks are loaded here; otherwise the
        // adapter starts empty and setPlayer fills it later.
        if (mPlayer !== null) {
            val cnt = mPlayer !!.count()
            var i = 0
            while (i < cnt) {
                playlistItems.add(mPlayer !!.getMetadata(i))
                i++
            }
        }
        // The adapter keeps playlistItems as its backing list, the same list that mItems points
        // to, so clear and addAll in setPlayer change what getView reads.
        mPlaylistAdapter = PlaylistAdapter(context, R.layout.playlist_item, playlistItems)

        mPlaylistListView !!.setAdapter(mPlaylistAdapter)

        // ----- Set click listener for the playlist -------------------------------------------------------------
        mPlaylistListView !!.setOnItemClickListener { parent, v, position, id ->
            if (mPlayer == null) { return@setOnItemClickListener }
            // Tapping the current row toggles between pause and resume; tapping any other row
            // starts playing that track.
            if (mPlayer !!.getCurrentItemIndex() == position) {
                if (mPlayer !!.isPlaying) {mPlayer !!.pause();}
                else                          {mPlayer !!.start()}
            }
            else                                                 {mPlayer !!.play(position)}
        }

        mMediaController = findViewById<AlvavexMediaControllerView>(R.id.playlistMediaController) as AlvavexMediaControllerView
        // mPlayer may still be null here; setPlayer hands the real player to the controller later.
        mMediaController !!.setMediaPlayer(mPlayer)
        // The first listener moves to the next track and the second moves to the previous one.
        // Both do nothing while no player is set.
        mMediaController !!.setPrevNextListeners(View.OnClickListener {
            if (mPlayer != null) {mPlayer !!.playNext()}
        },
        View.OnClickListener {
            if (mPlayer != null) {mPlayer !!.playPrevious()}
        })
        if (mPlayer !== null) {
            mPlaylistAdapter !!.setSelectedIndex(mPlayer !!.getCurrentItemIndex())
        }

        // Once the player is initialized, the controller's own pause/resume toggle is used; before
        // that, playNext is called to get playback going.
        mMediaController !!.setPlayPauseButtonListener( View.OnClickListener { view ->
                if (mPlayer != null) { if (mPlayer !!.isInitialized()) mMediaController !!.doPauseResume()
                                       else                            mPlayer !!.playNext()
                                     }
        })
        // Makes the controller draw the current player state right away rather than waiting for
        // its own refresh.
        mMediaController !!.forceUpdate()
    }

    /**
     * onPause, onStart and onStop all do the same resync. Redrawing the rows also updates the
     * playing indicator, since getView reads isPlaying.
     */
    override fun onPause(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter !!.setSelectedIndex(mPlayer !!.getCurrentItemIndex())
        mMediaController !!.forceUpdate()
    }

    override fun onStart(mmp: AlvavexMediaPlayer) {
        LogUtils.d(LOG_TAG, "onStart")
        mPlaylistAdapter !!.setSelectedIndex(mPlayer !!.getCurrentItemIndex())
        mMediaController !!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        mPlaylistAdapter !!.setSelectedIndex(mPlayer !!.getCurrentItemIndex())
        mMediaController !!.forceUpdate()
    }

    /**
     * Attaches the player and refreshes the playlist
     * and the media controller.
     */
    fun setPlayer(player: PlaylistPlayer) {
        // Unregisters from the previous player so it no longer calls back into this view.
        if (mPlayer != null) {mPlayer !!.setOnMediaStateChangedListener(null)}
        mPlayer = player
        mPlayer !!.setOnMediaStateChangedListener( this )

        // The adapter exists only after onFinishInflate; before that, loading the tracks is left
        // to onFinishInflate.
        if (mPlaylistAdapter != null) {

            mPlaylistAdapter !!.clear()
            if(mPlayer != null) {
                val playlistItems = ArrayList<MediaMetaData>()
                val player       = mPlayer !!
                val cnt          = player.count()
                var i            = 0

                while (i < cnt) {
                    playlistItems.add(player.getMetadata(i))
                    i++
                }
                mPlaylistAdapter !!.addAll(playlistItems)
                // Selects the row only after the new tracks are added, so the highlighted index
                // refers to the new list.
                mPlaylistAdapter !!.setSelectedIndex(player.getCurrentItemIndex())
            }
        }
        // Before inflation the controller is not found yet; onFinishInflate passes it the player
        // then.
        if (mMediaController != null) {
            mMediaController !!.setMediaPlayer(mPlayer)
        }
    }
    companion object {
        private val LOG_TAG = "PlaylistView"
    }
}
