/*
 * Robolectric tests of three features that reach beyond the screen, run on a linked screen set up
 * by start() from the LinkedScreen base class. The share switch starts a web server on port 8080;
 * the test reads it over real HTTP and raw sockets, decodes the QR code the dialog shows, and
 * checks that the port closes again. The update button downloads from the phone side emulated by
 * Host and opens the package installer on a file under the cache's updates folder. A crash
 * recorded before start must reach the phone's /log endpoint after the service's minute tick.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.car.ui.CrashLog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtevan.kalaamscar.Host;
import com.obtevan.kalaamscar.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web share for passengers' browsers, the app update from the phone, and logs sent to the phone. */
public class WebShareUpdateTest extends LinkedScreen {
    /**
     * Plain GET to the local share server with a 5 s read timeout; getInputStream throws on an
     * error status, so only a successful body is returned as UTF-8.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareSwitchServesPageJsonAndEventsThenClosesThePort() throws Exception {
        start();
        activity.getWindow().getDecorView().findViewWithTag("linkShare").performClick();
        // The share switch sits in the most recently shown AlertDialog.
        View dialog = ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        Switch share = (Switch) Host.find(dialog, v -> v instanceof Switch);
        share.setChecked(true);

        // The page must subscribe to /events, the stream the sockets below read.
        assertTrue(get("/").contains("EventSource('/events')"));
        JSONObject snapshot = new JSONObject(get("/data.json"));
        assertTrue(snapshot.getLong("t") > 0);
        assertTrue(snapshot.has("status") && snapshot.has("tiles"));
        // Three browsers get the event stream; a fourth is turned away.
        Socket[] viewers = new Socket[4];
        try {
            for (int i = 0; i < 4; i++) {
                viewers[i] = new Socket("127.0.0.1", 8080);
                viewers[i].setSoTimeout(5000);
                viewers[i].getOutputStream().write("GET /events HTTP/1.1\r\nHost: car\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(viewers[i].getInputStream(), StandardCharsets.UTF_8));
                // The fourth viewer, index 3, gets a 503 status line instead of a stream.
                if (i == 3) {
                    assertEquals("HTTP/1.1 503 Service Unavailable", in.readLine());
                    break;
                }
                String line;
                // Skips the response headers up to the first Server-Sent Events data line.
                while (!(line = in.readLine()).startsWith("data: ")) {
                }
                // substring(6) drops the six characters of "data: " to leave the JSON.
                assertTrue(new JSONObject(line.substring(6)).has("status"));
            }
        } finally {
            // Closes every opened socket, the refused one included, even when an assertion fails
            // midway.
            for (Socket viewer : viewers) if (viewer != null) viewer.close();
        }
        // Below the switch, the dialog names the share address and shows it as a QR code.
        ViewGroup column = (ViewGroup) share.getParent();
        ImageView qr = (ImageView) column.getChildAt(2);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Decodes the QR bitmap with ZXing to read back the exact link it encodes.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertTrue(link, link.matches("http://[0-9.]+:8080/"));
        assertTrue(((TextView) column.getChildAt(1)).getText().toString().contains(link));

        share.setChecked(false);
        // Unchecking the switch must stop the server as well as hide the link.
        assertFalse(service.webServer.isRunning());
        try (Socket closed = new Socket("127.0.0.1", 8080)) {
            // Reaching this line means a connection was accepted; the AssertionError is not a
            // ConnectException, so it escapes the catch and fails the test.
            throw new AssertionError("port 8080 still open");
        } catch (ConnectException expected) {
        }
    }

    /** The next view intent the car screen started (it also asks for permissions at start). */
    private Intent installer() {
        // Drains Robolectric's started-activity queue, discarding intents that are not
        // ACTION_VIEW; those discarded are gone for later calls.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    public void updateDownloadsFromPhoneAndOpensInstaller() throws Exception {
        start();
        activity.getWindow().getDecorView().findViewWithTag("linkUpdate").performClick();
        assertEquals(activity.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast());
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] install = new Intent[1];
        assertTrue(Host.runUntil(10, () -> (install[0] = installer()) != null));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one download request must reach the phone.
        assertEquals(1, Host.phoneRequests("/update/apk").size());
        // The installer's URI names the downloaded package, the phone's zip.
        File apk = new File(new File(activity.getCacheDir(), "updates"), install[0].getData().getLastPathSegment());
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("stand-in.txt"));
        }
    }

    @Test
    public void failedUpdateSaysSo() throws Exception {
        start();
        // Tells the emulated phone to have no update to offer.
        Host.phone("POST", "/_standin/state", "{\"noUpdate\":true}");
        activity.getWindow().getDecorView().findViewWithTag("linkUpdate").performClick();
        // Waits for the toast to change from the downloading message to the result.
        assertTrue(Host.runUntil(10, () -> !ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.update_downloading))));
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
        // After a failed download no install intent may have been started.
        assertNull(installer());
    }

    @Test
    public void recordedCrashReachesPhoneLog() throws Exception {
        CrashLog.instance.recordCrash(RuntimeEnvironment.getApplication(), "test", new IllegalStateException("boom"));
        start(false, true);
        // The service's minute tick logs a line; the upload sends the stored crash first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Host.runUntil(10, () -> {
            try {
                return !Host.phoneRequests("/log").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        // The first /log request must carry the stored crash, before the line the tick logs.
        JSONObject crash = new JSONObject(Host.phoneRequests("/log").get(0).getString("body"));
        assertEquals("crash", crash.getString("level"));
        assertTrue(crash.getString("text").contains("boom"));
    }
}
