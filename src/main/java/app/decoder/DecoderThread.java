/*
 * Runs a DecodeLoop on a named thread until its worker step returns false.
 */
package app.decoder;

import decode.DecodeLoop;

public final class DecoderThread extends Thread {
    public final DecodeLoop decoder;

    public DecoderThread(DecodeLoop decoder) {
        super("ExoPlayer:SimpleDecoder");
        this.decoder = decoder;
    }

    @Override
    public final void run() {
        DecodeLoop worker = this.decoder;
        try {
            do {
            } while (worker.worker());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
