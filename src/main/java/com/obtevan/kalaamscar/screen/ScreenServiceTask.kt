/*
 * Runs the background and main-thread jobs of ScreenService, with the integer kind choosing which
 * job a given task performs. Kind 0 polls the phone's state, kind 1 pings it as a heartbeat, kind
 * 2 checks internet reachability and kind 13 follows the engine. These loops do not change
 * UI-facing state themselves: they post lambdas or new ScreenServiceTask instances to main, and
 * the short kinds 3–17 update service fields there. link.baseUrl is the shared marker of a live
 * phone link, and setting it to null makes the poll loop rediscover the phone. poke.poll with a
 * timeout is the loop's pause, and poke.offer(Unit) from kinds 1 and 16 can end that pause early.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.util.Log
import com.mycarconnect.car.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Every member is reached through with(service), so the kinds share the service's fields rather
 * than holding any state of their own.
 */
class ScreenServiceTask(
    private val service: ScreenService,
    private val kind: Int
) : Runnable {

    override fun run() {
        with(service) {
            when (kind) {
                0 -> {
                    // Polls the phone's state, rediscovering it whenever the link is dropped
                    var missed = 0
                    // Ends when running goes false or when an InterruptedException arrives during
                    // a request or a pause.
                    while (running) {
                        try {
                            // A null baseUrl means there is no phone. The loop discovers again
                            // every 3 s until a result comes back, then clears phoneEnded and the
                            // miss count for the new link.
                            if (link.baseUrl == null) {
                                val bonjour = link.discover()
                                if (bonjour == null) {
                                    poke.poll(3000, TimeUnit.MILLISECONDS)
                                    continue
                                }
                                phoneEnded = false
                                missed = 0
                            }
                            // The command is read here on the poll thread and handed to applyState
                            // together with the state fetched in the same pass.
                            val command = commandGen.get()
                            // byeHeard is set by the PhoneLink.Bye catch below. The next pass then
                            // builds {"bye":true} instead of sending a request, so a thrown bye
                            // and a bye inside a state reply take the same branch.
                            val state = if (byeHeard) {
                                JSONObject().apply { put("bye", true) }
                            } else {
                                JSONObject(link.request("GET", "/state", null, 8000))
                            }
                            // On a bye, the loop drops the link, resets every counter, ends the
                            // session on main through kind 4 and waits 3 s before it discovers
                            // again.
                            if (state.optBoolean("bye")) {
                                byeHeard = false
                                link.baseUrl = null
                                missed = 0
                                refusedCount = 0
                                phoneEnded = true
                                main.post(ScreenServiceTask(service, 4))
                                poke.poll(3000, TimeUnit.MILLISECONDS)
                                continue
                            }
                            phoneEnded = false
                            missed = 0
                            refusedCount = 0
                            // Feeds the 30-second timeout rule in the failure path below.
                            lastPollOkAt = SystemClock.elapsedRealtime()
                            // Kinds 7 and 8 clear the weak-link flag and the shown problem on
                            // main, but they are posted only when something is set.
                            if (weakLink) {
                                main.post(ScreenServiceTask(service, 7))
                            }
                            if (lastProblem != null) {
                                main.post(ScreenServiceTask(service, 8))
                            }
                            val nav = state.optJSONObject("nav")
                            // A missing nav object or routeVersion gives 0. The route is fetched
                            // only when the version differs: with routeVersion 4 and a state of 5,
                            // /nav/route is fetched and parsed, while with 5 and 5 mapUpdate is
                            // null. applyState receives the new version.
                            val version = nav?.optInt("routeVersion", 0) ?: 0
                            val mapUpdate = if (version != routeVersion) {
                                val routeJson = JSONObject(link.request("GET", "/nav/route", null, 5000))
                                ScreenService.parseRoute(routeJson)
                            } else {
                                null
                            }
                            val parsedState = state
                            val newRouteVersion = version
                            val newRoute = mapUpdate
                            main.post { applyState(parsedState, command, newRouteVersion, newRoute) }
                            missed = 0
                            // Waits 2 s in lightMode and 1 s otherwise, unless poke wakes the loop
                            // sooner.
                            poke.poll(if (lightMode) 2000L else 1000L, TimeUnit.MILLISECONDS)
                        } catch (e: PhoneLink.Bye) {
                            byeHeard = true
                        } catch (e: InterruptedException) {
                            return
                        } catch (e: Exception) {
                            // missed counts consecutive failures. It is reset by a success, by a
                            // bye and by the Wi-Fi-lost branch.
                            missed++
                            Log.w("ScreenService", "Poll failed ($missed): ${e.message}")
                            // Writes to CrashGuard only on the 1st, 30th, 60th and later multiples
                            // of 30 failures, while Log.w records every failure.
                            if (missed == 1 || missed % 30 == 0) {
                                CrashGuard.append(service, "WARN", "poll failed ($missed): $e")
                            }
                            val msg = e.message
                            // Once the phone has ended the session, failures are not reported. The
                            // link is cleared and the loop keeps retrying discovery every 3 s.
                            if (phoneEnded) {
                                link.baseUrl = null
                                try {
                                    poke.poll(3000, TimeUnit.MILLISECONDS)
                                } catch (stop: InterruptedException) {
                                    return
                                }
                                continue
                            }
                            // An unreachable network means the Wi-Fi itself is gone, not just the phone
                            if (onWifi() && generateSequence<Throwable>(e) { it.cause }.none {
                                    val message = it.message ?: ""
                                    message.contains("unreachable", true) ||
                                        message.contains("ENETUNREACH")
                                }
                            ) {
                                // Only a non-blank message that differs from the current one
                                // replaces lastProblem, so a repeated failure does not trigger
                                // notifyChanged again.
                                if (msg != null && msg != lastProblem && msg.isNotBlank()) {
                                    main.post {
                                        lastProblem = msg
                                        notifyChanged()
                                    }
                                }
                                // A message containing PIN in any case records the rejection time.
                                // If a session is live, it is also ended on main, the message is
                                // kept as the problem and missed is reset.
                                if (msg != null && msg.contains("PIN", true)) {
                                    val elapsed = SystemClock.elapsedRealtime()
                                    main.post {
                                        pinRejectedAt = elapsed
                                        notifyChanged()
                                    }
                                    if (connected) {
                                        main.post {
                                            phoneSaidBye()
                                            lastProblem = msg
                                            notifyChanged()
                                        }
                                        missed = 0
                                    }
                                }
                                // A failure that is not a refusal marks the link as weak through
                                // kind 10, unless it is already weak.
                                if (!weakLink && !ScreenService.refused(e)) {
                                    main.post(ScreenServiceTask(service, 10))
                                }
                                var gone = false
                                // A refusal clears the weak flag through kind 11. Two refusals
                                // without a success, bye or give-up in between count as the phone
                                // being gone.
                                if (ScreenService.refused(e)) {
                                    refusedCount++
                                    if (weakLink) {
                                        main.post(ScreenServiceTask(service, 11))
                                    }
                                    if (refusedCount >= 2) {
                                        gone = true
                                    }
                                }
                                val elapsedSinceSuccess =
                                    SystemClock.elapsedRealtime() - lastPollOkAt
                                // Both conditions must hold. Three misses only 5 s after the last
                                // success do not time out, but a fifth miss 31 s after it does.
                                val timedOut = missed >= 3 && elapsedSinceSuccess > 30000
                                // Both give-up paths reset the refusal count and the weak flag and
                                // drop the link. Gone marks the phone as ended and posts kind 5,
                                // while a timeout posts kind 6.
                                if (gone || timedOut) {
                                    refusedCount = 0
                                    weakLink = false
                                    link.baseUrl = null
                                    if (gone) {
                                        phoneEnded = true
                                        main.post(ScreenServiceTask(service, 5))
                                    } else {
                                        main.post(ScreenServiceTask(service, 6))
                                    }
                                }
                                try {
                                    poke.poll(if (lightMode) 2000L else 1000L, TimeUnit.MILLISECONDS)
                                } catch (stop: InterruptedException) {
                                    return
                                }
                            } else {
                                // Wi-Fi loss ends the session through kind 9, waits 3 s and starts
                                // counting misses from zero.
                                refusedCount = 0
                                link.baseUrl = null
                                main.post(ScreenServiceTask(service, 9))
                                try {
                                    poke.poll(3000, TimeUnit.MILLISECONDS)
                                } catch (stop: InterruptedException) {
                                    return
                                }
                                missed = 0
                            }
                        }
                    }
                }
                1 -> {
                    // Heartbeat: declares the phone lost after too many consecutive missed pings
                    var streak = 0
                    while (running) {
                        try {
                            // A ping is attempted at most every 200 ms plus the time the ping
                            // itself takes.
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            return
                        }
                        val base = link.baseUrl
                        // Reads the service's state field, not a local one. The default is 3 and
                        // the value is clamped to 0–10, so 15 becomes 10 and 0 turns the heartbeat
                        // off.
                        val needed = state?.optInt("heartbeatMisses", 3)?.coerceIn(0, 10) ?: 3
                        if (!connected || base == null || needed == 0) {
                            streak = 0
                            continue
                        }
                        try {
                            fetch("$base/ping", "GET", null, 700, 700, link.pin)
                            streak = 0
                        } catch (e: InterruptedException) {
                            return
                        } catch (e: Exception) {
                            streak++
                            if (streak >= needed && link.baseUrl == base) {
                                Log.w("ScreenService", "Heartbeat: $needed pings missed (${e.message}), phone lost")
                                phoneEnded = true
                                link.baseUrl = null
                                main.post(ScreenServiceTask(service, 3))
                                // Wakes the poll loop from its pause so that it starts rediscovery
                                // at once.
                                poke.offer(Unit)
                                streak = 0
                            }
                        }
                    }
                }
                // Sends a HEAD request. Any status from 200 to 499 counts as reachable, so 404
                // gives true, while 503 or any exception gives false.
                2 -> {
                    // Internet reachability check
                    val reachable = try {
                        val connection =
                            URL("https://netcheck.example/").openConnection() as HttpURLConnection
                        val status = try {
                            connection.connectTimeout = 4000
                            connection.readTimeout = 4000
                            connection.requestMethod = "HEAD"
                            connection.responseCode
                        } finally {
                            // Disconnects even when reading responseCode throws.
                            connection.disconnect()
                        }
                        status in 200..499
                    } catch (e: Exception) {
                        false
                    }
                    // The result and the end of the check are published together on main.
                    main.post { checkingNet = false; netOk = reachable }
                }
                3 -> {
                    // Runs only while a session is live. The message names Wi-Fi loss when the
                    // device is off Wi-Fi and phone loss otherwise.
                    if (connected) {
                        val text = if (!onWifi()) getString(R.string.wifi_lost) else getString(R.string.phone_lost)
                        phoneSaidBye()
                        lastProblem = text
                        notifyChanged()
                    }
                }
                4 -> {
                    phoneSaidBye()
                }
                5 -> {
                    phoneSaidBye()
                }
                6 -> {
                    // After a poll timeout, a live session gets the phone-lost message, while with
                    // no session only the engine is stopped.
                    if (connected) {
                        val text = getString(R.string.phone_lost)
                        phoneSaidBye()
                        lastProblem = text
                        notifyChanged()
                    } else {
                        stopEngine()
                    }
                }
                7 -> {
                    weakLink = false
                    notifyChanged()
                }
                8 -> {
                    lastProblem = null
                    notifyChanged()
                }
                9 -> {
                    val text = getString(R.string.wifi_lost)
                    phoneSaidBye()
                    lastProblem = text
                    notifyChanged()
                }
                10 -> {
                    weakLink = true
                    notifyChanged()
                }
                11 -> {
                    weakLink = false
                    notifyChanged()
                }
                12 -> {
                    // Stops speech and restores the volume only if speech is in progress.
                    if (speaking) {
                        tts?.stop()
                        speaking = false
                        applyVolume()
                    }
                }
                13 -> {
                    // Follows the phone's engine state and rpm while the engine sound runs
                    while (engine?.running == true && link.baseUrl != null) {
                        try {
                            val reply = JSONObject(link.request("GET", "/engine", null, 1500))
                            // If the phone reports the engine off, stopEngine runs on main through
                            // kind 14 and this loop ends.
                            if (!reply.optBoolean("on")) {
                                main.post(ScreenServiceTask(service, 14))
                                break
                            }
                            // A reply without rpm sets engineRpm to null instead of keeping the
                            // last value.
                            engineRpm = if (reply.has("rpm")) reply.optDouble("rpm") else null
                        } catch (e: InterruptedException) {
                            break
                        } catch (e: Exception) {
                            // failed reads are retried after the pause
                        }
                        try {
                            // Pauses 120 ms between engine reads, whether or not the read
                            // succeeded.
                            Thread.sleep(120)
                        } catch (e: InterruptedException) {
                            break
                        }
                    }
                    // Reached on every way out of the loop, whether by break or by its condition
                    // failing.
                    enginePolling = false
                }
                14 -> {
                    stopEngine()
                }
                15 -> {
                    // Radio playback starts only when both obdOnly and localWanted are set.
                    if (obdOnly && localWanted) playRadio()
                }
                16 -> {
                    // Clears the pending retry and the current stream, and sets appliedEpoch to
                    // -1, so that no stream counts as applied. poke then wakes the poll loop.
                    retryPending = false
                    currentStream = null
                    appliedEpoch = -1
                    poke.offer(Unit)
                }
                17 -> {
                    speaking = false
                    applyVolume()
                }
                else -> {
                    speaking = false
                    applyVolume()
                }
            }
        }
    }
}
