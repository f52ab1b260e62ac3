/*
 * Runs one ScreenService job chosen by taskId. Task 0 is the state poll loop: it finds the phone
 * when no gateway is known, fetches /state and, when the route version changes, /nav/route, then
 * posts the result to StatusApplier. It sorts failures into phone lost, unreachable, PIN, refused
 * and stale cases. Task 1 is a gateway heartbeat, and task 2 a one-shot reachability check. Most
 * other IDs are short actions the loops post to service.mainHandler to reset the display, set
 * error text or reconnecting state, and rerender. Clearing gatewayUrl is how any path forces
 * rediscovery of the phone.
 */
package app.car.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import app.util.IoUtils
import com.obtevan.kalaamscar.R
import com.obtevan.kalaamscar.screen.ScreenService
import com.obtevan.kalaamscar.screen.StartActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class ServiceTask(private val service: ScreenService, private val taskId: Int) : Runnable {
    override fun run() {
        val taskId = taskId
        val service = service
        when (taskId) {
            0 -> {
                var fails = 0
                // Runs until service.active is false or the thread is interrupted. Every wait is a
                // timed poll on wakeQueue, so offering to it cuts a wait short.
                while (service.active) {
                    try {
                        // Discovery runs only when no gateway is known; a miss waits up to 3 s and
                        // tries again.
                        if (service.phoneLink.gatewayUrl == null) {
                            val found = service.phoneLink.findPhone()
                            if (found == null) {
                                service.wakeQueue.poll(3_000, TimeUnit.MILLISECONDS)
                                continue
                            }
                            service.phoneLost = false
                            fails = 0
                        }
                        // The epoch is read before the request, so StatusApplier receives the
                        // value current when this state was fetched.
                        val epoch = service.stateEpoch.get()
                        // A pending bye is handled without a network call by building a state with
                        // bye set.
                        val state = if (service.byePending) JSONObject().put("bye", true)
                            else JSONObject(service.phoneLink.request("GET", "/state", null, 8_000))
                        // Bye drops the gateway so the next round rediscovers the phone, and posts
                        // task 4 to reset the display.
                        if (state.optBoolean("bye")) {
                            service.byePending = false
                            service.phoneLink.gatewayUrl = null
                            service.refusedCount = 0
                            service.phoneLost = true
                            service.mainHandler.post(ServiceTask(service, 4))
                            service.wakeQueue.poll(3_000, TimeUnit.MILLISECONDS)
                            fails = 0
                            continue
                        }
                        // A good poll clears all failure counters and records lastPollOkAt, which
                        // the 30 s staleness test below compares against.
                        service.phoneLost = false
                        fails = 0
                        service.refusedCount = 0
                        service.lastPollOkAt = SystemClock.elapsedRealtime()
                        if (service.reconnecting) service.mainHandler.post(ServiceTask(service, 7))
                        if (service.errorText != null) service.mainHandler.post(ServiceTask(service, 8))
                        val nav = state.optJSONObject("nav")
                        val routeVer = nav?.optInt("routeVersion", 0) ?: 0
                        // The route is refetched only when its version differs from
                        // service.routeVersion; otherwise track is null.
                        val track = if (routeVer != service.routeVersion) {
                            ScreenService.parseRoute(JSONObject(service.phoneLink.request("GET", "/nav/route", null, 5_000)))
                        } else null
                        service.mainHandler.post(StatusApplier(service, state, epoch, routeVer, track))
                        // Slow polling waits up to 2 s between rounds instead of 1 s.
                        service.wakeQueue.poll(if (service.slowPolling) 2_000 else 1_000, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        break
                    } catch (e: StreamException) {
                        // Next round reports the session as closed
                        service.byePending = true
                    } catch (e: Exception) {
                        // Every failure is logged, but CrashLog gets only the 1st, 30th, 60th and
                        // later multiples of 30.
                        fails++
                        Log.w("ScreenService", "Poll failed ($fails): ${e.message}")
                        if (fails == 1 || fails % 30 == 0)
                            CrashLog.instance.appendError(service, "WARN", "poll failed ($fails): $e")
                        val raw = e.message
                        // Once the phone is known lost, failures just drop the gateway and wait 3
                        // s, skipping the handling below.
                        if (service.phoneLost) {
                            service.phoneLink.gatewayUrl = null
                            try {
                                service.wakeQueue.poll(3_000, TimeUnit.MILLISECONDS)
                            } catch (ie: InterruptedException) {
                                break
                            }
                            continue
                        }
                        // Offline, or the network reports the gateway as unreachable somewhere in the cause chain
                        val unreachable = !service.isOnline() || generateSequence(e as Throwable?) { it.cause }
                            .any {
                                val message = it.message ?: ""
                                message.contains("unreachable", ignoreCase = true) || message.contains("ENETUNREACH")
                            }
                        // Unreachable clears the refused count and gateway and posts task 9, which
                        // shows the connect-failed error.
                        if (unreachable) {
                            service.refusedCount = 0
                            service.phoneLink.gatewayUrl = null
                            service.mainHandler.post(ServiceTask(service, 9))
                            try {
                                service.wakeQueue.poll(3_000, TimeUnit.MILLISECONDS)
                            } catch (ie: InterruptedException) {
                                break
                            }
                            fails = 0
                            continue
                        }
                        // The message is posted only when it differs from the error already shown.
                        if (raw != null && !raw.isBlank() && raw != service.errorText) service.mainHandler.post(ServiceTextTask(service, raw, 1))
                        // A message mentioning PIN posts the current time to ServiceTimeUpdater.
                        // While the screen is shown, it also posts a second ServiceTextTask and
                        // resets fails, so these errors do not build toward the 3-failure
                        // threshold.
                        if (raw != null && raw.contains("PIN", ignoreCase = true)) {
                            val now = SystemClock.elapsedRealtime()
                            service.mainHandler.post(ServiceTimeUpdater(service, now))
                            if (service.screenShown) {
                                service.mainHandler.post(ServiceTextTask(service, raw, 2))
                                fails = 0
                            }
                        }
                        // Other errors post task 10 to enter reconnecting. A refused connection
                        // instead adds to refusedCount and, when reconnecting, posts task 11 to
                        // leave that state.
                        if (!service.reconnecting && !ScreenService.isConnectionRefused(e)) service.mainHandler.post(ServiceTask(service, 10))
                        if (ScreenService.isConnectionRefused(e)) {
                            service.refusedCount++
                            if (service.reconnecting) service.mainHandler.post(ServiceTask(service, 11))
                        }
                        // The gateway is dropped after two refusals with no good poll in between,
                        // or after at least 3 failures with no good poll for over 30 s; e.g. fails
                        // = 3 with lastPollOkAt 31 s ago trips it. Refusals mark the phone lost
                        // and post task 5, and the stale case posts task 6.
                        val gateDead = service.refusedCount >= 2
                        if (gateDead || (fails >= 3 && SystemClock.elapsedRealtime() - service.lastPollOkAt > 30_000)) {
                            service.refusedCount = 0
                            service.reconnecting = false
                            service.phoneLink.gatewayUrl = null
                            if (gateDead) {
                                service.phoneLost = true
                                service.mainHandler.post(ServiceTask(service, 5))
                            } else {
                                service.mainHandler.post(ServiceTask(service, 6))
                            }
                            try {
                                service.wakeQueue.poll(if (service.slowPolling) 2_000 else 1_000, TimeUnit.MILLISECONDS)
                            } catch (ie: InterruptedException) {
                                break
                            }
                            continue
                        }
                        try {
                            service.wakeQueue.poll(if (service.slowPolling) 2_000 else 1_000, TimeUnit.MILLISECONDS)
                        } catch (ie: InterruptedException) {
                            break
                        }
                    }
                }
            }
            // Heartbeat: every 200 ms it pings the gateway with 700 ms timeouts while the screen
            // is shown.
            1 -> {
                var misses = 0
                while (service.active) {
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        return
                    }
                    val gateway = service.phoneLink.gatewayUrl
                    // heartbeatMisses comes from config, clamped to 0..10 (e.g. 25 becomes 10)
                    // with a default of 3. A value of 0 turns the heartbeat off.
                    val needed = service.config?.optInt("heartbeatMisses", 3)?.coerceIn(0, 10) ?: 3
                    // Misses reset whenever the heartbeat is idle, so only consecutive failures
                    // during active pinging count.
                    if (!service.screenShown || gateway == null || needed == 0) {
                        misses = 0
                        continue
                    }
                    try {
                        IoUtils.httpRequest("$gateway/ping", "GET", null, 700, 700, service.phoneLink.savedPin())
                        misses = 0
                    } catch (e: InterruptedException) {
                        return
                    } catch (e: Exception) {
                        misses++
                        if (misses >= needed && service.phoneLink.gatewayUrl == gateway) {
                            Log.w("ScreenService", "Heartbeat: $needed pings missed (${e.message}), phone lost")
                            service.phoneLost = true
                            service.phoneLink.gatewayUrl = null
                            service.mainHandler.post(ServiceTask(service, 3))
                            service.wakeQueue.offer(Unit)
                            misses = 0
                        }
                    }
                }
            }
            2 -> {
                // Any status from 200 to 499 counts as reachable because a server answered, while
                // an exception counts as unreachable.
                val reachable = try {
                    val conn = URL(service.getSharedPreferences("link", 0).getString("reachUrl", null) ?: "https://reachability.example/").openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 4_000; conn.readTimeout = 4_000
                        conn.requestMethod = "HEAD"
                        conn.responseCode in 200..499
                    } finally { conn.disconnect() }
                } catch (e: Exception) { false }
                service.mainHandler.post(StateTask(0, service, reachable))
            }
            else -> {
                when (taskId) {
                    3 -> {
                        if (service.screenShown) {
                            // If the device is online the phone itself is gone, so phone-offline
                            // is shown; when offline, connect-failed is shown.
                            val msg = service.getString(
                                if (service.isOnline()) R.string.error_phone_offline
                                else R.string.error_connect_failed
                            )
                            service.resetDisplay()
                            service.errorText = msg
                            service.render()
                        }
                    }
                    4 -> { service.resetDisplay() }
                    5 -> { service.resetDisplay() }
                    // With the screen hidden, the stale case calls dismiss instead of showing an
                    // error.
                    6 -> {
                        if (service.screenShown) {
                            val msg = service.getString(R.string.error_phone_offline)
                            service.resetDisplay()
                            service.errorText = msg
                            service.render()
                        } else {
                            service.stopEngine()
                        }
                    }
                    7 -> {
                        service.reconnecting = false
                        service.render()
                    }
                    8 -> {
                        service.errorText = null
                        service.render()
                    }
                    9 -> {
                        val msg = service.getString(R.string.error_connect_failed)
                        service.resetDisplay()
                        service.errorText = msg
                        service.render()
                    }
                    10 -> {
                        service.reconnecting = true
                        service.render()
                    }
                    11 -> {
                        service.reconnecting = false
                        service.render()
                    }
                    12 -> {
                        // Guarded by speaking, so a repeated post does not call onSpeechEnded
                        // again.
                        if (service.speaking) {
                            service.tts?.stop()
                            service.speaking = false
                            service.onSpeechEnded()
                        }
                    }
                    13 -> {
                        // Polls /engine about every 120 ms while engineWatch is enabled and a
                        // gateway is known. An engine reporting off posts task 14 to dismiss and
                        // ends the loop, and other request errors leave engineRpm unchanged.
                        while (service.engineWatch?.enabled == true && service.phoneLink.gatewayUrl != null) {
                            try {
                                val engine = JSONObject(service.phoneLink.request("GET", "/engine", null, 1_500))
                                if (!engine.optBoolean("on")) {
                                    service.mainHandler.post(ServiceTask(service, 14))
                                    break
                                }
                                val mic = service.engineSensor.reader
                                mic.active = service.engineSensor.isConnected()
                                // The sensor reading is used only while engineSensor is connected
                                // and the reading is under 1.5 s old. Otherwise the gateway's rpm
                                // is used, or null if it has none.
                                val live = mic.rpm?.takeIf {
                                    service.engineSensor.isConnected() && SystemClock.elapsedRealtime() - mic.rpmTime < 1_500
                                }
                                service.engineRpm = live ?: if (engine.has("rpm")) engine.optDouble("rpm") else null
                            } catch (e: InterruptedException) {
                                break
                            } catch (e: Exception) {
                            }
                            try {
                                Thread.sleep(120)
                            } catch (e: InterruptedException) {
                                break
                            }
                        }
                        // Reached on every exit from the loop, so both flags are always reset.
                        service.engineSensor.reader.active = false
                        service.engineLoopRunning = false
                    }
                    14 -> { service.stopEngine() }
                    15 -> {
                        // Schedules StartActivity 1.5 s ahead through AlarmManager, then kills the
                        // process. If scheduling throws, the method returns and the process keeps
                        // running.
                        try {
                            val intent = Intent(service, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val pi = PendingIntent.getActivity(
                                service, 7, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            service.getSystemService(AlarmManager::class.java)!!
                                .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, pi)
                        } catch (e: Exception) {
                            Log.w("ScreenService", "Restart not set up: ${e.message}")
                            return
                        }
                        Process.killProcess(Process.myPid())
                    }
                    16 -> {
                        if (service.directRadioWanted && service.playerStopped) service.restartRadio()
                    }
                    // Clears the queued retry and the loaded stream and wakes the poll loop so the next round starts
                    // without waiting.
                    17 -> {
                        service.retryQueued = false
                        service.streamUrl = null
                        service.epoch = -1
                        service.wakeQueue.offer(Unit)
                    }
                    else -> {
                        // Any other ID ends speech state without calling tts.stop.
                        service.speaking = false
                        service.onSpeechEnded()
                    }
                }
            }
        }
    }
}
