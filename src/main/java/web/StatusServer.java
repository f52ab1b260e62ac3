/*
 * The web-share status server as the request handler (DispatchTask kind 22) sees it: the page
 * served for / and /index.html, the JSON for /data.json, the /events stream and the one response
 * writer. app.car.WebShareServer is the server; it extends this class, so the object that accepts
 * a connection is the one that answers it.
 */
package web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.function.Supplier;

import app.car.WebShareServer;

public abstract class StatusServer {
    /**
     * The page bytes, read once on first use and kept, so every viewer gets the same page without
     * reading it again.
     */
    public final Supplier<byte[]> indexPage = new Supplier<byte[]>() {
        private volatile byte[] page;

        @Override
        public byte[] get() {
            byte[] p = page;
            if (p == null) {
                synchronized (this) {
                    p = page;
                    if (p == null) {
                        p = pageBytes();
                        page = p;
                    }
                }
            }
            return p;
        }
    };

    /** The page shown to a viewer's browser. */
    protected abstract byte[] pageBytes();

    /** The current snapshot as JSON, stamped with the time. */
    public abstract String currentPayload();

    /** Keeps one response open as a server-sent event stream until the viewer leaves. */
    public abstract void streamEvents(Socket client, OutputStream out) throws IOException;

    public String dataJson() {
        return currentPayload();
    }

    public static void respond(OutputStream out, int code, String contentType, byte[] body, boolean isHead) throws IOException {
        WebShareServer.writeResponse(out, code, contentType, body, isHead);
    }
}
