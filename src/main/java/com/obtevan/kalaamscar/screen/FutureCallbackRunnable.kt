/*
 * Delivers a finished ListenableFuture's outcome to a FutureCallback: onFailure for any failure,
 * otherwise onSuccess with the value. Futures.getDone throws if the future is not done, and that
 * error also goes to onFailure.
 */
package com.obtevan.kalaamscar.screen

import com.google.common.base.MoreObjects
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import com.google.common.util.concurrent.internal.InternalFutures
import java.util.concurrent.ExecutionException

class FutureCallbackRunnable<V>(
    private val future: ListenableFuture<V>, private val callback: FutureCallback<V>,
) : Runnable {

    override fun run() {
        // Futures that expose their failure internally are checked first, which skips getDone's
        // exception wrapping.
        val failure =
            if (future is InternalFutureFailureAccess) InternalFutures.tryInternalFastPathGetFailure(future)
            else null
        if (failure != null) {
            callback.onFailure(failure)
            return
        }
        val value: V
        try {
            value = Futures.getDone(future)
        } catch (e: ExecutionException) {
            callback.onFailure(e.cause)
            return
        } catch (e: Throwable) {
            callback.onFailure(e)
            return
        }
        callback.onSuccess(value)
    }

    override fun toString(): String =
        MoreObjects.toStringHelper(FutureCallbackRunnable::class.java.simpleName).addValue(callback).toString()
}
