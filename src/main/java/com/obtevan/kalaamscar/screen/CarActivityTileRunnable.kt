/*
 * Runs one of three jobs picked by the constructor, which sets classId and stores its arguments in
 * the slots that run casts them back from. Job 0 fetches the YouTube browse list through
 * service.link and posts a job-2 instance to the UI thread with the result, or null. Job 2
 * rebuilds the bar from the "yt|" tiles. Job 1 adds media items to a session's player, then
 * reports the controller's interaction as finished.
 */
package com.obtevan.kalaamscar.screen

import android.util.SparseBooleanArray
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionImpl
import androidx.media3.session.MediaSessionLegacyStub
import com.google.common.base.Splitter
import com.mycarconnect.car.R
import org.json.JSONArray

// Loads the YouTube browse list off the UI thread and fills the tiles panel
// with it; also adds media items to a session's player.
class CarActivityTileRunnable private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val index: Int
) : Runnable {

    constructor(service: ScreenService, activity: CarActivity, ytPanel: LinearLayout, index: Int) :
        this(0, service, activity, ytPanel, index)

    constructor(splitter: Splitter, index: Int, items: List<MediaItem>, controller: MediaSession.ControllerInfo) :
        this(1, splitter, items, controller, index)

    constructor(activity: CarActivity, container: LinearLayout, tiles: JSONArray?, index: Int) :
        this(2, tiles, activity, container, index)

    override fun run() {
        when (classId) {
            0 -> {
                val service = first as ScreenService
                val activity = second as CarActivity
                var tiles: JSONArray? = null
                try {
                    // Any failure in the request or in parsing leaves tiles null; job 2 still runs
                    // and treats that as no tiles.
                    tiles = JSONArray(service.link.request("GET", "/browse?parent=youtube", null, 5000))
                } catch (_: Exception) {
                }
                activity.runOnUiThread(CarActivityTileRunnable(activity, third as LinearLayout, tiles, index))
            }
            1 -> {
                val service = first as Splitter
                val strategy = service.strategy as MediaSessionLegacyStub
                val items = second as List<MediaItem>
                // An index of -1 appends the items at the end; any other value inserts them at
                // that position.
                if (index == -1) {
                    strategy.sessionImpl.playerWrapper.addMediaItems(items)
                } else {
                    strategy.sessionImpl.playerWrapper.addMediaItems(index, items)
                }
                val service2: MediaSessionImpl = strategy.sessionImpl
                val set = SparseBooleanArray()
                set.append(20, true)
                val commands = Player.Commands.EMPTY
                service2.onPlayerInteractionFinishedOnHandler(third as MediaSession.ControllerInfo)
            }
            else -> {
                val tiles = first as JSONArray?
                val activity = second as CarActivity
                // Index 0 closes the whole panel with a toast when no tile matches; any other
                // index only hides the YouTube label and scroll.
                val fromBackend = index != 0
                // If the panel has been hidden meanwhile, the list is dropped and no view changes.
                if (activity.tilesPanel.visibility == View.VISIBLE) {
                    val bar = third as LinearLayout
                    bar.removeAllViews()
                    var yt = 0
                    if (tiles != null) for (i in 0 until tiles.length()) {
                        val tile = tiles.getJSONObject(i)
                        val id = tile.optString("id")
                        if (id.startsWith("yt|")) {
                            yt++
                            val url = "youtu.be/" + id.removePrefix("yt|").substringBefore('|')
                            val title = tile.optString("title").takeUnless { it.isBlank() || it == "YouTube" }
                            // A blank title or one equal to "YouTube" counts as none, so ytRow
                            // gets the url as its first argument and an empty string as its
                            // second.
                            bar.addView(activity.ytRow(title ?: url, if (title == null) "" else url, id))
                        }
                    }
                    // Only "yt|" tiles are counted, so a list holding only other tiles counts as
                    // empty.
                    if (yt == 0) {
                        // Nothing to show: close the whole panel, or just hide the YouTube row.
                        if (!fromBackend) {
                            activity.tilesPanel.visibility = View.GONE
                            Toast.makeText(activity, R.string.no_tiles, Toast.LENGTH_LONG).show()
                        } else {
                            activity.findViewById<View>(R.id.ytLabel).visibility = View.GONE
                            activity.findViewById<View>(R.id.ytScroll).visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
