/*
 * Passes each MediaPlayer that reports an error to ScreenServiceWeb1.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

class ScreenServicePlaybackErrorListener(private val web: ScreenServiceWeb1) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        web.invoke(mp)
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
