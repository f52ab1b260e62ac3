/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (not served by any registry here): called members
 * only. A plain stand-in for a media engine: the player behind it (ExoPlayerImpl) keeps the real
 * player state and calls its listeners, but decodes no audio.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;

public interface ExoPlayer extends Player {

    /** The audio session the player's output would use. */
    int getAudioSessionId();

    /** With handleAudioFocus the player asks for audio focus while it wants to play. */
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);
}
