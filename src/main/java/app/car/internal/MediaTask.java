/*
 * Small command objects whose integer kind picks which call each interface method makes on a
 * player controller, a session or a listener. Callers build one with a kind and hand it to
 * whatever consumes the interface it needs. For example, SessionRunnable wraps it for the
 * dispatcher's command queue. Its dispatch, execute, invoke and sendList each branch on kind
 * independently. The same kind value can therefore mean different things on different paths: kind
 * 5 seeks to the default position when dispatched but requests resumption when executed.
 */
package app.car.internal;

import java.util.List;

import analytics.AnalyticsHub;
import analytics.MetricsListener;
import common.Dispatchable;
import common.ListenerEvent;
import common.TimeSource;
import errors.PlayerTimeoutException;
import functions.Transform;
import helpers.IoUtils;
import media.PlayerListener;
import playback.PlaybackFailure;

/**
 * One class serves every interface, so the meaning of an instance rests entirely on the kind
 * passed to its constructor. The constructor arguments other than kind are not kept.
 */
public final class MediaTask implements SessionTask, ListenerEvent, ListSender, Transform, Dispatchable {
    public final int kind;

    public MediaTask(int kind) {
        this.kind = kind;
    }

    public MediaTask(int kind, Object argument) {
        this.kind = kind;
    }

    public MediaTask(Object first, Object second, int kind) {
        this.kind = kind;
    }

    public MediaTask(String query, int page, int pageSize, BrowseParams params, int kind) {
        this.kind = kind;
    }

    /**
     * Ignores kind and builds a new AnalyticsHub from the given TimeSource. The argument must be a
     * TimeSource or the cast throws.
     */
    @Override // functions.Transform
    public Object apply(Object timeSource) {
        return new AnalyticsHub((TimeSource) timeSource);
    }

    @Override // common.Dispatchable
    public void dispatch(Object controller) {
        // Maps kind to one controller action. Every kind not listed falls into the same branch as
        // 5, 8 and 11, so kind 12 or 14 also ends in seekToDefaultPosition.
        switch (this.kind) {
            case 1:
                ((Controller) controller).play();
                return;
            case 2:
                ((Controller) controller).pause();
                return;
            case 3:
                ((Controller) controller).prepare();
                return;
            case 4:
                ((Controller) controller).seekBack();
                return;
            case 5:
            case 8:
            case 11:
            case 15:
            case 17:
            case 20:
            case 22:
            default:
                ((Controller) controller).seekToDefaultPosition();
                return;
            case 6:
                ((Controller) controller).seekToPrevious();
                return;
            case 7:
                ((Controller) controller).seekToPreviousItem();
                return;
            case 9:
                ((Controller) controller).seekForward();
                return;
            case 10:
                ((Controller) controller).seekToNext();
                return;
            case 13:
                ((Controller) controller).seekToNextItem();
                return;
            case 16:
                ((Controller) controller).stop();
                return;
            case 18:
                ((Controller) controller).increaseVolume();
                return;
            case 19:
                ((Controller) controller).decreaseVolume();
                return;
        }
    }

    @Override // app.car.internal.SessionTask
    public Object execute(Session session, SessionState sessionState, int sequence) {
        // Kind 5 forwards to requestResumption and returns its result. Kind 11 and any unlisted
        // kind first report the command as unsupported, then return an already completed future
        // holding CommandResult(-6).
        switch (this.kind) {
            case 0:
                throw new ClassCastException();
            case 5:
                return session.requestResumption(sessionState);
            case 8:
                throw new ClassCastException();
            case 11:
                session.onUnsupportedCommand(sessionState);
                return IoUtils.immediateFuture(new CommandResult(-6));
            case 15:
                throw new ClassCastException();
            case 17:
                throw new ClassCastException();
            case 20:
                throw new ClassCastException();
            case 22:
                throw new ClassCastException();
            default:
                session.onUnsupportedCommand(sessionState);
                return IoUtils.immediateFuture(new CommandResult(-6));
        }
    }

    @Override // common.ListenerEvent
    public void invoke(Object listener) {
        // Kind 26 reports a player error built from a PlaybackFailure wrapping a release timeout,
        // with codes 2 and 1003. Kind 27 reports the first rendered frame. Any other kind only
        // casts the listener to MetricsListener.
        switch (this.kind) {
            case 26:
                PlayerListener playerListener = (PlayerListener) listener;
                PlayerTimeoutException timeout = new PlayerTimeoutException("Player release timed out.");
                playerListener.onPlayerError(new PlaybackFailure(2, timeout, 1003));
                return;
            case 27:
                ((PlayerListener) listener).onRenderedFirstFrame();
                return;
            default:
                ((MetricsListener) listener).getClass();
                return;
        }
    }

    @Override // app.car.internal.ListSender
    public void sendList(Controller controller, SessionState sessionState, List list) {
        // Every kind hands the whole list to setItems. The session state is not consulted.
        switch (this.kind) {
            case 12:
                controller.setItems(list);
                return;
            default:
                controller.setItems(list);
                return;
        }
    }
}
