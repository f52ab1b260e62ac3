/*
 * Runs a small HTTP server on port 8080 that shares timestamped payloads from dataProvider. start
 * binds the socket, builds a four-thread client pool and hands both, with this object, to a daemon
 * acceptor thread. streamEvents keeps one response open as a server-sent event stream.
 * currentPayload builds the same object once. stop closes the socket and interrupts the pool, and
 * isRunning reads the socket state so that open streams end.
 */
package app.car;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.car.ui.ScreenTask;
import app.match.TextUtil;
import app.tasks.IndexedRunnable;
import app.util.ArrayUtil;
import kotlin.text.Charsets;

public final class WebShareServer extends web.StatusServer {
    public static final List tetherInterfaces = ArrayUtil.asList(new String[]{"rmnet", "ccmni", "pdp", "v4-rmnet", "dummy", "tun"});

    public volatile int port;

    public final ScreenTask stateProvider;
    public final ScreenTask dataProvider;
    /**
     * The number of open event streams, capped at 3 by streamEvents.
     */
    public final AtomicInteger activeClients;

    public ThreadPoolExecutor clientPool;
    public ServerSocket serverSocket;

    public WebShareServer(ScreenTask stateProvider, ScreenTask dataProvider) {
        this.stateProvider = stateProvider;
        this.dataProvider = dataProvider;
        this.activeClients = new AtomicInteger(0);
    }

    public static void writeResponse(OutputStream out, int code, String contentType, byte[] body, boolean isHead) throws IOException {
        // Any code other than 200, 404 or 405 is labelled Service Unavailable.
        String statusText = code == 200 ? "OK" : (code == 404 ? "Not Found" : (code == 405 ? "Method Not Allowed" : "Service Unavailable"));
        String headers = "HTTP/1.1 " + code + " " + statusText + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n";
        byte[] headerBytes = headers.getBytes(Charsets.UTF_8);
        out.write(headerBytes);
        // For HEAD, Content-Length still reports the body size, but the body is not sent.
        if (!isHead) {
            out.write(body);
        }
        out.flush();
    }

    public final void streamEvents(Socket client, OutputStream out) throws IOException {
        AtomicInteger counter = activeClients;
        // Incrementing before the test reserves a slot atomically. A fourth viewer sees 4 > 3,
        // gives the slot back and gets a 503.
        if (counter.incrementAndGet() > 3) {
            counter.decrementAndGet();
            byte[] busyMsg = "Too many viewers".getBytes(Charsets.UTF_8);
            writeResponse(out, 503, "text/plain", busyMsg, false);
            return;
        }
        try {
            // Sends no Content-Length and keeps the connection alive, because the stream is
            // open-ended. The retry field asks the browser to reconnect after 2000 ms.
            String headers = "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: keep-alive\r\nAccess-Control-Allow-Origin: *\r\n\r\nretry: 2000\n\n";
            byte[] headersBytes = headers.getBytes(Charsets.UTF_8);
            out.write(headersBytes);
            out.flush();

            String lastPayload = "";
            long lastSendMs = 0L;
            while (!client.isClosed() && isRunning()) {
                String payload = (String) dataProvider.produce();
                long now = System.currentTimeMillis();
                // Sends when the payload changes, or every 3 s even when it has not, so idle
                // viewers still get a fresh timestamp.
                boolean shouldSend = !payload.equals(lastPayload) || (now - lastSendMs > 3000L);
                if (shouldSend) {
                    String firstPart = TextUtil.firstAfter(payload, "{");
                    byte[] eventBytes = ("data: {\"t\":" + now + "," + firstPart + "\n\n").getBytes(Charsets.UTF_8);
                    out.write(eventBytes);
                    out.flush();
                    lastPayload = payload;
                    lastSendMs = now;
                }
                // Polls every 500 ms. shutdownNow in stop interrupts this sleep and ends the
                // stream.
                Thread.sleep(500L);
            }
        } catch (SocketException | InterruptedException ignored) {
        } finally {
            counter.decrementAndGet();
        }
    }

    public final boolean isRunning() {
        ServerSocket socket = serverSocket;
        return socket != null && !socket.isClosed();
    }

    public final String currentPayload() {
        String raw = (String) dataProvider.produce();
        String firstPart = TextUtil.firstAfter(raw, "{");
        return "{\"t\":" + System.currentTimeMillis() + "," + firstPart;
    }

    public final synchronized void start() throws IOException {
        // Stopping first releases any previous socket and pool, so start can be called again to
        // restart.
        stop();
        ServerSocket candidate = new ServerSocket();
        // Address reuse lets a restart bind 8080 again while old connections are still in
        // TIME_WAIT.
        candidate.setReuseAddress(true);
        try {
            candidate.bind(new InetSocketAddress(8080));
        } catch (IOException e) {
            candidate.close();
            throw e;
        }
        port = 8080;
        serverSocket = candidate;
        // Allows four client threads and eight queued tasks. Beyond that, the default policy
        // rejects with RejectedExecutionException.
        clientPool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(8));

        Thread acceptor = new Thread(new IndexedRunnable(candidate, clientPool, this, 9), "web-share");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public final synchronized void stop() {
        try {
            ServerSocket socket = serverSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        // Clearing the field makes isRunning false, which ends every streamEvents loop.
        serverSocket = null;
        ThreadPoolExecutor pool = clientPool;
        if (pool != null) {
            pool.shutdownNow();
        }
        clientPool = null;
    }

    /** The page comes from stateProvider, the first of the two provider functions. */
    @Override
    protected final byte[] pageBytes() {
        Object page = stateProvider.produce();
        return page instanceof byte[] ? (byte[]) page : String.valueOf(page).getBytes(Charsets.UTF_8);
    }
}
