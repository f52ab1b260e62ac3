/*
 * Synthesizes short sine-wave beeps as 16-bit samples at 22050 Hz and plays each buffer once
 * through a static AudioTrack; HIGH_BEEP and LOW_BEEP wrap the BeepTone sample builders.
 */
package app.car.ui;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.worker.AdvanceTask;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class Beeper {
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static final Lazy HIGH_BEEP = LazyKt.lazy(BeepTone.WARNING_BEEP);

    public static final Lazy LOW_BEEP = LazyKt.lazy(BeepTone.ALERT_BEEP);

    public static final short[] synthesizeTone(double freq, double seconds) {
        // The sample count is truncated: 0.09 s gives 1984 samples.
        int count = (int) (22050 * seconds);
        short[] results = new short[count];
        for (int i = 0; i < count; i++) {
            double position = i;
            double totalSamples = count;
            // Amplitude ramps linearly up and down over 330 samples, so a tone shorter than 660
            // samples never reaches full level; the peak is 0.35 of full scale, about 11468.
            double ramp = Math.min(1.0, Math.min(position / 330, (totalSamples - 1 - position) / 330));
            results[i] = (short) (Math.sin((2 * Math.PI * freq * position) / 22050) * ramp * 0.35 * 32767);
        }
        return results;
    }

    public static final void playSamples(short[] samples) {
        try {
            // The buffer holds exactly the samples at two bytes each, and the data is written
            // before play(), which a static-mode track needs.
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(4).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(22050).setChannelMask(4).build())
                    .setTransferMode(0)
                    .setBufferSizeInBytes(samples.length * 2)
                    .build();
            Intrinsics.checkNotNullExpressionValue(track, "build(...)");
            track.write(samples, 0, samples.length);
            track.play();
            // AdvanceTask receives the track after the sound's length plus 200 ms: 1984 samples
            // give 89 + 200 = 289 ms.
            MAIN_HANDLER.postDelayed(new AdvanceTask(1, track), ((long)samples.length * 1000L / 22050) + 200);
        } catch (Exception e) {
            Log.w("Beeper", "Could not play the warning beep", e);
        }
    }
}
