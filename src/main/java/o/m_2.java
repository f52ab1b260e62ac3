/*
 * App-side name (D8 API outlines) for the DynamicsProcessing calls of the "even volume" leveller
 * in StatusApplier: each method is one framework call (android.media.audiofx, API 28), kept out of
 * the caller so that older devices never load the class. The leveller is one multi-band-compressor
 * band per channel (gentle compression with make-up gain) followed by a limiter.
 * j() and s() stand where the build left outline calls whose results the caller does not use; they
 * do nothing.
 */
package o;

import android.media.audiofx.DynamicsProcessing;

public final class m_2 {
    private static final int CHANNELS = 2;
    private static final int BAND = 0;

    private m_2() {
    }

    public static void j() {
    }

    public static void s() {
    }

    /** Two channels, no equalisers, one compressor band, a limiter. */
    public static DynamicsProcessing.Config.Builder b() {
        return new DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                CHANNELS, false, 0, true, 1, false, 0, true);
    }

    public static DynamicsProcessing f(int audioSessionId, DynamicsProcessing.Config config) {
        return new DynamicsProcessing(0, audioSessionId, config);
    }

    public static DynamicsProcessing.MbcBand e(DynamicsProcessing processing, int channel) {
        return processing.getMbcBandByChannelIndex(channel, BAND);
    }

    /** Attack 20 ms. */
    public static void m(DynamicsProcessing.MbcBand band) {
        band.setAttackTime(20f);
    }

    /** Release 400 ms. */
    public static void u(DynamicsProcessing.MbcBand band) {
        band.setReleaseTime(400f);
    }

    /** Ratio 3:1. */
    public static void w(DynamicsProcessing.MbcBand band) {
        band.setRatio(3f);
    }

    /** Threshold -30 dB. */
    public static void y(DynamicsProcessing.MbcBand band) {
        band.setThreshold(-30f);
    }

    /** Make-up gain +9 dB. */
    public static void z(DynamicsProcessing.MbcBand band) {
        band.setPostGain(9f);
    }

    public static void p(DynamicsProcessing processing, int channel, DynamicsProcessing.MbcBand band) {
        processing.setMbcBandByChannelIndex(channel, BAND, band);
    }

    /** Limiter threshold -2 dB. */
    public static void t(DynamicsProcessing.Limiter limiter) {
        limiter.setThreshold(-2f);
    }

    public static void l(DynamicsProcessing.Limiter limiter) {
        limiter.setEnabled(true);
    }

    /** Leveller off (kept for reuse). */
    public static void x(DynamicsProcessing processing) {
        processing.setEnabled(false);
    }

    /** Leveller on. */
    public static void n(DynamicsProcessing processing) {
        processing.setEnabled(true);
    }
}
