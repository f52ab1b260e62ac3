/*
 * Posts player events from the caller's thread onto a handler as DispatchTask instances: frame
 * sizes as kind 0 and decoder stats as kind 23. Both then reach the session's player and its
 * analytics.
 */
package app.worker;

import android.os.Handler;

import app.media.DecoderStats;
import app.media.PlayerListenerBridge;

import playback.FrameSize;

public final class EventDispatcher {
    public final Handler handler;
    public final PlayerListenerBridge session;

    public EventDispatcher(Handler handler, PlayerListenerBridge session) {
        this.handler = handler;
        this.session = session;
    }

    public void dispatchFrameSize(FrameSize frameSize) {
        Handler handler = this.handler;
        // A null handler drops the event without any notice.
        if (handler != null) {
            handler.post(new DispatchTask(this, frameSize, 0));
        }
    }

    public void dispatchDecoderStats(DecoderStats decoderStats) {
        synchronized (decoderStats) {
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new DispatchTask(this, decoderStats, 23));
        }
    }
}
