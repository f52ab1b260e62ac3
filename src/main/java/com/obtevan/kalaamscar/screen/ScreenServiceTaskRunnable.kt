/*
 * Runs one of four jobs chosen by classId, each reading its inputs from the five captured values,
 * whose types depend on the job. Job 0 posts any pending crash report and then a log line to the
 * service link. Job 1 flushes and releases an AudioTrack, then signals release completion and
 * winds down the shared release executor. Job 2 runs an asynchronous controller command and
 * attaches a listener to its result. Any other id counts one finished artwork load; once all have
 * finished, it converts the media items into legacy queue items and sends them to the legacy
 * session.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.text.TextUtils
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.extractor.VorbisUtil
import androidx.media3.extractor.text.pgs.PgsParser
import androidx.media3.session.ConnectedControllersManager
import androidx.media3.session.LegacyConversions
import androidx.media3.session.MediaSessionLegacyStub
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda3`
import androidx.media3.session.legacy.MediaDescriptionCompat
import androidx.media3.session.legacy.MediaMetadataCompat
import androidx.media3.session.legacy.MediaSessionCompat
import com.obtevan.myandroidauto.IoLambda0
import com.google.common.base.`Splitter$1`
import com.google.common.util.concurrent.DirectExecutor
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.MathKt
import org.json.JSONObject

// Shared runnable for several tasks; classId selects which one runs with the captured values.
class ScreenServiceTaskRunnable(private val capture0: Any?, private val capture3: Any?, private val capture4: Any?, private val capture1: Any?, private val capture2: Any?, private val classId: Int) :
    java.lang.Runnable {

    /**
     * Builds the logging job with classId 0. The arguments are stored out of order, so run reads
     * them back by slot: crash from capture0, service from capture1, preferences from capture2,
     * level from capture3 and text from capture4.
     */
    constructor(crash: String?, service: ScreenService, preferences: SharedPreferences, level: String?, text: String) :
        this(crash, level, text, service, preferences, 0)

    override fun run() {
        when (classId) {
            0 -> {
                // The casts must match the slots filled by the secondary constructor; a value of
                // the wrong type fails here with ClassCastException.
                return postLog(this.capture0 as String?, this.capture1 as ScreenService, this.capture2 as SharedPreferences, this.capture3 as String?, this.capture4 as String)
            }
            1 -> {
                val audioTrack = capture0 as AudioTrack
                val shutdownListener = capture3 as `Splitter$1`?
                val handler = capture4 as Handler
                val audioTrackConfig = capture1 as AudioSink.AudioTrackConfig
                val releaseCompletion = capture2 as VorbisUtil.Mode
                try {
                    // flush drops any queued audio before release frees the track.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // This finally block runs even when flush or release throws, so the listener
                    // post, the completion signal and the pending count are settled either way.
                    // The listener is posted only when one was given and the handler's thread is
                    // still alive.
                    if (shutdownListener != null && handler.looper.thread.isAlive) {
                        handler.post(IoLambda0(shutdownListener, audioTrackConfig, 6))
                    }
                    releaseCompletion.open()
                    // The pending count is shared by every release job, so it is decremented under
                    // the lock. The job that brings it to zero shuts the executor down and sets
                    // the field to null.
                    synchronized(DefaultAudioSink.releaseExecutorLock) {
                        if (--DefaultAudioSink.pendingReleaseCount == 0) {
                            DefaultAudioSink.releaseExecutor.shutdown()
                            DefaultAudioSink.releaseExecutor = null
                        }
                    }
                }
            }
            2 -> {
                // Runs the command and, once its future completes, runs the listener on the
                // completing thread through DirectExecutor. The parser, both AtomicBooleans and
                // the controller record are handed to that listener.
                val parser = capture0 as PgsParser
                (capture3 as ConnectedControllersManager.AsyncCommand).run()
                    .addListener(
                        `MediaSessionStub$$ExternalSyntheticLambda3`(parser, capture4 as AtomicBoolean,
                            capture1 as ConnectedControllersManager.ConnectedControllerRecord, capture2 as AtomicBoolean, 1),
                        DirectExecutor.INSTANCE
                    )
            }
            else -> {
                val controllerCallback = capture0 as MediaSessionLegacyStub.ControllerLegacyCbForBroadcast
                val resultCount = capture3 as AtomicInteger
                val mediaItems = capture4 as ArrayList<*>
                val bitmapFutures = capture1 as ArrayList<*>
                val timeline = capture2 as Timeline
                // Builds the legacy queue once every artwork future has completed.
                if (resultCount.incrementAndGet() == mediaItems.size) {
                    val queueItems = ArrayList<MediaSessionCompat.QueueItem>()
                    // Items are paired with futures by index, so mediaItems needs at least as many
                    // entries as bitmapFutures, in the same order.
                    for (i in 0 until bitmapFutures.size) {
                        val future = bitmapFutures[i] as ListenableFuture<*>?
                        var bitmap: Bitmap? = null
                        // A null future means the item has no artwork, and bitmap stays null.
                        if (future != null) {
                            try {
                                bitmap = MathKt.getDone(future) as Bitmap?
                            } catch (e: Exception) {
                                // A cancelled or failed artwork load is logged and the item is
                                // sent without a bitmap. Any other exception is rethrown and
                                // aborts the whole queue.
                                if (e !is CancellationException && e !is ExecutionException) throw e
                                synchronized(Log.lock) {
                                    android.util.Log.d("MediaSessionLegacyStub", Log.appendThrowableString("Failed to get bitmap", e))
                                }
                                bitmap = null
                            }
                        }
                        val item = mediaItems[i] as MediaItem
                        // An empty media id is sent as null.
                        val mediaId = if (item.mediaId == "") null else item.mediaId
                        val metadata = item.mediaMetadata
                        var extras = metadata.extras
                        if (extras != null) {
                            // The extras are copied so the keys added below do not change the
                            // item's own metadata bundle.
                            extras = Bundle(extras)
                        }
                        val folderType = metadata.folderType
                        // A folder type of -1 is treated like no folder type.
                        val hasFolderType = folderType != null && folderType != -1
                        val mediaType = metadata.mediaType
                        val hasMediaType = mediaType != null
                        // A new bundle is made only when there is a key to store, so an item with
                        // neither type keeps null extras here.
                        if (hasFolderType || hasMediaType) {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            if (hasFolderType) {
                                // The folder type is converted through LegacyConversions before it
                                // is stored as a long.
                                extras.putLong("android.media.extra.BT_FOLDER_TYPE", LegacyConversions.convertToExtraBtFolderType(folderType!!))
                            }
                            if (hasMediaType) {
                                extras.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType!!.toLong())
                            }
                        }
                        val title = metadata.title
                        var displayTitle = metadata.displayTitle
                        val subtitle: CharSequence?
                        val description: CharSequence?
                        if (displayTitle == null) {
                            // Without a display title, take the first three non-empty texts in preferred order.
                            val texts = arrayOfNulls<CharSequence>(3)
                            var found = 0
                            var keyIndex = 0
                            // Keys are taken in PREFERRED_DESCRIPTION_ORDER until three texts are
                            // found or the keys run out. Keys without a mapping, and keys whose
                            // text is null or empty, are skipped. For example, if only two keys
                            // have text, the first becomes the display title, the second the
                            // subtitle, and description stays null.
                            while (found < 3) {
                                val order = MediaMetadataCompat.PREFERRED_DESCRIPTION_ORDER
                                if (keyIndex >= order.size) {
                                    break
                                }
                                val key = order[keyIndex]
                                keyIndex++
                                val text: CharSequence? = when (key) {
                                    "android.media.metadata.ARTIST" -> metadata.artist
                                    "android.media.metadata.WRITER" -> metadata.writer
                                    "android.media.metadata.COMPOSER" -> metadata.composer
                                    "android.media.metadata.ALBUM" -> metadata.albumTitle
                                    "android.media.metadata.TITLE" -> title
                                    "android.media.metadata.ALBUM_ARTIST" -> metadata.albumArtist
                                    else -> null
                                }
                                if (!TextUtils.isEmpty(text)) {
                                    texts[found] = text
                                    found++
                                }
                            }
                            displayTitle = texts[0]
                            subtitle = texts[1]
                            description = texts[2]
                        } else {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            // When a display title is shown, the plain title travels in the extras
                            // under its own key.
                            extras.putCharSequence("androidx.media3.mediadescriptioncompat.title", title)
                            subtitle = metadata.subtitle
                            description = metadata.description
                        }
                        val mediaUri = item.requestMetadata.mediaUri
                        val descriptionCompat = MediaDescriptionCompat(mediaId, displayTitle, subtitle,
                            description, bitmap, metadata.artworkUri, extras, mediaUri)
                        // Queue ids are the positions 0, 1, 2 and so on, in bitmapFutures order.
                        val queueId = if (i == -1) -1L else i.toLong()
                        queueItems.add(MediaSessionCompat.QueueItem(descriptionCompat, queueId))
                    }
                    if (Util.SDK_INT < 21) {
                        // Older platforms cap the binder transaction size, so stop before it is exceeded.
                        val sentItems = ArrayList<MediaSessionCompat.QueueItem>()
                        // Each item is written to a scratch parcel. The item that brings the
                        // running size to 262144 bytes or more is dropped together with every
                        // later item, so only a leading run of the queue is sent.
                        val parcel = Parcel.obtain()
                        try {
                            for (queueItem in queueItems) {
                                parcel.writeParcelable(queueItem, 0)
                                if (parcel.dataSize() >= 262144) {
                                    break
                                }
                                sentItems.add(queueItem)
                            }
                        } finally {
                            // The parcel is recycled even if a write throws.
                            parcel.recycle()
                        }
                        // The sent count is compared with the timeline's window count, not with
                        // the number of built queue items.
                        if (sentItems.size != timeline.windowCount) {
                            Log.i("MediaSessionLegacyStub", "Sending " + sentItems.size + " items out of " + timeline.windowCount)
                        }
                        // Hands the list to the sessionCompat of the MediaSessionLegacyStub that
                        // encloses controllerCallback.
                        MediaSessionLegacyStub.`_access$500`((controllerCallback.`this$0` as MediaSessionLegacyStub).sessionCompat, sentItems)
                    } else {
                        // On these platforms the full queue is sent without a size check.
                        MediaSessionLegacyStub.`_access$500`((controllerCallback.`this$0` as MediaSessionLegacyStub).sessionCompat, queueItems)
                    }
                }
            }
        }
    }

    /**
     * Sends a pending crash report first and then the given log line. The crash text is the
     * content of crash.txt in the files directory, cut to 4000 characters. If that file is missing
     * or cannot be read, the crash string with a fixed app label is used instead.
     */
    private fun postLog(crash: String?, service: ScreenService, prefs: SharedPreferences, level: String?, text: String) {
        if (crash != null) {
            var trace: String? = null
            try {
                val f = File(service.filesDir, "crash.txt")
                if (f.exists()) trace = f.readText()
            } catch (_: Exception) {
            }
            try {
                service.link.post(
                    "/log",
                    JSONObject().put("level", "crash")
                        .put("text", (trace?.take(4000) ?: "$crash (com.mycarconnect.car 0.231)"))
                )
                // The crash entry is removed from preferences only after the post succeeds, so a
                // failed post leaves it stored. The return on failure also skips the ordinary log
                // line.
                prefs.edit().remove("crash").apply()
            } catch (_: Exception) {
                return
            }
        }
        // A failure to post the ordinary log line is ignored.
        try { service.link.post("/log", JSONObject().put("level", level).put("text", text)) } catch (_: Exception) {}
    }
}
