/*
 * Passes each MediaPlayer that finishes playing to ScreenServiceWeb1 by invoking it.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

class ScreenServicePlaybackCompletionListener(private val web: ScreenServiceWeb1) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        web.invoke(mp)
    }
}
