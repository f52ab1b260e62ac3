/*
 * Stand-in for the phone app that this car screen links to (not part of the app): a small HTTP
 * server on port 8765 that answers the paths the car code calls (PhoneLinkFinder, ServiceTask,
 * StatusApplier, the click listeners, MirrorStream, PhoneAudioStream, ScreenTask, TileUrlProvider,
 * TileUpdateTask) from ONE state JSON that the commands it receives really change. Every request
 * the car makes is recorded. It must run as another host (see phone-host.sh): the car refuses
 * any address of its own machine. Control paths for tests live under /_standin/.
 * Args: [bindAddress=0.0.0.0] [port=8765] [pin=1234] (an empty pin means no PIN).
 */
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneStandIn {
    /**
     * The array order sets the track indexes: next and prev wrap over its length, and trackItem
     * and the tiles list index into it.
     */
    static final String[] TRACKS = {"Morning Drive", "Coastal Road", "Night Lights"};
    /**
     * Latitude and longitude pairs that setRoute copies into nav.points, with the same shift added
     * to both values of each pair.
     */
    static final double[][] ROUTE = {{51.5007, -0.1246}, {51.5033, -0.1196}, {51.5055, -0.1160}, {51.5081, -0.1128}};

    /**
     * An empty pin turns the check off; otherwise each path except /ping and /tile/ needs an equal
     * X-Pin header.
     */
    final String pin;
    /**
     * Replaced as a whole only by /_standin/reset; every other change edits it in place, so nested
     * objects read under the lock refer to the live state.
     */
    JSONObject state;
    /**
     * Grows with each non-control request until /_standin/reset replaces it.
     */
    JSONArray requests = new JSONArray();
    /**
     * The mirror and phone audio loops read this outside the lock; volatile lets them see
     * /_standin/offline and stop.
     */
    volatile boolean offline;
    HttpServer server;

    public PhoneStandIn(String pin) {
        // A null pin counts as empty, so the phone asks for no PIN.
        this.pin = pin == null ? "" : pin;
        this.state = freshState();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        // Arguments are positional; an empty third argument means no PIN, and a missing one gives
        // 1234.
        String host = args.length > 0 ? args[0] : "0.0.0.0";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        PhoneStandIn phone = new PhoneStandIn(args.length > 2 ? args[2] : "1234");
        phone.start(host, port);
        System.out.println("PhoneStandIn listening on " + host + ":" + port + (phone.pin.isEmpty() ? " (no PIN)" : " (PIN set)"));
    }

    public HttpServer start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", this::handle);
        // The stream handlers keep their thread while they stream, so a cached pool gives each
        // open stream its own thread while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Every key that answer and command read with get* (music, nav, engine, browse, tiles, layout,
     * routeVersion, epoch) must be present here, or those paths throw and handle answers 500.
     */
    static JSONObject freshState() {
        try {
            JSONObject s = new JSONObject()
                .put("layout", "both").put("light", false).put("heartbeatMisses", 3)
                .put("phoneAudio", false).put("mirror", false).put("voice", true).put("bye", false)
                .put("carSaidBye", false).put("logs", 0).put("reports", 0)
                .put("engine", new JSONObject().put("on", false).put("rpm", 0).put("car", 0))
                .put("obd", new JSONObject().put("adapter", false).put("status", "").put("label", "").put("tiles", new JSONArray()))
                .put("nav", new JSONObject().put("active", false).put("routeVersion", 0))
                .put("music", new JSONObject().put("playing", false).put("volume", 80).put("muted", false)
                    .put("ducked", false).put("even", false).put("output", "car").put("epoch", 1)
                    .put("positionMs", 0).put("track", 0).put("item", trackItem(0)))
                .put("browse", new JSONArray()
                    .put(new JSONObject().put("id", "yt|dQw4w9WgXcQ|0").put("title", "Road trip songs"))
                    .put(new JSONObject().put("id", "yt|3tmd-ClpJxA|1").put("title", "YouTube"))
                    .put(new JSONObject().put("id", "radio|news").put("title", "News radio")));
            JSONArray tiles = new JSONArray();
            // One tile per track, each pointing at /stream/i.wav; the command tile plays the
            // stream named here.
            for (int i = 0; i < TRACKS.length; i++) tiles.put(new JSONObject().put("title", TRACKS[i]).put("stream", "/stream/" + i + ".wav"));
            return s.put("tiles", tiles);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * durationMs of 2000 matches the 2000 ms WAV that /stream/ serves.
     */
    static JSONObject trackItem(int i) throws JSONException {
        return new JSONObject().put("id", "track-" + i).put("title", TRACKS[i]).put("artist", "Stand-in Band")
            .put("stream", "/stream/" + i + ".wav").put("durationMs", 2000);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            // The body is read before the offline and PIN checks, so refused requests are logged
            // with their body too.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/_standin/")) {
                control(ex, path, body);
                return;
            }
            if (offline) { // a phone that stopped: close the connection without any reply
                ex.close();
                return;
            }
            String given = ex.getRequestHeaders().getFirst("X-Pin");
            // /ping (discovery, heartbeat) and /tile/ (TileCache sends no PIN) are open.
            boolean open = path.equals("/ping") || path.startsWith("/tile/");
            // Refused when a PIN is set, the path is not open and the header differs; a missing
            // header never matches.
            boolean refused = !pin.isEmpty() && !open && !pin.equals(given);
            // Logged before the reply, including refused requests, so a test can see what the car
            // sent and with which PIN.
            synchronized (this) {
                requests.put(new JSONObject().put("method", ex.getRequestMethod())
                    .put("path", query == null ? path : path + "?" + query).put("body", body)
                    .put("pin", given == null ? JSONObject.NULL : given).put("refused", refused));
            }
            if (refused) {
                send(ex, 401, "text/plain; charset=utf-8", "Wrong PIN".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // An empty body becomes an empty object; a body that is not JSON throws and ends in
            // the 500 below.
            answer(ex, path, query == null ? "" : query, body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Exception e) {
            // Bad JSON, a non-number in a path or a missing state key all become 500 with the
            // exception text; if sending that fails, the exchange is just closed.
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    /**
     * Each reply is a copy made by serialising and parsing under the lock, so it can be sent after
     * the lock is released while other threads go on changing state.
     */
    void control(HttpExchange ex, String path, String body) throws Exception {
        Object reply;
        synchronized (this) {
            switch (path) {
                case "/_standin/requests": reply = new JSONArray(requests.toString()); break;
                // Reset also brings the phone back online and clears the request log.
                case "/_standin/reset": state = freshState(); requests = new JSONArray(); offline = false; reply = ok(); break;
                case "/_standin/state":
                    // A body is merged into the state first; an empty body only reads it.
                    if (!body.isEmpty()) merge(state, new JSONObject(body));
                    reply = new JSONObject(state.toString());
                    break;
                case "/_standin/offline": offline = true; reply = ok(); break;
                case "/_standin/online": offline = false; reply = ok(); break;
                // An unknown control path is answered with 404 while the lock is still held.
                default: sendJson(ex, 404, err("no such control path")); return;
            }
        }
        sendJson(ex, 200, reply);
    }

    /** Merges src into dst; nested objects merge, JSON null removes a key. */
    static void merge(JSONObject dst, JSONObject src) throws JSONException {
        // Example: state music {playing:false, volume:80} and src
        // {"music":{"volume":30},"alert":null} give music {playing:false, volume:30} and no alert.
        // Arrays and values that are not objects replace the old value whole, and an object
        // replaces the old value when dst holds no object at that key.
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = src.get(k);
            if (v == JSONObject.NULL) dst.remove(k);
            else if (v instanceof JSONObject && dst.optJSONObject(k) != null) merge(dst.getJSONObject(k), (JSONObject) v);
            else dst.put(k, v);
        }
    }

    void answer(HttpExchange ex, String path, String query, JSONObject in) throws Exception {
        // Streams and binary replies are handled before the lock is taken, so a long stream does
        // not hold up JSON requests.
        if (path.equals("/mirror")) { mirror(ex, query); return; }
        if (path.equals("/phoneaudio")) { phoneAudio(ex); return; }
        if (path.startsWith("/tile/")) { send(ex, 200, "image/png", tile(path, query)); return; }
        if (path.startsWith("/photo/")) { // the photos panel's carousel: photo i of state.photos.count
            // A non-number index throws and is answered 500 by handle.
            int i = Integer.parseInt(path.substring("/photo/".length()));
            JSONObject photos;
            synchronized (this) { photos = state.optJSONObject("photos"); }
            // With no photos object, or no count, every index is 404; otherwise only indexes 0 to
            // count-1 exist.
            if (photos == null || i < 0 || i >= photos.optInt("count")) { sendJson(ex, 404, err("no such photo")); return; }
            send(ex, 200, "image/jpeg", photo(i, query)); return;
        }
        // Whatever follows the prefix is ignored: /stream/ gives a 2000 ms tone and /nav/audio/ a
        // 600 ms tone.
        if (path.startsWith("/stream/") || path.startsWith("/nav/audio/")) { send(ex, 200, "audio/wav", wav(path.startsWith("/stream/") ? 2000 : 600)); return; }
        // This check must come before the generic /update/apk line, which would otherwise always
        // serve the zip.
        if (path.equals("/update/apk") && noUpdate()) { send(ex, 404, "text/plain", "No update on the phone".getBytes(StandardCharsets.UTF_8)); return; }
        if (path.equals("/update/apk")) { send(ex, 200, "application/vnd.android.package-archive", apk(query)); return; }
        Object reply;
        synchronized (this) {
            JSONObject music = state.getJSONObject("music"), nav = state.getJSONObject("nav");
            switch (path) {
                // pin tells the car only whether a PIN is needed, not its value.
                case "/ping": reply = new JSONObject().put("app", "kalaamscar").put("name", "Stand-in phone").put("pin", !pin.isEmpty()); break;
                case "/state": reply = new JSONObject(state.toString()); break;
                // After a stop or clear removes the points, the route comes back as an empty array
                // with the current version.
                case "/nav/route": reply = new JSONObject().put("version", nav.getInt("routeVersion")).put("points", nav.optJSONArray("points") == null ? new JSONArray() : nav.getJSONArray("points")); break;
                case "/engine": reply = new JSONObject(state.getJSONObject("engine").toString()); break;
                // Only a query that contains parent=youtube gets the browse list; any other query
                // gets an empty array.
                case "/browse": reply = query.contains("parent=youtube") ? state.getJSONArray("browse") : new JSONArray(); break;
                // A body without layout keeps the current layout.
                case "/layout": state.put("layout", in.optString("layout", state.getString("layout"))); reply = ok(); break;
                case "/cmd": reply = command(in, music); break;
                // setRoute raises routeVersion first, so the announce id uses the new value: from
                // version 0 the id is route-1.
                case "/nav/start": setRoute(nav, 0); nav.put("active", true).put("announce", new JSONObject()
                    .put("id", "route-" + nav.getInt("routeVersion")).put("text", "Route started. Head north-east.").put("audio", "")); reply = ok(); break;
                case "/nav/reroute":
                    if (!nav.optBoolean("active")) { reply = err("No route to recalculate"); break; }
                    // The shift uses the version before setRoute raises it: right after a start
                    // (version 1) the points move by 0.0005 and the version becomes 2.
                    setRoute(nav, 0.0005 * nav.getInt("routeVersion")); reply = ok(); break;
                case "/nav/stop": case "/nav/clear":
                    // Stop and clear also raise the version, so a car that follows routeVersion
                    // sees that the route ended.
                    nav.put("active", false).remove("points"); nav.remove("announce");
                    nav.put("routeVersion", nav.getInt("routeVersion") + 1); reply = ok(); break;
                // The counters start from optInt's 0 when the key is missing, and the whole
                // request body is kept as the last value.
                case "/mirror/touch": state.put("mirrorTouches", state.optInt("mirrorTouches") + 1).put("lastTouch", in); reply = ok(); break;
                case "/report": state.put("reports", state.optInt("reports") + 1).put("lastReport", in); reply = ok(); break;
                case "/carfix": state.put("carFix", in); reply = ok(); break;
                case "/carobd": state.put("carObd", in); reply = ok(); break;
                case "/log": state.put("logs", state.optInt("logs") + 1).put("lastLog", in); reply = ok(); break;
                case "/bye": state.put("carSaidBye", true); reply = ok(); break;
                default: sendJson(ex, 404, err("no such path: " + path)); return;
            }
        }
        sendJson(ex, 200, reply);
    }

    /**
     * Called from answer with the lock held; an err result is still sent with HTTP 200, so the car
     * has to read the ok field.
     */
    JSONObject command(JSONObject in, JSONObject music) throws JSONException {
        String action = in.optString("action");
        int track = music.optInt("track");
        switch (action) {
            case "play":
                // The title comes from the matching browse entry, or stays the id itself; the
                // stream is the current track's WAV.
                if (in.has("id")) { // a /browse item chosen on the tiles panel
                    String id = in.getString("id"), title = id;
                    JSONArray browse = state.getJSONArray("browse");
                    for (int i = 0; i < browse.length(); i++) if (browse.getJSONObject(i).optString("id").equals(id)) title = browse.getJSONObject(i).optString("title");
                    newItem(music, new JSONObject().put("id", id).put("title", title).put("stream", "/stream/" + track + ".wav"));
                }
                music.put("playing", true); break;
            case "resume": music.put("playing", true); break;
            case "pause": music.put("playing", false); break;
            case "next": case "prev":
                // floorMod keeps prev in range: from track 0 it gives (0 - 1) mod 3 = 2.
                track = Math.floorMod(track + (action.equals("next") ? 1 : -1), TRACKS.length);
                music.put("track", track); newItem(music, trackItem(track)); break;
            case "seek":
                // The first key present wins: positionMs, then ms, then value, then 0; raising
                // epoch tells the player to jump.
                music.put("positionMs", in.optLong("positionMs", in.optLong("ms", in.optLong("value", 0))));
                music.put("epoch", music.getInt("epoch") + 1); break;
            case "tile":
                JSONArray tiles = state.getJSONArray("tiles");
                int i = in.optInt("value", -1);
                // A missing value reads as -1 and is refused like any index outside the tiles
                // list.
                if (i < 0 || i >= tiles.length()) return err("No tile " + in.opt("value"));
                JSONObject t = tiles.getJSONObject(i);
                newItem(music, new JSONObject().put("id", "tile-" + i).put("title", t.optString("title")).put("stream", t.optString("stream")));
                music.put("playing", true); break;
            case "voice": state.put("voice", in.optBoolean("value")); break;
            // Clamped to 0..100, so 130 becomes 100; a missing value keeps the current volume.
            case "volume": music.put("volume", Math.max(0, Math.min(100, in.optInt("value", music.optInt("volume"))))); break;
            default:
                // Any other action is accepted only if it equals the action of a pending
                // state.alert (set through /_standin/state); the alert is then removed, so the
                // same action a second time gets Unknown action.
                JSONObject alert = state.optJSONObject("alert");
                if (alert == null || !action.equals(alert.optString("action"))) return err("Unknown action: " + action);
                state.remove("alert");
                state.put("lastAlertAction", action);
        }
        return ok();
    }

    /**
     * Every item change resets the position and raises epoch, the same counter a seek raises.
     */
    static void newItem(JSONObject music, JSONObject item) throws JSONException {
        music.put("item", item).put("positionMs", 0).put("epoch", music.getInt("epoch") + 1);
    }

    void setRoute(JSONObject nav, double shift) throws JSONException {
        JSONArray pts = new JSONArray();
        // Each coordinate is rounded to six decimals, so shifted values come out without long
        // binary fractions.
        for (double[] p : ROUTE) pts.put(new JSONObject().put("lat", Math.round((p[0] + shift) * 1e6) / 1e6).put("lon", Math.round((p[1] + shift) * 1e6) / 1e6));
        nav.put("points", pts).put("routeVersion", nav.getInt("routeVersion") + 1);
    }

    /**
     * /mirror?w=&h=: 404 unless state.mirror; else frames of [type u8][size s32][ptsUs s64][payload]:
     * type 1 the config (w, h, codec id 1, size, then H.264 SPS and PPS), type 2 a key picture
     * (IDR), type 3 a picture (P), one each 100 ms, all encoded here (H264Writer). With
     * state.mirrorCut = n the stream breaks off in the middle of picture n, as a phone app that
     * dies mid-stream would leave it.
     */
    void mirror(HttpExchange ex, String query) throws Exception {
        int cut;
        synchronized (this) {
            if (!state.optBoolean("mirror")) { send(ex, 404, "text/plain", "The phone is not sharing its screen".getBytes(StandardCharsets.UTF_8)); return; }
            // -1 when mirrorCut is unset, which no picture number n can equal.
            cut = state.optInt("mirrorCut", -1);
        }
        // With no size in the query the stream is 1280x720.
        H264Writer video = new H264Writer(param(query, "w", 1280), param(query, "h", 720));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // Length 0 makes the reply chunked and open-ended, so frames can be written for as long as
        // the loop runs.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] codecConfig = video.config();
            // The config payload starts with 16 bytes: width, height, codec id 1 and the SPS plus
            // PPS length, all big-endian, then the SPS and PPS.
            ByteBuffer cfg = ByteBuffer.allocate(16 + codecConfig.length).putInt(video.width).putInt(video.height).putInt(1).putInt(codecConfig.length).put(codecConfig);
            frame(out, 1, 0, cfg.array());
            // The loop ends when the phone goes offline, when mirror is switched off, or when a
            // write fails because the car closed the connection.
            for (long n = 0; !offline && mirrorOn(); n++) { // one picture per 100 ms until the car hangs up
                // Every tenth picture is a key picture, once a second at 100 ms each; the P
                // pictures get frame_num n % 10 (1 to 9), which fits the 4-bit frame_num, and pts
                // is n * 100000 µs.
                boolean key = n % 10 == 0;
                byte[] pic = key ? video.idr((int) (n / 10)) : video.skip((int) (n % 10));
                if (n == cut) { // a header that promises the whole picture, half of it, then the end
                    // The size field gives the full length but only the first half follows; return
                    // then closes the stream.
                    out.write(ByteBuffer.allocate(13 + pic.length / 2).put((byte) (key ? 2 : 3)).putInt(pic.length).putLong(n * 100_000).put(pic, 0, pic.length / 2).array());
                    return;
                }
                frame(out, key ? 2 : 3, n * 100_000, pic);
                Thread.sleep(100);
            }
        } catch (IOException closedByCar) {
            // the car stopped reading
        }
    }

    /**
     * A tiny H.264 (Baseline, CAVLC) encoder for the mirror stream: SPS and PPS for the size, IDR
     * pictures of a grey screen (16x16 DC-predicted macroblocks with no residual) holding a
     * coloured square of I_PCM macroblocks that moves with each key picture, and P pictures that
     * skip every macroblock (nothing moved). Annex-B NAL units with start codes.
     */
    static final class H264Writer {
        final int width, height, mbW, mbH;

        H264Writer(int w, int h) {
            // Sizes are made even and at least 16, since cropping counts in 2-pixel steps: 1281
            // becomes 1280; mbW and mbH round up, so 1280x720 gives 80x45 macroblocks.
            width = Math.max(16, w & ~1);
            height = Math.max(16, h & ~1);
            mbW = (width + 15) / 16;
            mbH = (height + 15) / 16;
        }

        byte[] config() {
            // The third byte is level_idc, chosen by macroblock count: 80x45 = 3600 gives 31, and
            // 1920x1080 (120x68 = 8160) gives 40.
            Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, mbW * mbH <= 3600 ? 31 : mbW * mbH <= 8192 ? 40 : 51)
                .ue(0).ue(0).ue(2).ue(1).u(1, 0) // sps id, log2_max_frame_num-4, POC type 2, 1 ref, no gaps
                .ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1); // frame_mbs_only, direct_8x8_inference
            // Example: height 1080 gives mbH 68, that is 1088 coded rows, so the bottom crop is
            // (1088 - 1080) / 2 = 4 units of two rows.
            boolean crop = mbW * 16 != width || mbH * 16 != height;
            sps.u(1, crop ? 1 : 0);
            if (crop) sps.ue(0).ue((mbW * 16 - width) / 2).ue(0).ue((mbH * 16 - height) / 2);
            sps.u(1, 0); // no VUI
            // The first flag after the two ids is entropy_coding_mode 0, which selects CAVLC; the
            // slice headers rely on pic_init_qp and deblocking control set here.
            Bits pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0); // CAVLC, deblocking control present
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nal(out, 0x67, sps);
            nal(out, 0x68, pps);
            return out.toByteArray();
        }

        /** Key picture k: the square (a quarter of the height) steps across the screen. */
        byte[] idr(int k) {
            // For 720p: side = 45 / 4 = 11 macroblocks, x0 = 11k mod 70 and y0 = 17, so the square
            // moves 11 macroblocks for each key picture and wraps at the right edge.
            int side = Math.max(1, mbH / 4), x0 = (k * side) % Math.max(1, mbW - side + 1), y0 = (mbH - side) / 2;
            int[] coeffs = new int[mbW * mbH]; // TotalCoeff of each macroblock, which CAVLC's nC follows
            // Slice type 7 (I), frame_num 0 and idr_pic_id k & 0xFFFF; the last ue(1) switches
            // deblocking off, so the flat DC blocks get no filtering.
            Bits b = sliceHeader(7, 0).ue(k & 0xFFFF).u(1, 0).u(1, 0).se(0).ue(1); // idr_pic_id, marking, qp, no deblocking
            for (int my = 0; my < mbH; my++) {
                for (int mx = 0; mx < mbW; mx++) {
                    if (mx >= x0 && mx < x0 + side && my >= y0 && my < y0 + side) {
                        coeffs[my * mbW + mx] = 16; // I_PCM counts as 16 for its neighbours
                        // mb_type 25 is I_PCM; its raw samples must start on a byte boundary,
                        // hence align before the 256 luma and 2 x 64 chroma bytes.
                        b.ue(25).align();
                        for (int i = 0; i < 256; i++) b.u(8, 40 + ((i & 15) + (i >> 4)) * 3); // luma: a soft diagonal ramp
                        for (int i = 0; i < 64; i++) b.u(8, 90 + (k * 37) % 80); // Cb
                        for (int i = 0; i < 64; i++) b.u(8, 200 - (k * 53) % 80); // Cr
                    } else {
                        // I_16x16, DC prediction, no coded blocks: only the luma DC block's empty coeff_token.
                        b.ue(3).ue(0).se(0);
                        boolean left = mx > 0, up = my > 0;
                        int nA = left ? coeffs[my * mbW + mx - 1] : 0, nB = up ? coeffs[(my - 1) * mbW + mx] : 0;
                        // nC picks the coeff_token table for TotalCoeff 0: codes 1, 11, 1111, or
                        // the 6-bit fixed 000011. Next to the square, nA = 16 and nB = 0 give (16
                        // + 0 + 1) >> 1 = 8, so that macroblock gets the 6-bit code.
                        int nC = left && up ? (nA + nB + 1) >> 1 : nA + nB;
                        if (nC < 2) b.u(1, 1);
                        else if (nC < 4) b.u(2, 3);
                        else if (nC < 8) b.u(4, 15);
                        else b.u(6, 3);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nal(out, 0x65, b);
            return out.toByteArray();
        }

        /** A P picture (frame_num n after the key picture) that skips every macroblock. */
        byte[] skip(int n) {
            // Slice type 5 (P); the final ue(mbW * mbH) is one skip run that covers the whole
            // picture, so nothing but the header is coded.
            Bits b = sliceHeader(5, n).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1) // no override, no list change, marking, qp, deblocking
                .ue(mbW * mbH);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nal(out, 0x41, b);
            return out.toByteArray();
        }

        static Bits sliceHeader(int sliceType, int frameNum) {
            // first_mb 0, the slice type, pps id 0, then frame_num in 4 bits because the SPS sets
            // log2_max_frame_num - 4 to 0.
            return new Bits().ue(0).ue(sliceType).ue(0).u(4, frameNum);
        }

        /** Start code, header byte, then the RBSP with its stop bit and emulation prevention. */
        static void nal(ByteArrayOutputStream out, int header, Bits rbsp) {
            // The stop bit and the padding finish the RBSP before any bytes are copied out.
            byte[] raw = rbsp.u(1, 1).align().bytes.toByteArray();
            out.write(0); out.write(0); out.write(0); out.write(1); out.write(header);
            int zeros = 0;
            for (byte x : raw) {
                // After two zero bytes, a byte of 0 to 3 gets a 3 inserted before it, so the
                // payload can never look like a start code; the zero count then restarts.
                if (zeros >= 2 && (x & 0xFF) <= 3) { out.write(3); zeros = 0; }
                out.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
        }
    }

    /** An MSB-first bit writer with H.264's Exp-Golomb codes. */
    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int count, int value) {
            // Bits go out highest first and gather in cur; every eighth bit moves cur into bytes.
            for (int i = count - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >>> i) & 1);
                if (++n == 8) { bytes.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        Bits ue(int v) {
            // Example v = 3: v + 1 = 4 (binary 100), len 3, so 00 then 100 are written: 00100.
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        /**
         * Maps 1 to 1, -1 to 2 and 0 to 0, as signed Exp-Golomb needs.
         */
        Bits se(int v) { return ue(v > 0 ? 2 * v - 1 : -2 * v); }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }
    }

    /**
     * Synchronized so the stream loop reads the latest state that other threads wrote under the
     * lock.
     */
    synchronized boolean mirrorOn() { return state.optBoolean("mirror"); }

    static void frame(OutputStream out, int type, long ptsUs, byte[] payload) throws IOException {
        // The header is 13 bytes: type in one byte, then size and pts big-endian, which is
        // ByteBuffer's default order.
        out.write(ByteBuffer.allocate(13 + payload.length).put((byte) type).putInt(payload.length).putLong(ptsUs).put(payload).array());
        out.flush();
    }

    /** /phoneaudio: raw PCM, 48000 Hz, stereo, 16-bit little-endian, paced in 20 ms blocks (a 440 Hz tone). */
    void phoneAudio(HttpExchange ex) throws Exception {
        // Checked before the headers go out, so a 404 can still be sent.
        if (!phoneAudioOn()) { send(ex, 404, "text/plain", "Phone audio is off".getBytes(StandardCharsets.UTF_8)); return; }
        ex.getResponseHeaders().set("Content-Type", "audio/L16; rate=48000; channels=2");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (long frame = 0; !offline && phoneAudioOn(); ) {
                // 3840 bytes = 960 frames x 2 channels x 2 bytes, which is 20 ms at 48000 Hz.
                ByteBuffer block = ByteBuffer.allocate(3840).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 960; i++, frame++) {
                    // The frame counter goes on across blocks, so the sine wave has no jump at
                    // block borders.
                    short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * frame / 48000.0));
                    block.putShort(v).putShort(v);
                }
                out.write(block.array());
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException closedByCar) {
            // the car stopped reading
        }
    }

    /** state.noUpdate (set through /_standin/state): the phone holds no update, so /update/apk is 404. */
    synchronized boolean noUpdate() { return state.optBoolean("noUpdate"); }

    synchronized boolean phoneAudioOn() { return state.optBoolean("phoneAudio"); }

    /** /tile/z/x/y.png[?s=night]: a 256 px tile in a plain colour with its grid line, drawn here. */
    static byte[] tile(String path, String query) throws IOException {
        // Example: /tile/3/4/5.png gives z 3, x 4, y 5; a path with fewer parts throws, and handle
        // answers 500.
        String[] p = path.substring("/tile/".length()).replace(".png", "").split("/");
        int z = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
        boolean night = query.contains("s=night");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Tiles alternate like a checkerboard by the parity of x + y and darken or lighten with z:
        // x + y odd at z 10 gives a shade of 22.
        int shade = ((x + y) & 1) * 12 + z;
        g.setColor(night ? new Color(28 + shade, 32 + shade, 40 + shade) : new Color(226 - shade, 232 - shade, 218 - shade));
        g.fillRect(0, 0, 256, 256);
        g.setColor(night ? new Color(70, 80, 100) : new Color(150, 160, 150));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** /photo/i[?w=W]: a JPEG photo in a plain colour that follows i, W (at most 640) px wide, 3:2. */
    static byte[] photo(int i, String query) throws IOException {
        int w = 320;
        // The width is clamped to 16..640 and is 320 when not given; the height is two thirds of
        // it, so 640 gives 426.
        for (String kv : query.split("&")) if (kv.startsWith("w=")) w = Math.max(16, Math.min(640, Integer.parseInt(kv.substring(2))));
        BufferedImage img = new BufferedImage(w, w * 2 / 3, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The hue moves by 0.27 of the colour circle for each index, so neighbouring photos differ
        // clearly.
        g.setColor(Color.getHSBColor((i * 0.27f) % 1f, 0.6f, 0.8f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** A mono 16-bit 22050 Hz WAV tone of the given length (music streams and spoken directions). */
    static byte[] wav(int ms) {
        // Example: 2000 ms gives 44100 samples and 88200 data bytes.
        int samples = 22050 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the RIFF size is 36 plus the data bytes, and the fmt chunk gives PCM,
        // one channel, 22050 Hz, 44100 bytes a second, block align 2 and 16 bits.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (5000 * Math.sin(2 * Math.PI * 523.25 * i / 22050)));
        return b.array();
    }

    /** /update/apk?flavor=...: a small zip (an APK is a zip) naming the flavor asked for. */
    static byte[] apk(String query) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            // The raw query is written into the entry, so a test can see which flavor the car
            // asked for.
            zip.write(("stand-in update, " + query + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static int param(String query, String name, int dflt) {
        // The first key that matches decides: a value that is not a number gives the default, and
        // later matches are not read.
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) try { return Integer.parseInt(kv.substring(name.length() + 1)); } catch (NumberFormatException e) { return dflt; }
        return dflt;
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    static JSONObject err(String text) throws JSONException { return new JSONObject().put("ok", false).put("error", text); }

    static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that there is no body, which is how an empty reply is
        // sent.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
