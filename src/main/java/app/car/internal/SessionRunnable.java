/*
 * Runnables that hand session work to the session's dispatcher, with kind choosing what is queued.
 * Kind 0 retries a pending play request directly on the session. The other kinds queue one wrapped
 * command for the stored controller state, each pairing a command code with the MediaTask or
 * CommandTask that performs it.
 */
package app.car.internal;

import tasks.CommandTask;

public final class SessionRunnable implements Runnable {
    public final int kind;
    public final Session session;
    public final SessionState state;

    public SessionRunnable(Session session, SessionState sessionState, int kind) {
        this.kind = kind;
        this.session = session;
        this.state = sessionState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Session session;
        SessionState sessionState;
        switch (this.kind) {
            case 0:
                session = this.session;
                // Nothing happens once the session is released. A pending play request is skipped
                // while the state belongs to the system controller. The flag is cleared only when
                // handlePlayRequest returns true, so a later run retries a request that was not
                // handled.
                if (!session.isReleased()) {
                    if (session.playRequestPending) {
                        if (Session.isSystemController(this.state)) {
                            return;
                        }
                        if (session.handlePlayRequest(this.state)) {
                            session.playRequestPending = false;
                        }
                    }
                    session.callback.getClass();
                }
                return;
            case 1:
                // The integer after Integer.MIN_VALUE is the command code checked for this state.
                // The MediaTask kind decides the controller call. Here code 7 pairs with MediaTask
                // kind 6, which dispatches seekToPrevious, and kind 2 below pairs code 12 with
                // seekForward.
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 7, Dispatcher.wrapCommand(new MediaTask(6)));
                return;
            case 2:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 12, Dispatcher.wrapCommand(new MediaTask(9)));
                return;
            case 3:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 11, Dispatcher.wrapCommand(new MediaTask(4)));
                return;
            case 4:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 3, Dispatcher.wrapCommand(new MediaTask(16)));
                return;
            case 5:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 1, Dispatcher.wrapCommand(new MediaTask(1)));
                return;
            case 6:
                Dispatcher dispatcher = this.session.dispatcher;
                sessionState = this.state;
                dispatcher.getClass();
                // Kinds 6 and 7 queue a CommandTask bound to this dispatcher and state with kind
                // 5, under command code 1.
                dispatcher.queueCommand(sessionState, Integer.MIN_VALUE, 1, Dispatcher.wrapCommand(new CommandTask(dispatcher, sessionState, 5)));
                return;
            case 7:
                Dispatcher dispatcher2 = this.session.dispatcher;
                sessionState = this.state;
                dispatcher2.getClass();
                dispatcher2.queueCommand(sessionState, Integer.MIN_VALUE, 1, Dispatcher.wrapCommand(new CommandTask(dispatcher2, sessionState, 5)));
                return;
            case 8:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 1, Dispatcher.wrapCommand(new MediaTask(1)));
                return;
            default:
                this.session.dispatcher.queueCommand(this.state, Integer.MIN_VALUE, 9, Dispatcher.wrapCommand(new MediaTask(10)));
                return;
        }
    }
}
