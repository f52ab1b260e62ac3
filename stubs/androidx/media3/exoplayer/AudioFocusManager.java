/*
 * Stand-in for androidx.media3.exoplayer.AudioFocusManager (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player (no audio is decoded): it asks
 * Android's AudioManager for audio focus while the player wants to play, and turns focus changes
 * into player commands (play, wait, do not play) and ducking.
 *
 * Focus states: 0 not requested, 1 no focus, 2 have focus, 3 lost for a while, 4 lost for a while
 * but may duck.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;

public class AudioFocusManager {
    public static final int PLAYER_COMMAND_DO_NOT_PLAY = -1;
    public static final int PLAYER_COMMAND_WAIT_FOR_CALLBACK = 0;
    public static final int PLAYER_COMMAND_PLAY_WHEN_READY = 1;

    public static final int AUDIO_FOCUS_STATE_NOT_REQUESTED = 0;
    public static final int AUDIO_FOCUS_STATE_NO_FOCUS = 1;
    public static final int AUDIO_FOCUS_STATE_HAVE_FOCUS = 2;
    public static final int AUDIO_FOCUS_STATE_LOSS_TRANSIENT = 3;
    public static final int AUDIO_FOCUS_STATE_LOSS_TRANSIENT_DUCK = 4;

    private static final float DUCK_VOLUME = 0.2f;

    /** Receives Android's focus changes and hands them to the manager on its thread. */
    public static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public final AudioFocusManager this$0;
        private final Handler handler;

        public AudioFocusListener(AudioFocusManager manager, Handler handler) {
            this.this$0 = manager;
            this.handler = handler;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            handler.post(() -> this$0.handleFocusChange(focusChange));
        }
    }

    private final AudioManager audioManager;
    private final Handler handler;
    public ExoPlayerImpl.ComponentListener playerControl;
    /** Null while the player does not handle audio focus. */
    public AudioAttributes audioAttributes;
    public int audioFocusState = AUDIO_FOCUS_STATE_NOT_REQUESTED;
    public float volumeMultiplier = 1f;
    private AudioFocusListener focusListener;
    private AudioFocusRequest focusRequest;

    public AudioFocusManager(Context context, Handler handler, ExoPlayerImpl.ComponentListener playerControl) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.handler = handler;
        this.playerControl = playerControl;
    }

    /** Subclasses may hand out their own kind of listener. */
    protected AudioFocusListener createFocusListener(Handler handler) {
        return new AudioFocusListener(this, handler);
    }

    /** The listener given to Android (stand-in accessor; a test can call it). */
    public final AudioFocusListener getFocusListener() {
        if (focusListener == null) {
            focusListener = createFocusListener(handler);
        }
        return focusListener;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        if (audioAttributes == this.audioAttributes) {
            return;
        }
        this.audioAttributes = audioAttributes;
        focusRequest = null;
        if (audioAttributes == null) {
            abandonAudioFocusIfHeld();
        }
    }

    /** What the player may do with this play-when-ready in this playback state. */
    public int updateAudioFocus(boolean playWhenReady, int playbackState) {
        if (audioAttributes == null) {
            return PLAYER_COMMAND_PLAY_WHEN_READY;
        }
        if (!playWhenReady || playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            abandonAudioFocusIfHeld();
            return playWhenReady ? PLAYER_COMMAND_PLAY_WHEN_READY : PLAYER_COMMAND_DO_NOT_PLAY;
        }
        return requestAudioFocus();
    }

    private int requestAudioFocus() {
        if (audioFocusState == AUDIO_FOCUS_STATE_HAVE_FOCUS) {
            return PLAYER_COMMAND_PLAY_WHEN_READY;
        }
        if (audioFocusState == AUDIO_FOCUS_STATE_LOSS_TRANSIENT) {
            return PLAYER_COMMAND_WAIT_FOR_CALLBACK;
        }
        int result;
        if (audioManager == null) {
            result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                android.media.AudioAttributes platform = new android.media.AudioAttributes.Builder()
                        .setUsage(audioAttributes.usage)
                        .setContentType(audioAttributes.contentType)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(platform)
                        .setWillPauseWhenDucked(audioAttributes.contentType == AudioAttributes.AUDIO_CONTENT_TYPE_SPEECH)
                        .setOnAudioFocusChangeListener(getFocusListener(), handler)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(getFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setAudioFocusState(AUDIO_FOCUS_STATE_HAVE_FOCUS);
            return PLAYER_COMMAND_PLAY_WHEN_READY;
        }
        setAudioFocusState(AUDIO_FOCUS_STATE_NO_FOCUS);
        return PLAYER_COMMAND_DO_NOT_PLAY;
    }

    public void setAudioFocusState(int audioFocusState) {
        if (this.audioFocusState == audioFocusState) {
            return;
        }
        this.audioFocusState = audioFocusState;
        float multiplier = audioFocusState == AUDIO_FOCUS_STATE_LOSS_TRANSIENT_DUCK ? DUCK_VOLUME : 1f;
        if (multiplier != volumeMultiplier) {
            volumeMultiplier = multiplier;
            if (playerControl != null) {
                playerControl.setVolumeMultiplier(multiplier);
            }
        }
    }

    public void abandonAudioFocusIfHeld() {
        if (audioFocusState == AUDIO_FOCUS_STATE_NOT_REQUESTED) {
            return;
        }
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(getFocusListener());
            }
        }
        setAudioFocusState(AUDIO_FOCUS_STATE_NOT_REQUESTED);
    }

    /**
     * A focus change from Android: -3 lost for a while (may duck), -2 lost for a while, -1 lost,
     * 1 gained. Speech does not duck; it waits like -2.
     */
    public void handleFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (audioAttributes == null || audioAttributes.contentType != AudioAttributes.AUDIO_CONTENT_TYPE_SPEECH) {
                    setAudioFocusState(AUDIO_FOCUS_STATE_LOSS_TRANSIENT_DUCK);
                    return;
                }
                // fall through: speech waits instead of ducking
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playerControl != null) {
                    playerControl.executePlayerCommand(PLAYER_COMMAND_WAIT_FOR_CALLBACK);
                }
                setAudioFocusState(AUDIO_FOCUS_STATE_LOSS_TRANSIENT);
                return;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (playerControl != null) {
                    playerControl.executePlayerCommand(PLAYER_COMMAND_DO_NOT_PLAY);
                }
                abandonAudioFocusIfHeld();
                setAudioFocusState(AUDIO_FOCUS_STATE_NO_FOCUS);
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
                setAudioFocusState(AUDIO_FOCUS_STATE_HAVE_FOCUS);
                if (playerControl != null) {
                    playerControl.executePlayerCommand(PLAYER_COMMAND_PLAY_WHEN_READY);
                }
                return;
            default:
                Log.w("AudioFocusManager", "Unknown focus change type: " + focusChange);
        }
    }

    public void release() {
        playerControl = null;
        abandonAudioFocusIfHeld();
    }
}
