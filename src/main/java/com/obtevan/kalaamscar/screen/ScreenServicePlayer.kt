package com.obtevan.kalaamscar.screen

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Wraps the player so that the transport buttons go to the music service's
 * pause / resume / next / prev commands.
 */
internal class ScreenServicePlayer(
    private val service: ScreenService,
    private val player: ExoPlayer,
) : ForwardingPlayer(player) {
    /**
     * Transport commands are always advertised on top of the player's own, so controllers keep the
     * buttons enabled even when the wrapped player would not allow them.
     */
    override fun getAvailableCommands(): Player.Commands {
        val delegate = player
        val available = delegate.availableCommands
        // We steer this one ourselves: Auto must be allowed to press the buttons.
        val extra =
            Player.Commands.Builder().addAll(available).addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_STOP).build()
        return extra
    }

    /**
     * None of these overrides calls the wrapped ExoPlayer; the service's commands decide what
     * happens.
     */
    override fun pause() {
        service.handleCommand("pause") {}
    }

    override fun play() {
        service.handleCommand("resume") {}
    }

    override fun seekToNext() {
        service.handleCommand("next") {}
    }

    override fun seekToNextMediaItem() {
        service.handleCommand("next") {}
    }

    override fun seekToPrevious() {
        service.handleCommand("prev") {}
    }

    override fun seekToPreviousMediaItem() {
        service.handleCommand("prev") {}
    }

    /**
     * Stop sends the same command as pause.
     */
    override fun stop() {
        service.handleCommand("pause") {}
    }

}
