/*
 * Takes a JSON state received with a command generation, a route version and an optional route
 * update, and writes it into ScreenService in one pass. It first leaves OBD-only mode and stores
 * OBD tile ids, dash order and OBD settings in shared preferences. It then merges live OBD data
 * into the object and makes that object the service state. After that it updates the route, light
 * mode, engine sound, phone audio and spoken announcements, and, for a matching even generation,
 * music volume, leveller and playback. A single notifyChanged at the end reports all of these
 * changes together.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.media3.common.BasePlayer
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayerImpl
import com.obtevan.myandroidauto.EngineSound
import obd.ObdLink
import org.json.JSONObject
import kotlin.math.MathKt

/** Applies a newly received state to the service. */
class ScreenServiceStateApplier(
    val service: ScreenService,
    val obj: JSONObject,
    val gen: Int,
    val routeVersion: Int,
    val routeUpdate: Pair<*, *>?
) : Runnable {

    /**
     * Order matters: live OBD data is put into obj before obj becomes service.state, so the stored
     * state carries the car's own OBD values.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        service.connected = true
        // Leaving OBD-only mode drops local music. localLoad is incremented, the player is stopped
        // and emptied, and currentStream is cleared, so the next music item is loaded afresh even
        // if its stream equals the old one.
        if (service.obdOnly) {
            service.obdOnly = false
            service.localWanted = false
            service.localTrack = null
            service.localNote = ""
            service.localLoad++
            try {
                service.player.playWhenReady = false
                service.player.stop()
                service.player.clearMediaItems()
            } catch (e: Exception) {
            }
            service.currentStream = null
        }
        val obdInfo = obj.optJSONObject("obd")
        if (obdInfo != null) {
            val tiles = obdInfo.optJSONArray("tiles")
            // A missing or empty tiles array leaves the monitor ids as they are.
            if (tiles != null && tiles.length() > 0) {
                ObdLink.setMonitorIds(service, (0 until tiles.length()).map { tiles.getJSONObject(it).optString("id") })
            }
        }
        if (obj.has("minMileage")) {
            // Clamped to 0..30, so 45 is stored as 30 and -3 as 0. If the settings block below is
            // written, it stores minMileage again later in this pass.
            service.getSharedPreferences("obd", 0).edit()
                .putInt("minMileage", obj.optInt("minMileage").coerceIn(0, 30))
                .apply()
        }
        val dashOrder = obj.optString("dashOrder").takeIf { it.length > 0 }
        if (dashOrder != null) {
            val sharedPreferences = service.getSharedPreferences("link", 0)
            if (sharedPreferences.getString("dashOrder", "") != dashOrder) {
                sharedPreferences.edit().putString("dashOrder", dashOrder).apply()
            }
        }
        val obdJson = obj.optJSONObject("obd")
        if (obdJson != null) {
            val settings = obdJson.optJSONObject("settings")
            if (settings != null) {
                // Only rewrite the stored settings when they changed.
                val kept = settings.toString()
                // The last settings JSON is kept as a string. Each key missing from the new
                // settings falls back to the value ObdLink currently reads, so {"maxSpeed":120}
                // changes only maxSpeed and rewrites the other keys unchanged.
                if (service.getSharedPreferences("obd", 0).getString("kept", null) != kept) {
                    service.getSharedPreferences("obd", 0).edit()
                        .putString("kept", kept)
                        .putString("dialStyle", settings.optString("dialStyle", ObdLink.dialStyle(service)))
                        .putInt("maxSpeed", settings.optInt("maxSpeed", ObdLink.maxSpeed(service)))
                        .putInt("speedOk", settings.optInt("speedOk", ObdLink.speedOkColour(service)))
                        .putInt("speedBad", settings.optInt("speedBad", ObdLink.speedBadColour(service)))
                        .putInt("minMileage", settings.optInt("minMileage", ObdLink.minMileage(service)))
                        .putInt("colourOk", settings.optInt("colourOk", ObdLink.mileageOkColour(service)))
                        .putInt("colourBad", settings.optInt("colourBad", ObdLink.mileageBadColour(service)))
                        .putBoolean("steady", settings.optBoolean("steady", ObdLink.steadyMileage(service)))
                        .putBoolean("beep", settings.optBoolean("beep", ObdLink.beep(service)))
                        .putFloat(
                            "litres",
                            settings.optDouble("litres", ObdLink.engineLitres(service).toDouble()).toFloat()
                        )
                        .apply()
                }
            }
        }
        // With the car link connected, the incoming "obd" object is replaced by carObd.json(). The
        // settings and tiles above were already read from the incoming object, and mileage is
        // rounded, so 12.6 becomes 13.
        if (service.carObd.link.status.startsWith("connected")) {
            obj.put("obd", service.carObd.json())
            val mileage = service.carObd.link.mileage
            if (mileage != null) {
                obj.put("mileage", Math.round(mileage.toDouble()).toInt())
            }
        }
        service.state = obj
        // The first element of routeUpdate is the version and the second is the point list; an
        // empty list is stored as a null route. Without an update, a version that differs from the
        // service's own resets routeVersion to -1 and keeps the route.
        if (routeUpdate != null) {
            service.routeVersion = (routeUpdate.first as Number).toInt()
            val points = routeUpdate.second as List<*>
            service.route = (if (points.isEmpty()) null else points) as List<Nothing>?
        } else if (routeVersion != service.routeVersion) {
            service.routeVersion = -1
        }
        service.lightMode = obj.optBoolean("light")
        val engineJson = obj.optJSONObject("engine")
        if (engineJson != null && engineJson.optBoolean("on")) {
            // rpm is null when the engine object has no "rpm" key.
            service.engineRpm = if (engineJson.has("rpm")) engineJson.optDouble("rpm") else null
            var engine = service.engine
            if (engine == null) {
                // The EngineSound is created once and reused on later states.
                engine = EngineSound(ScreenServiceWeb1(service, 3))
                service.engine = engine
            }
            val engines = EngineSound.ENGINES
            // The car index is clamped into ENGINES, so with three engines 7 selects index 2 and
            // -1 selects index 0.
            engine.engine = engines[engineJson.optInt("car", 0).coerceIn(0, engines.size - 1)]
            if (!engine.running) {
                // Start the engine sound thread.
                if (!engine.running) {
                    engine.running = true
                    val thread = Thread(BeeperExternalSyntheticLambda0(12, engine), "EngineSound")
                    thread.start()
                    engine.thread = thread
                }
                // enginePolling is set before the poll thread starts, so later states do not start
                // a second poller while it is true.
                if (!service.enginePolling) {
                    service.enginePolling = true
                    Thread(ScreenServiceExternalSyntheticLambda25(service, 13), "EnginePoll").start()
                }
            }
        } else {
            // Reached when "engine" is missing or not "on".
            service.stopEngine()
        }
        // Phone audio is wanted only when the state asks for it and no engine sound is running.
        service.phoneAudio.setWanted(
            obj.optBoolean("phoneAudio") && service.engine.let { it == null || !it.running }
        )
        val announce = obj.optJSONObject("nav")?.optJSONObject("announce")
        val announceId = announce?.optString("id")
        if (announceId != null) {
            val text = announce.optString("text")
            // An id equal to lastSpoken, or blank text, is skipped, so the same announcement
            // repeated in later states is spoken only once.
            if (announceId != service.lastSpoken && !text.isBlank()) {
                val audio = announce.optString("audio").takeIf { it.length > 0 }
                if (service.ttsReady || audio != null) {
                    // lastSpoken is set before voiceOff is checked, so an announcement skipped
                    // while the voice is off is not spoken later.
                    service.lastSpoken = announceId
                    if (!service.voiceOff) {
                        // speaking is set and the volume applied before playback, and every path
                        // below that cannot play resets both.
                        service.speaking = true
                        service.applyVolume()
                        // Text-to-speech takes priority; recorded audio is used only when it is
                        // not ready.
                        if (service.ttsReady) {
                            service.tts?.speak(text, 0, null, announceId)
                        } else {
                            // Without text-to-speech, play the phone's recorded announcement.
                            val audioPath = audio!!
                            val baseUrl = service.link.baseUrl
                            // Without a base URL the recording cannot be fetched, so speaking and
                            // the volume are undone at once.
                            if (baseUrl == null) {
                                service.speaking = false
                                service.applyVolume()
                            } else {
                                // created holds the new player so the catch can release it even
                                // when setup fails before spokenPlayer is assigned.
                                var created: MediaPlayer? = null
                                try {
                                    // Releasing the previous player cuts off any announcement
                                    // still playing.
                                    service.spokenPlayer?.release()
                                    val mediaPlayer = MediaPlayer().also { created = it }
                                    mediaPlayer.setAudioStreamType(3)
                                    val headers = HashMap<String, String>()
                                    // The X-Pin header is sent only when the link has a non-empty
                                    // pin.
                                    val pin = service.link.pin.takeIf { it.length > 0 }
                                    if (pin != null) {
                                        headers["X-Pin"] = pin
                                    }
                                    mediaPlayer.setDataSource(service, Uri.parse(baseUrl + audioPath), headers)
                                    mediaPlayer.setOnPreparedListener(ScreenServicePlaybackStarter())
                                    // The same runnable handles both completion and error, so both
                                    // outcomes end the announcement the same way.
                                    val whenDone = ScreenServiceWeb1(service, 7, false)
                                    mediaPlayer.setOnCompletionListener(ScreenServicePlaybackCompletionListener(whenDone))
                                    mediaPlayer.setOnErrorListener(ScreenServicePlaybackErrorListener(whenDone))
                                    // prepareAsync returns immediately, and preparation completes
                                    // later on the prepared listener.
                                    mediaPlayer.prepareAsync()
                                    service.spokenPlayer = mediaPlayer
                                } catch (e: Exception) {
                                    // A failure during setup releases the new player and puts the
                                    // speaking flag and volume back, so the volume is not left changed.
                                    created?.release()
                                    service.speaking = false
                                    service.applyVolume()
                                    service.log("warn", "spoken direction: $e")
                                }
                            }
                        }
                    }
                }
            }
        }
        // Music state is only applied for the latest even command generation.
        if (gen == service.commandGen.get() && gen % 2 == 0) {
            val music = obj.optJSONObject("music")
            if (music != null) {
                val baseUrl = service.link.baseUrl
                if (baseUrl != null) {
                    // Mute, duck and volume (100 when missing) go through applyVolume before any
                    // playback change.
                    service.lastMuted = music.optBoolean("muted")
                    service.lastDucked = music.optBoolean("ducked")
                    service.currentVolume = music.optInt("volume", 100)
                    service.applyVolume()
                    service.levellerWanted = music.optBoolean("even")
                    // The leveller is handled only when MathKt.slow is false and the API level is
                    // at least 28.
                    if (!MathKt.slow && Build.VERSION.SDK_INT >= 28) {
                        val exoPlayerImpl = service.player as ExoPlayerImpl
                        exoPlayerImpl.verifyApplicationThread()
                        val audioSessionId = exoPlayerImpl.audioSessionId
                        // An audio session id of 0 skips all leveller work.
                        if (audioSessionId != 0) {
                            try {
                                if (!service.levellerWanted) {
                                    // When it is not wanted, an existing leveller is passed to m2
                                    // and kept, not released.
                                    val leveller = service.leveller
                                    if (leveller != null) {
                                        CarActivityExternalSyntheticApiModelOutline0.m2(leveller)
                                    }
                                } else {
                                    val leveller = service.leveller
                                    // Rebuild the leveller when there is none or the audio session changed.
                                    if (leveller == null || service.levellerSession != audioSessionId) {
                                        leveller?.release()
                                        CarActivityExternalSyntheticApiModelOutline0.m_2()
                                        val config = CarActivityExternalSyntheticApiModelOutline0.m().build()
                                        CarActivityExternalSyntheticApiModelOutline0.m1()
                                        val processing = CarActivityExternalSyntheticApiModelOutline0.m(audioSessionId, config)
                                        // Channels 0 and 1 each get their band configured and set,
                                        // then their limiter read, adjusted and written back.
                                        for (channel in 0 until 2) {
                                            val band = CarActivityExternalSyntheticApiModelOutline0.m(processing, channel)
                                            CarActivityExternalSyntheticApiModelOutline0.m(band)
                                            CarActivityExternalSyntheticApiModelOutline0.m1(band)
                                            CarActivityExternalSyntheticApiModelOutline0.m2(band)
                                            CarActivityExternalSyntheticApiModelOutline0.m3(band)
                                            CarActivityExternalSyntheticApiModelOutline0.m4(band)
                                            CarActivityExternalSyntheticApiModelOutline0.m(processing, channel, band)
                                            val limiter = processing.getLimiterByChannelIndex(channel)
                                            CarActivityExternalSyntheticApiModelOutline0.m1(limiter)
                                            CarActivityExternalSyntheticApiModelOutline0.m(limiter)
                                            processing.setLimiterByChannelIndex(channel, limiter)
                                        }
                                        // The session is stored with the leveller, so later states
                                        // reuse it while the session id stays the same.
                                        service.leveller = processing
                                        service.levellerSession = audioSessionId
                                    }
                                    val current = service.leveller
                                    if (current != null) {
                                        CarActivityExternalSyntheticApiModelOutline0.m(current)
                                    }
                                }
                            } catch (e: Exception) {
                                service.log("error", "even volume not available: " + e.message)
                                // levellerWanted is read again from "even" on each state, so a
                                // later state asking for it tries again.
                                service.levellerWanted = false
                            }
                        }
                    }
                    // While output is "phone", the car player is paused and lastWantPlaying is
                    // false, but currentStream is kept. When output returns to the car with the
                    // same stream and epoch and playing true, the last branch below only sets
                    // playWhenReady.
                    service.outputPhone = music.optString("output") == "phone"
                    if (service.outputPhone) {
                        if (service.player.playWhenReady) {
                            service.player.playWhenReady = false
                        }
                        service.lastWantPlaying = false
                    } else {
                        val epoch = music.optInt("epoch")
                        val playing = music.optBoolean("playing")
                        val item = music.optJSONObject("item")
                        if (item == null) {
                            // The player is stopped only when it holds a timeline with windows;
                            // epoch and wish are recorded either way.
                            if (service.player.currentTimeline.windowCount > 0) {
                                service.player.stop()
                                service.player.clearMediaItems()
                            }
                            service.currentStream = null
                            service.appliedEpoch = epoch
                            service.lastWantPlaying = playing
                        } else {
                            val stream = baseUrl + item.optString("stream")
                            val positionMs = music.optLong("positionMs")
                            // A new stream is loaded at positionMs and prepared. The same stream
                            // with a new epoch, say 4 after 3, seeks in the current item. The same
                            // stream and epoch only toggle play, and an unchanged wish does
                            // nothing, so repeated states never seek.
                            if (stream != service.currentStream) {
                                service.player.setMediaItem(MediaItem.fromUri(stream), positionMs)
                                service.player.prepare()
                                service.currentStream = stream
                                service.appliedEpoch = epoch
                                // endedReported is reset whenever a new stream is loaded or a seek
                                // is made.
                                service.endedReported = false
                                service.player.playWhenReady = playing
                                service.lastWantPlaying = playing
                            } else if (epoch != service.appliedEpoch) {
                                val basePlayer = service.player as BasePlayer
                                basePlayer.seekTo(basePlayer.currentMediaItemIndex, positionMs, false)
                                service.appliedEpoch = epoch
                                service.endedReported = false
                                service.player.playWhenReady = playing
                                service.lastWantPlaying = playing
                            } else if (playing != service.lastWantPlaying) {
                                service.player.playWhenReady = playing
                                service.lastWantPlaying = playing
                            }
                        }
                    }
                }
            }
        }
        // Reached on every path, including when the music block is skipped for an odd or stale
        // generation.
        service.notifyChanged()
    }
}
