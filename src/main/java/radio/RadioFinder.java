/*
 * Asks the internet radio what it is playing now (RadioStation.nowPlaying: the track, its file and
 * the position a listener joining now would start at). Throws on network or format errors; null
 * when the station reports nothing playing. Blocking: call it off the main thread.
 */
package radio;

import com.obtevan.myandroidauto.music.RadioStation;

public final class RadioFinder {
    private RadioFinder() {
    }

    public static RadioLink find() {
        return RadioStation.nowPlaying();
    }
}
