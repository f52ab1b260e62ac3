/*
 * Starts each MediaPlayer as soon as its preparation completes.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

class ScreenServicePlaybackStarter : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }
}
