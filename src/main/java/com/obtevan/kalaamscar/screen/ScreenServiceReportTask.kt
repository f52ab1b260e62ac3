/*
 * Posts one JSON report to "/report" on service.link and, if wakeAfter is set, pokes service.poke
 * afterwards; a PhoneLink.Bye sets byeHeard instead, and other failures are only logged.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log

import org.json.JSONObject

class ScreenServiceReportTask(private val service: ScreenService, private val obj: JSONObject, private val wakeAfter: Boolean) : Runnable {

    override fun run() {
        try {
            service.link.post("/report", obj)
            // Reached only if the post succeeded, so a failure other than Bye never pokes the
            // loop.
            if (wakeAfter) {
                service.poke.offer(Unit)
                return
            }
        } catch (bye: PhoneLink.Bye) {
            // The phone ended the session; flag it and wake the service loop
            service.byeHeard = true
            service.poke.offer(Unit)
        } catch (e: Exception) {
            Log.w("ScreenService", "Report failed: ${e.message}")
            CrashGuard.append(service, "WARN", "report failed: $e")
        }
    }
}
