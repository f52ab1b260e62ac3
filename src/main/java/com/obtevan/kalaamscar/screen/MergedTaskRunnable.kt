/*
 * Packs three unrelated tasks into one Runnable whose six untyped constructor slots are cast back
 * to concrete types inside run according to kind. The caller must fill each slot with the type
 * that branch expects, or run throws ClassCastException. Kind 0 swaps a bitmap into a page's image
 * list. Kind 1 runs a media session task only if the session is unreleased and active and the
 * command is permitted. Any other kind sends a POST through the service link and hands the outcome
 * to the main handler.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.os.RemoteException
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.util.Log
import androidx.media3.common.util.`Util$$ExternalSyntheticLambda5`
import androidx.media3.extractor.text.pgs.PgsParser
import androidx.media3.session.MediaSessionLegacyStub
import androidx.media3.session.SessionCommand
import androidx.media3.session.legacy.MediaSessionManager
import org.json.JSONObject

/**
 * Runs one of several tasks, chosen by [kind]:
 * 0 applies a loaded slide thumbnail, 1 dispatches a media session command,
 * anything else sends a command through the service's phone link.
 */
class MergedTaskRunnable(
    val owner: Any?,
    val subject: Any?,
    val data: Any?,
    val index: Int,
    val action: Any?,
    val kind: Int
) : Runnable {

    /**
     * Maps the media session arguments onto the generic slots with kind 1: info goes to data and
     * task to action, matching the casts in the kind 1 branch.
     */
    constructor(
        stub: MediaSessionLegacyStub,
        command: SessionCommand?,
        index: Int,
        info: MediaSessionManager.RemoteUserInfo,
        task: MediaSessionLegacyStub.SessionTask
    ) : this(stub, command, info, index, task, 1)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val page = owner as FrameLayout
                val images = data as ArrayList<ImageView>
                val thumbs = action as Array<Bitmap?>
                val bitmap = subject as Bitmap?
                if (page.parent == null) {
                    // The page is gone, so the new thumbnail is not needed.
                    bitmap?.recycle()
                } else {
                    // Index must be valid in both images and thumbs. The previous bitmap is
                    // recycled only after the view shows the new one, and the array keeps the new
                    // bitmap so a later call can recycle it.
                    images[index].setImageBitmap(bitmap)
                    thumbs[index]?.recycle()
                    thumbs[index] = bitmap
                }
            }
            1 -> {
                val task = action as MediaSessionLegacyStub.SessionTask
                val stub = owner as MediaSessionLegacyStub
                // A released session drops the task without logging anything.
                if (!stub.sessionImpl.isReleased()) {
                    val isActive = stub.sessionCompat.mImpl.mSessionFwk.isActive()
                    val command = subject as SessionCommand?
                    val info = data as MediaSessionManager.RemoteUserInfo
                    if (!isActive) {
                        // The log names the command by its custom action, or by the integer index
                        // when no SessionCommand was given.
                        Log.w("MediaSessionLegacyStub", "Ignore incoming session command before initialization. command=" + (if (command == null) index else command.customAction) + ", pid=" + info.mImpl.mPid)
                    } else {
                        val controller = stub.tryGetController(info)
                        val connectedControllersManager: PgsParser = stub.connectedControllersManager
                        // A null command falls back to the overload that checks the index instead
                        // of a SessionCommand.
                        val isSessionCommandAvailable = if (command != null) connectedControllersManager.isSessionCommandAvailable(controller, command) else connectedControllersManager.isSessionCommandAvailable(controller, index)
                        if (isSessionCommandAvailable) {
                            // RemoteException from the task is logged and swallowed; any other
                            // exception propagates out of run.
                            try {
                                task.run(controller)
                            } catch (e: RemoteException) {
                                Log.w("MediaSessionLegacyStub", "Exception in $controller", e)
                            }
                        }
                    }
                }
            }
            else -> {
                val service = owner as ScreenService
                val command = subject as String?
                val body = data as JSONObject
                // Holders for the request's result and its error message.
                val result = Regex(1, 0.toByte())
                val error = Regex(1, 0.toByte())
                try {
                    // On failure result keeps its initial value, and error gets the message, or
                    // the exception's string when the message is null.
                    result.nativePattern = service.link.request("POST", command, body.toString(), index)
                } catch (e: Exception) {
                    error.nativePattern = e.message ?: e.toString()
                    CrashGuard.append(service, "WARN", "command $command failed: $e")
                }
                // These steps run whether the request succeeded or failed: the counter is bumped,
                // poke is signalled and the callback is posted.
                service.commandGen.incrementAndGet()
                service.poke.offer(Unit)
                // action must be a (String?, String?) -> Unit; it is posted with the result and
                // error holders to run on the main thread.
                service.main.post(`Util$$ExternalSyntheticLambda5`(action as (String?, String?) -> Unit, result, error, 10))
            }
        }
    }
}
