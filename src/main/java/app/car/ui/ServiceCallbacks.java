/*
 * Maps media-session transport callbacks to text commands on the screen service and widens the set
 * of commands the session offers. Y and q0 send next, C0 and D0 send prev, e and f send pause, and
 * l sends resume, each passing BeepTone.NO_EXTRA_FIELDS, which adds nothing to the command body.
 * The extra commands are added in I() on top of whatever the wrapped b reports.
 */
package app.car.ui;

import androidx.media3.exoplayer.ExoPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;

import L.e_2;
import l.X_2;
import l.b0;
import l.o_2;


public final class ServiceCallbacks extends e_2 {

    public final ScreenService service;

    public ServiceCallbacks(ScreenService service, ExoPlayer callbacks) {
        super(2, callbacks);
        this.service = service;
    }

    @Override
    public final void Y() {
        ScreenService service = this.service;
        service.handleCommand("next", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void C0() {
        ScreenService service = this.service;
        service.handleCommand("prev", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void D0() {
        ScreenService service = this.service;
        service.handleCommand("prev", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void e() {
        ScreenService service = this.service;
        service.handleCommand("pause", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void f() {
        ScreenService service = this.service;
        service.handleCommand("pause", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void l() {
        ScreenService service = this.service;
        service.handleCommand("resume", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final void q0() {
        ScreenService service = this.service;
        service.handleCommand("next", BeepTone.NO_EXTRA_FIELDS);
    }

    @Override
    public final X_2 I() {
        // Starts from the commands the wrapped b reports and keeps all of them, then adds 1, 9, 7,
        // 8, 6 and 3, so those are offered whatever b itself allows.
        X_2 configured = ((b0) b).I();
        configured.getClass();
        o_2 sessionCommands = new o_2();
        sessionCommands.b(configured.a);
        
        int[] unlocked = new int[]{ 1, 9, 7, 8, 6, 3 };
        for (int command : unlocked) {
            sessionCommands.a(command);
        }
        
        return new X_2(sessionCommands.c());
    }
}
