/*
 * Serves a JSON photo list, an HTML directory index and small single-colour images from a local
 * HttpServer, then checks how the car screen turns a folder URL into photos:
 * PhotoShowTask.readSet, the timer-driven carousel, the start-screen slide and the slot grid that
 * downloads pictures into files. Each test builds the service and CarActivity through start,
 * linking the phone first if asked, and polls with Host.runUntil for asynchronous loads. setUp
 * fills the files map before the server starts, and the handler reads that map on every request;
 * tearDown destroys the service and stops the server.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.car.internal.PhotoShowTask;
import app.car.ui.CarActionTask;
import app.car.ui.CarTimerTask;
import app.car.ui.PhotoCarousel;
import com.obtevan.kalaamscar.Host;
import com.sun.net.httpserver.HttpServer;
import gallery.PhotoSet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photos: the web-folder slideshow (photosUrl), the phone's carousel in the photos panel, and the
 * 12 start-screen slots. The folder and its images are served here from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PhotosTest {
    private HttpServer web;
    private String base;
    /**
     * Maps a request path to response bytes; the handler looks up the path alone, so a query such
     * as ?x=1 is ignored and d.png?x=1 serves /html/d.png.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private ScreenService service;
    private CarActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.dropLooperKeeper();
        // Holds two entry forms, a bare name and an object with url; both resolve against the
        // list's folder.
        files.put("/json/list.json", "[\"a.png\", {\"url\": \"b.jpg\"}]".getBytes(StandardCharsets.UTF_8));
        files.put("/json/a.png", image(Bitmap.CompressFormat.PNG, 0xFF3366AA));
        files.put("/json/b.jpg", image(Bitmap.CompressFormat.JPEG, 0xFFAA6633));
        // The index mixes an absolute icon link, two images (one with a query) and a text file;
        // parsing must keep only c.jpg and d.png.
        files.put("/html/", ("<html><body><h1>Index of /html</h1><a href=\"/icons/back.gif\">up</a>"
                + "<a href=\"c.jpg\">c.jpg</a> <a href=\"d.png?x=1\">d.png</a> <a href=\"notes.txt\">notes</a></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        files.put("/html/c.jpg", image(Bitmap.CompressFormat.JPEG, 0xFF22AA44));
        files.put("/html/d.png", image(Bitmap.CompressFormat.PNG, 0xFFCC2222));
        // Port 0 lets the system choose a free port, which is read back into base after start.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            String path = ex.getRequestURI().getPath();
            // The type comes from the path's ending: anything not json, a directory or png is sent
            // as image/jpeg, 404s included.
            String type = path.endsWith(".json") ? "application/json" : path.endsWith("/") ? "text/html"
                    : path.endsWith(".png") ? "image/png" : "image/jpeg";
            ex.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends no body for a 404; for a 200 the exact length is declared
            // before the bytes are written.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // service stays null if a test failed before start.
        if (service != null) service.onDestroy();
        web.stop(0);
    }

    /** A small picture in one colour, as the given format's bytes. */
    private static byte[] image(Bitmap.CompressFormat format, int color) {
        // A 96x64 bitmap filled with one ARGB colour; quality 90 affects only the JPEG encoding.
        Bitmap b = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }

    private void start(boolean phone) throws Exception {
        // With a phone, start waits up to 20 s for service.linked; without one it returns once the
        // activity is set up.
        if (phone) Host.linkPhone();
        service = Host.bindableService();
        activity = Robolectric.buildActivity(CarActivity.class).setup().get();
        if (phone) assertTrue("linked", Host.runUntil(20, () -> service.linked));
    }

    private static Bitmap shown(PhotoCarousel c) {
        // Returns the first slide whose drawable is a bitmap, or null while none has loaded.
        for (ImageView v : c.getSlides()) {
            if (v.getDrawable() instanceof BitmapDrawable) return ((BitmapDrawable) v.getDrawable()).getBitmap();
        }
        return null;
    }

    @Test
    public void slideshowListsBothFolderFormsAndShowsAPhoto() throws Exception {
        PhotoSet json = PhotoShowTask.readSet(base + "/json/list.json");
        // groups is a list of lists: both folder forms give one group of absolute URLs in file
        // order, with non-image links and the query string dropped.
        assertEquals(List.of(List.of(base + "/json/a.png", base + "/json/b.jpg")), json.groups);
        PhotoSet html = PhotoShowTask.readSet(base + "/html/");
        assertEquals(List.of(List.of(base + "/html/c.jpg", base + "/html/d.png")), html.groups);

        // The photos layout without a phone: CarTimerTask 1 reads photosUrl and photosInterval.
        start(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit()
                .putString("photosUrl", base + "/html/").putInt("photosInterval", 2).commit();
        FrameLayout frame = activity.photoFrame;
        frame.setVisibility(View.VISIBLE);
        // The frame is made visible and unstopped by hand, so task 1, run once directly instead of
        // on the timer, builds a carousel and stores it as the frame's tag.
        activity.photosStopped = false;
        new CarTimerTask(activity, 1).run();
        assertTrue("carousel", Host.runUntil(10, () -> frame.getTag() instanceof PhotoCarousel));
        PhotoCarousel carousel = (PhotoCarousel) frame.getTag();
        assertEquals(2, carousel.getPhotoCount());
        // photosInterval is in seconds: 2 becomes 2000 ms.
        assertEquals(2000L, carousel.getIntervalMs());
        assertTrue("a photo from the folder shows", Host.runUntil(10, () -> shown(carousel) != null));
        int pixel = shown(carousel).getPixel(5, 5);
        // A zero pixel would mean an empty, transparent bitmap; the hex string is the failure
        // message.
        assertTrue(Integer.toHexString(pixel), pixel != 0);
    }

    private static boolean bright(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
        int p = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
        // Takes the brightest of the red, green and blue bytes at pixel (5,5), ignoring alpha, and
        // compares it with 150. c.jpg's 0xAA (170) green and d.png's 0xCC (204) red pass; the dark
        // placeholders are expected not to.
        return Math.max((p >> 16) & 0xFF, Math.max((p >> 8) & 0xFF, p & 0xFF)) > 150;
    }

    @Test
    public void startScreenShowsBundledSlidesThenTheFolder() throws Exception {
        // Written before start, unlike in the slideshow test, so the folder settings are already
        // present when the activity comes up.
        RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit()
                .putString("photosUrl", base + "/html/").putInt("photosInterval", 2).commit();
        start(false);
        ImageView slide = activity.getWindow().getDecorView().findViewWithTag("startSlide");
        // Without folder photos the start screen shows the bundled start slides (dark placeholders).
        assertTrue("bundled slide", Host.runUntil(5, () -> slide.getDrawable() instanceof BitmapDrawable));
        assertFalse(bright(slide));
        // In direct mode the service lists the photosUrl folder (StateTask 0 → ServiceTextTask 3).
        service.direct = true;
        new app.car.ui.ServiceTextTask(base + "/html/", service, 3).run();
        assertTrue(Host.runUntil(5, () -> service.photoList.size() == 2));
        assertTrue("folder photo on the start screen", Host.runUntil(10, () -> bright(slide)));
    }

    @Test
    public void carouselShowsThePhonesPhotos() throws Exception {
        start(true);
        // The phone state announces three photos at version 1 and a 2 s interval, and the
        // carousel's count must follow it.
        Host.phone("POST", "/_standin/state", "{\"photos\": {\"count\": 3, \"version\": 1, \"interval\": 2}}");
        assertTrue("count from the phone", Host.runUntil(15, () -> activity.photos.getPhotoCount() == 3));
        activity.photos.start();
        assertTrue("a phone photo shows", Host.runUntil(20, () -> shown(activity.photos) != null));
        // Photos are fetched from the phone's /photo/<index> route, and the request carries the
        // pin field "1234".
        assertFalse(Host.phoneRequests("/photo/0").isEmpty());
        assertEquals("1234", Host.phoneRequests("/photo/0").get(0).getString("pin"));
    }

    /** Types text into the latest dialog and presses OK. */
    private static void answer(String text) {
        // Fails the test if no dialog is open; the first EditText found gets the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) Host.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private File slotFile(int i) {
        // Slot i is stored as startshow/slot<i>.jpg in the app's files directory, whatever format
        // the source picture had.
        return new File(new File(activity.getFilesDir(), "startshow"), "slot" + i + ".jpg");
    }

    @Test
    public void slotsTakeAUrlAndAPastedList() throws Exception {
        start(false);
        new CarActionTask(activity, 16, (byte) 0).invoke(new ImageButton(activity));
        // The overlay opened by action 16 is taken as the last child of the content's parent; the
        // grid is its first child and the paste button its third.
        ViewGroup root = (ViewGroup) activity.content.getParent();
        ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        ViewGroup grid = (ViewGroup) overlay.getChildAt(0);
        // Row 1, column 1 of the grid is slot 5, so each row holds four slots (1*4+1 = 5).
        ViewGroup cell5 = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(1);

        // One slot by URL: slot index 5 (shown as 6).
        cell5.performClick();
        // The spaces around the URL check trimming; the PNG is still saved under slot5.jpg.
        answer(" " + base + "/json/a.png ");
        assertTrue("slot5.jpg", Host.runUntil(10, () -> slotFile(5).exists()));
        Bitmap saved = BitmapFactory.decodeFile(slotFile(5).getPath());
        assertNotNull(saved);
        ImageView thumb5 = (ImageView) cell5.getChildAt(0);
        assertTrue("thumbnail", Host.runUntil(5, () -> thumb5.getDrawable() != null));

        // Its dialog now offers delete, which removes the file: the slot is back to its bundled picture.
        TextView mark5 = (TextView) cell5.getChildAt(1);
        // An empty mark means a saved picture, while "·" marks a slot on its bundled picture.
        assertEquals("", mark5.getText().toString());
        cell5.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue("slot5.jpg deleted", Host.runUntil(5, () -> !slotFile(5).exists()));
        assertEquals("·", mark5.getText().toString());

        // A pasted list fills the slots from the first on.
        View paste = overlay.getChildAt(2);
        paste.performClick();
        // Newlines and runs of spaces both separate URLs; three URLs fill slots 0 to 2 and leave
        // slot 3 untouched.
        answer(base + "/json/b.jpg\n" + base + "/html/c.jpg   " + base + "/html/d.png\n");
        assertTrue("slots 0-2", Host.runUntil(10, () -> slotFile(0).exists() && slotFile(1).exists() && slotFile(2).exists()));
        assertFalse(slotFile(3).exists());

        // An empty paste is refused: no slot is marked or written.
        Arrays.stream(new int[]{0, 1, 2, 5}).forEach(i -> slotFile(i).delete());
        paste.performClick();
        answer("  \n ");
        // Gives any download time to run before checking that nothing was written.
        Host.runUntil(2, () -> false);
        TextView mark0 = (TextView) ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(1);
        // The "…" mark would show a slot waiting for a download; slot 0 must not carry it.
        assertFalse("…".contentEquals(mark0.getText()));
        assertFalse(slotFile(0).exists());
    }
}
