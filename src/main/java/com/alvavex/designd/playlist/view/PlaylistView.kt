/*
 * Shows the items of a PlaylistPlayer as a list next to a media controller and keeps the
 * highlighted row in step with playback. onFinishInflate looks up both child views and wires their
 * clicks and buttons to whatever player is set. setPlayer swaps the player, moving this view's
 * state listener from the old player to the new one and refilling the adapter. The onPause,
 * onStart and onStop callbacks re-highlight the current item and refresh the controller. setPlayer
 * and the callbacks dereference the controller and adapter with !!, so they need onFinishInflate
 * to have run first.
 */
package com.alvavex.designd.playlist.view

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

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView : LinearLayout, AlvavexMediaPlayer.OnMediaStateChangedListener {

    private var mediaController: AlvavexMediaControllerView? = null
    private var player: PlaylistPlayer? = null
    private var playlistAdapter: PlaylistAdapter? = null
    private var playlistListView: ListView? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In the layout editor it returns before any child lookup, so every field stays null
        // there.
        if (isInEditMode)
            return

        playlistListView = findViewById(R.id.playlistList)
        val playlistItemList = ArrayList<MediaMetaData>()
        // Copies the items of a player set before inflation; with no player the list starts empty
        // and setPlayer fills it later.
        player?.let { player ->
            for (i in 0..player.count()-1) {
                playlistItemList.add(player.getMetadata(i))
            }
        }

        playlistAdapter = PlaylistAdapter(context, R.layout.playlist_item, playlistItemList)
        playlistListView!!.setAdapter(playlistAdapter)
        // Tapping the row that is already current toggles pause and start; any other row jumps to
        // it. For example, with item 2 current and playing, tapping 2 pauses and tapping 4 calls
        // play(4).
        playlistListView!!.setOnItemClickListener { _, _, i, _ ->
            player?.let { player ->
                if (player.getCurrentItemIndex() == i) {
                    if (player.isPlaying())
                        player.pause()
                    else
                        player.start()
                } else {
                    player.play(i)
                }
            }
        }

        mediaController = findViewById(R.id.playlistMediaController)
        mediaController!!.setMediaPlayer(player)
        mediaController!!.setPrevNextListeners({ player?.playNext() }, {player?.playPrevious()})
        player?.let {player: PlaylistPlayer ->
            playlistAdapter?.setSelectedIndex(player.getCurrentItemIndex())
        }
        // An initialized player lets the controller toggle pause and resume; otherwise the button
        // starts playback through playNext.
        mediaController!!.setPlayPauseButtonListener({
            player?.let { player: PlaylistPlayer ->
                if (player.isInitialized()) {
                    mediaController?.doPauseResume()
                } else {
                    player.playNext()
                }
            }
        })

        mediaController!!.forceUpdate()
    }

    /**
     * Like onStart and onStop, it re-highlights the current index, using -1 (no row) when there is
     * no player. Redrawing the rows also swaps the play or pause icon.
     */
    override fun onPause(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.setSelectedIndex(player?.getCurrentItemIndex()  ?: -1)
        mediaController!!.forceUpdate()
    }

    override fun onStart(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.setSelectedIndex(player?.getCurrentItemIndex()  ?: -1)
        mediaController!!.forceUpdate()
    }

    override fun onStop(mmp: AlvavexMediaPlayer) {
        playlistAdapter!!.setSelectedIndex(player?.getCurrentItemIndex()  ?: -1)
        mediaController!!.forceUpdate()
    }


    fun setPlayer(newPlayer: PlaylistPlayer?) {
        // Detaches the old player first so it stops calling back into this view once it is
        // replaced.
        player?.let { it.setOnMediaStateChangedListener(null) }
        player = newPlayer
        newPlayer?.let { it.setOnMediaStateChangedListener(this) }
        // The adapter exists only after inflation; it is emptied even when newPlayer is null.
        playlistAdapter?.let { adapter: PlaylistAdapter ->
            adapter.clear()
            player?.also { player: PlaylistPlayer ->
                val itemList = ArrayList<MediaMetaData>()
                for (i in 0..player.count()-1) {
                    itemList.add(player.getMetadata(i))
                }
                adapter.addAll(itemList)
                adapter.setSelectedIndex(player.getCurrentItemIndex())
            }
        }
        mediaController!!.setMediaPlayer(player)
    }


    /**
     * Inner class so that getView can read the outer player to pick the indicator icon.
     */
    inner class PlaylistAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, items) {
        /**
         * Positions start at 0, so -1 matches no row and nothing is highlighted.
         */
        private var selectedIndex = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Reuses a recycled row when the ListView supplies one; otherwise it inflates a new
            // row against the parent without attaching it.
            var view = convertView ?:
                    LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false)

            val res = resources
            val item = items[position]
            var textColor = res.getColor(R.color.playlist_text)

            view.findViewById<TextView>(R.id.playlistItemTextTopLine)!!.apply topLine@{
                setText(item.mTitle ?: res.getString(R.string.playlist_unknown_title))
                view.findViewById<TextView>(R.id.playlistItemTextBottomLine)!!.apply bottomLine@{
                    // Builds "artist separator album", using placeholder strings for a missing
                    // artist, a missing album or both.
                    text = if (item.mArtist != null) {
                        item.mArtist + " " + res.getString(R.string.playlist_artist_album_separator) + " " +
                                if (item.mAlbum != null)
                                    item.mAlbum
                                else
                                    res.getString(R.string.playlist_unknown_album)
                    } else if (item.mAlbum != null) {
                        res.getString(R.string.playlist_unknown_artist) + " " + res.getString(R.string.playlist_artist_album_separator) + " " + item.mAlbum
                    } else {
                        res.getString(R.string.playlist_unknown_artist) + " " + res.getString(R.string.playlist_artist_album_separator) + " " + res.getString(R.string.playlist_unknown_album)
                    }

                    // Duration is given in milliseconds; a missing or malformed value counts as 0
                    var duration = 0
                    try {
                        duration = item.mDuration?.toInt() ?: 0
                    } catch (e: NumberFormatException) {
                    }

                    // Worked example: 3725000 ms gives 3725 s, which is 5 seconds, 2 minutes and 1
                    // hour, shown as "1:02:05". 185000 ms has no hours and shows as "03:05".
                    // Minutes wrap at 60 only because hours are shown on their own.
                    val totalSeconds = duration / 1000
                    val seconds = totalSeconds % 60
                    val minutes = totalSeconds / 60 % 60
                    val hours = totalSeconds / 3600
                    val totalText: String
                    if (hours > 0) {
                        totalText = String.format("%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        totalText = String.format("%02d:%02d", minutes, seconds)
                    }

                    view.findViewById<TextView>(R.id.playlistItemTotalTime)!!.apply {
                        setText(totalText)

                        val playIndicator = view.findViewById<ImageView>(R.id.playlistItemPlayingIndicator)!!

                        // Both branches set the indicator, background, height and selected state.
                        // A recycled row may come from the selected position and must lose that
                        // styling when it is reused for another row.
                        if (selectedIndex == position) {
                            val bgColor = res.getColor(R.color.playlist_item_selected)
                            textColor = res.getColor(R.color.playlist_text_selected)
                            // The icon shows the action a tap on this row would take: pause while
                            // playing, play otherwise.
                            if (player?.isPlaying() == true) {
                                playIndicator.visibility = View.VISIBLE
                                playIndicator.setImageDrawable(VectorDrawableCompat.create(res, R.drawable.ic_pause_black_24dp, null))
                            } else {
                                playIndicator.visibility = View.VISIBLE
                                playIndicator.setImageDrawable(VectorDrawableCompat.create(res, R.drawable.ic_play_arrow_black_24dp, null))
                            }
                            view.setBackgroundColor(bgColor)
                            // Edits the row's existing layout params in place. They are present
                            // because the row was inflated with the parent.
                            view.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_selected).toInt()
                            this@topLine.setSelected(true)
                            this@bottomLine.setSelected(true)
                        } else {
                            playIndicator.visibility = View.INVISIBLE
                            view.setBackgroundColor(Color.TRANSPARENT)
                            view.layoutParams.height = res.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                            this@topLine.setSelected(false)
                            this@bottomLine.setSelected(false)
                        }

                        // textColor holds the default colour unless the selected branch replaced
                        // it, so all three text views always get the same colour.
                        this@topLine.setTextColor(textColor)
                        this@bottomLine.setTextColor(textColor)
                        setTextColor(textColor)
                    }
                }
            }

            return view
        }

        /**
         * notifyDataSetChanged makes the ListView rebind its visible rows, which moves the
         * highlight and indicator to the new index.
         */
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
            notifyDataSetChanged()
        }
    }

    companion object {
        private val TAG = "PlaylistView"
    }

}
