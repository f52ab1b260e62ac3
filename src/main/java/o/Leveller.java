/*
 * The DynamicsProcessing calls of the "even volume" leveller in StatusApplier: each method is one
 * framework call (android.media.audiofx, API 28), kept out of the caller so that older devices
 * never load the class. The leveller is one multi-band-compressor band per channel (gentle
 * compression with make-up gain) followed by a limiter.
 */
package o;

import android.media.audiofx.DynamicsProcessing;

public final class Leveller {
    private static final int CHANNELS = 2;
    private static final int BAND = 0;

    private Leveller() {
    }

    /** Two channels, no equalisers, one compressor band, a limiter. */
    public static DynamicsProcessing.Config.Builder configBuilder() {
        return new DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                CHANNELS, false, 0, true, 1, false, 0, true);
    }

    public static DynamicsProcessing create(int audioSessionId, DynamicsProcessing.Config config) {
        return new DynamicsProcessing(0, audioSessionId, config);
    }

    public static DynamicsProcessing.MbcBand mbcBand(DynamicsProcessing processing, int channel) {
        return processing.getMbcBandByChannelIndex(channel, BAND);
    }

    /** Attack 20 ms. */
    public static void setAttack(DynamicsProcessing.MbcBand band) {
        band.setAttackTime(20f);
    }

    /** Release 400 ms. */
    public static void setRelease(DynamicsProcessing.MbcBand band) {
        band.setReleaseTime(400f);
    }

    /** Ratio 3:1. */
    public static void setRatio(DynamicsProcessing.MbcBand band) {
        band.setRatio(3f);
    }

    /** Threshold -30 dB. */
    public static void setThreshold(DynamicsProcessing.MbcBand band) {
        band.setThreshold(-30f);
    }

    /** Make-up gain +9 dB. */
    public static void setMakeUpGain(DynamicsProcessing.MbcBand band) {
        band.setPostGain(9f);
    }

    public static void putBand(DynamicsProcessing processing, int channel, DynamicsProcessing.MbcBand band) {
        processing.setMbcBandByChannelIndex(channel, BAND, band);
    }

    /** Limiter threshold -2 dB. */
    public static void setLimiterThreshold(DynamicsProcessing.Limiter limiter) {
        limiter.setThreshold(-2f);
    }

    public static void enableLimiter(DynamicsProcessing.Limiter limiter) {
        limiter.setEnabled(true);
    }

    /** Leveller off (kept for reuse). */
    public static void disable(DynamicsProcessing processing) {
        processing.setEnabled(false);
    }

    /** Leveller on. */
    public static void enable(DynamicsProcessing processing) {
        processing.setEnabled(true);
    }
}
