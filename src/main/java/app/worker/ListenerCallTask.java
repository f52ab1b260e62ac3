/*
 * Runs one listener callback chosen by kind: 1 calls onOpen, any other non-zero kind calls
 * onClose, and 0 only requires the listener to be non-null, throwing NullPointerException
 * otherwise. The constructor that takes an ApplyClickListener always sets kind to 0.
 */
package app.worker;

import java.util.Objects;

import media.ApplyClickListener;

public final class ListenerCallTask implements Runnable {
    public final int kind;
    public final Listener target;

    public ListenerCallTask(WorkCallback workCallback, Listener listener, int kind) {
        this.kind = kind;
        this.target = listener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Objects.requireNonNull(this.target);
                break;
            case 1:
                this.target.onOpen();
                break;
            default:
                this.target.onClose();
                break;
        }
    }

    public ListenerCallTask(WorkCallback workCallback, Listener listener, ApplyClickListener applyClickListener) {
        this.kind = 0;
        this.target = listener;
    }
}
