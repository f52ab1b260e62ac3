package com.obtevan.kalaamscar.screen

import com.obtevan.myandroidauto.IoExternalSyntheticLambda0
import kotlin.ResultKt

/**
 * Runnable whose action is picked by classId: for 0 and 3 text is a base URL, for 1 and 2 it is a
 * message.
 */
class ScreenServiceLinkTask(
    val service: ScreenService,
    val text: String,
    val classId: Int
) : Runnable {
    /**
     * Takes the same fields with the first two arguments swapped, for callers that pass the text
     * first.
     */
    constructor(text: String, service: ScreenService, classId: Int) : this(service, text, classId)

    override fun run() {
        when (classId) {
            0 -> {
                // Tell the phone we are leaving with a plain POST; failures are ignored.
                try {
                    ResultKt.fetch(
                        "$text/bye",
                        "POST",
                        "{}",
                        1500,
                        1500,
                        service.link.pin
                    )
                } catch (e: Exception) {
                }
            }

            1 -> {
                service.lastProblem = text
                service.notifyChanged()
            }

            2 -> {
                // The phone said "bye".
                service.phoneSaidBye()
                service.lastProblem = text
                service.notifyChanged()
            }

            3 -> {
                // Every photo the phone has, in one call; an empty list if that fails.
                val list = try {
                    WebPhotos.list(text, 0)
                } catch (e: Exception) {
                    emptyList()
                }
                // The list is posted to service.main, so it is applied on that handler's thread
                // and not on this worker thread.
                service.main.post(IoExternalSyntheticLambda0(service, list, 25))
            }

            else -> service.log("info", "ERROR $text")
        }
    }
}
