/*
 * Maps media-session transport callbacks to text commands on the screen service and widens the set
 * of commands the session offers. seekToNext and seekToNextMediaItem send next, seekToPrevious and
 * seekToPreviousMediaItem send prev, pause and stop send pause, and play sends resume, each passing
 * BeepTone.NO_EXTRA_FIELDS, which adds nothing to the command body. The extra commands are added
 * in getAvailableCommands() on top of whatever the wrapped player reports.
 */
package app.car.ui;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;

public final class ServiceCallbacks extends ForwardingPlayer {

    public final ScreenService service;

    public ServiceCallbacks(ScreenService service, ExoPlayer player) {
        super(player);
        this.service = service;
    }

    @Override
    public final void seekToNext() {
        ScreenService service = this.service;
        service.handleCommand("next", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void seekToPrevious() {
        ScreenService service = this.service;
        service.handleCommand("prev", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void seekToPreviousMediaItem() {
        ScreenService service = this.service;
        service.handleCommand("prev", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void pause() {
        ScreenService service = this.service;
        service.handleCommand("pause", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void stop() {
        ScreenService service = this.service;
        service.handleCommand("pause", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void play() {
        ScreenService service = this.service;
        service.handleCommand("resume", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void seekToNextMediaItem() {
        ScreenService service = this.service;
        service.handleCommand("next", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final Player.Commands getAvailableCommands() {
        // Starts from the commands the wrapped player reports and keeps all of them, then adds 1,
        // 9, 7, 8, 6 and 3, so those are offered whatever the wrapped player itself allows.
        Player.Commands configured = super.getAvailableCommands();
        Player.Commands.Builder sessionCommands = new Player.Commands.Builder();
        sessionCommands.addAll(configured);
        
        int[] unlocked = new int[]{ 1, 9, 7, 8, 6, 3 };
        for (int command : unlocked) {
            sessionCommands.add(command);
        }
        
        return sessionCommands.build();
    }
}
