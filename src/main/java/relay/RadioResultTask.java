/*
 * Main-thread half of the "radio with no phone" lookup (FocusDispatcher kind 1 runs the lookup on
 * a worker): plays the radio's current track from the position a listener joining now would hear.
 * value is the service's radioGeneration when the lookup started; a lookup that a newer command or the
 * phone's return (which bumps radioGeneration) has overtaken is dropped, as is one that arrives after
 * the service left stand-alone mode or stopped wanting the radio. When the station answered
 * nothing, the lookup is tried again after RETRY_MS.
 */
package relay;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.obtevan.kalaamscar.screen.ScreenService;
import com.obtevan.myandroidauto.music.LiveTrack;

import radio.RadioLink;

public final class RadioResultTask implements Runnable {
    public static final long RETRY_MS = 15_000L;

    public final int value;
    public final ScreenService service;
    public final RadioLink link;

    public RadioResultTask(int value, ScreenService service, RadioLink link) {
        this.value = value;
        this.service = service;
        this.link = link;
    }

    private boolean current() {
        return service.radioGeneration == value && service.direct && service.radioWanted;
    }

    @Override
    public void run() {
        if (!current()) {
            return;
        }
        service.nowPlaying = link;
        if (!(link instanceof LiveTrack)) {
            service.artist = "";
            service.notifyScreens();
            service.mainHandler.postDelayed(() -> {
                if (current()) {
                    service.lookUpRadio();
                }
            }, RETRY_MS);
            return;
        }
        LiveTrack track = (LiveTrack) link;
        service.artist = track.getPerformedBy();
        service.streamUrl = track.getFileUrl();
        try {
            Player player = (Player) (Object) service.getPlayer();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(track.getFileUrl())), Math.max(0L, track.getPositionMs()));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            service.log("warn", "radio not started: " + e);
        }
        service.notifyScreens();
    }
}
