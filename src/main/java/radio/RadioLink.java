/*
 * What the internet radio is playing now, as the stand-alone mode keeps it (ScreenService
 * nowPlaying). The radio's now-playing client returns a LiveTrack, which is one.
 */
package radio;

public interface RadioLink {
}
