/*
 * Small jobs of the app's servers, chosen by kind. Kind 9 is the web-share acceptor: it takes
 * connections on the server socket until the socket closes and hands each one to the client pool
 * as a DispatchTask of kind 22, which answers one request for the WebShareServer. A connection the
 * full pool rejects is closed at once, so the viewer sees a dropped request instead of a hang.
 */
package app.tasks;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import app.worker.DispatchTask;

public final class IndexedRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public IndexedRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: {
                ServerSocket serverSocket = (ServerSocket) first;
                Executor pool = (Executor) second;
                Object server = third;
                while (!serverSocket.isClosed()) {
                    Socket client;
                    try {
                        client = serverSocket.accept();
                    } catch (IOException closed) {
                        // stop() closes the socket, which ends accept with an exception.
                        return;
                    }
                    try {
                        pool.execute(new DispatchTask(server, client, 22));
                    } catch (RejectedExecutionException busy) {
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return;
            }
            default:
                throw new IllegalStateException("IndexedRunnable kind " + kind);
        }
    }
}
