/*
 * Tests the service's audio paths against the linked phone. Each test first sets the phone's state
 * through phoneState, then calls start, and then polls with Host.runUntil. The cases covered are:
 * the player following the phone's music stream and sending controls back as /cmd requests, the
 * volume buttons, text-to-speech announcements, phone PCM audio written to AudioTrack, the engine
 * sound following the polled rpm, and the YouTube tiles built from the phone's browse list. A last
 * test covers radio from a local HTTP server while the phone is offline.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import com.obtevan.kalaamscar.Host;
import com.obtevan.kalaamscar.R;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.json.JSONArray;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Music from the phone, spoken directions, phone audio and the engine sound. */
public class MusicAudioTest extends LinkedScreen {
    /**
     * Posts the JSON to the phone's state endpoint. The tests send only the keys they want to
     * change.
     */
    private static void phoneState(JSONObject merge) throws Exception {
        Host.phone("POST", "/_standin/state", merge.toString());
    }

    /**
     * Returns the current item's URI as a string, or null when there is no item or it has no local
     * configuration, so polls can treat null as "not loaded yet".
     */
    private String playerStream() {
        Player p = service.getPlayer();
        return p.getCurrentMediaItem() == null || p.getCurrentMediaItem().localConfiguration == null ? null
                : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void musicFromPhonePlaysAndControlsReachPhone() throws Exception {
        phoneState(new JSONObject().put("music", new JSONObject().put("playing", true)));
        start(true, true);
        assertTrue("player plays the phone's stream", Host.runUntil(10, () -> playerStream() != null
                && playerStream().endsWith("/stream/0.wav") && service.getPlayer().getPlayWhenReady()));

        View play = activity.getWindow().getDecorView().findViewWithTag("barPlay");
        // barPlay toggles playback, so clicking it while playing pauses. The next assertion checks
        // this at once, before the phone has answered.
        play.performClick();
        assertFalse("paused at once", service.getPlayer().getPlayWhenReady());
        assertTrue("pause reached the phone", Host.runUntil(5, () -> hasCmd("pause")));

        // mediaSession is private and is read by reflection. Its player is driven the way a media
        // controller would drive it.
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        session.getPlayer().seekToNext();
        assertTrue("next reached the phone", Host.runUntil(5, () -> hasCmd("next")));
        assertTrue("player follows to the next stream", Host.runUntil(10, () -> playerStream() != null
                && playerStream().endsWith("/stream/1.wav")));
    }

    @Test
    public void volumeButtonsSetThePhonesVolume() throws Exception {
        start();
        android.widget.SeekBar seek = activity.getWindow().getDecorView().findViewWithTag("volumeSeek");
        // The phone's state starts with volume 80.
        assertTrue("the phone's volume shown", Host.runUntil(10, () -> seek.getProgress() == 80 && service.volume == 80));
        View up = activity.getWindow().getDecorView().findViewWithTag("volumeUp");
        View down = activity.getWindow().getDecorView().findViewWithTag("volumeDown");
        // Down, down, up: with steps of 10 this goes 80 → 70 → 60 → 70, which the assertion below
        // expects.
        down.performClick();
        down.performClick();
        up.performClick();
        assertEquals(70, service.volume);
        // Past the screen's 3 s hold, the phone's polled state rules the car again.
        Host.runUntil(5, () -> false);
        // The phone's own state must hold 70, showing that the button presses were sent and not
        // only shown.
        JSONObject music = new JSONObject(Host.phone("GET", "/_standin/state", null)).getJSONObject("music");
        assertEquals(70, music.getInt("volume"));
        assertEquals(70, service.volume);
        assertEquals(70, seek.getProgress());
    }

    /**
     * Scans every /cmd request for a body with the given action; a missing body is read as "{}".
     * Any exception returns false, so the poll simply retries.
     */
    private static boolean hasCmd(String action) {
        try {
            for (JSONObject r : Host.phoneRequests("/cmd")) {
                if (action.equals(new JSONObject(r.optString("body", "{}")).optString("action"))) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void announcementIsSpoken() throws Exception {
        // Only the service is started; text-to-speech needs no car screen.
        start(false, true);
        // Robolectric's text-to-speech reports no init by itself: report success as the engine does.
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The announcement carries an id along with its text.
        phoneState(new JSONObject().put("nav", new JSONObject().put("announce",
                new JSONObject().put("id", "a1").put("text", "In 200 metres turn left"))));
        ShadowTextToSpeech tts = shadowOf(service.tts);
        assertTrue("spoken", Host.runUntil(10, () -> "In 200 metres turn left".equals(tts.getLastSpokenText())));
    }

    @Test
    public void phoneAudioStreamsIntoAudioTrack() throws Exception {
        AtomicLong bytes = new AtomicLong();
        // Counts the bytes written to any AudioTrack, whichever track wrote them.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
        // The listener is registered globally, so the finally block removes it to keep later tests
        // from counting into it.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            phoneState(new JSONObject().put("phoneAudio", true));
            start(false, true);
            // More than 48000 bytes must be written before the restart is tried.
            assertTrue("PCM written", Host.runUntil(10, () -> bytes.get() > 48000));
            // Off and at once on again: the reader that was cut off ends, so one stream runs.
            service.phoneAudio.setPlaying(false);
            service.phoneAudio.setPlaying(true);
            Host.runUntil(3, () -> false);
            // Exactly one live "phone-audio" thread may remain after the off/on toggle.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("phone-audio")).count());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void engineSoundFollowsRpm() throws Exception {
        // Engine on, car index 1, rpm 2500.
        phoneState(new JSONObject().put("engine", new JSONObject().put("on", true).put("car", 1).put("rpm", 2500)));
        start(false, true);
        assertTrue("engine runs", Host.runUntil(10, () -> service.engine != null && service.engine.running));
        assertEquals(app.car.EngineSimulator.cars.get(1), service.engine.car);
        assertTrue("sound thread", service.engine.thread.isAlive());
        assertTrue("follows the polled rpm", Host.runUntil(10, () -> service.rpm != null && service.rpm == 2500));
        // This post carries only the new rpm.
        phoneState(new JSONObject().put("engine", new JSONObject().put("rpm", 4200)));
        assertTrue("follows the new rpm", Host.runUntil(10, () -> service.rpm != null && service.rpm == 4200));
        phoneState(new JSONObject().put("engine", new JSONObject().put("on", false)));
        assertTrue("stops", Host.runUntil(10, () -> service.engine == null || !service.engine.running));
    }

    @Test
    public void youtubeRowFromPhoneBrowse() throws Exception {
        start();
        ArrayList<View> found = new ArrayList<>();
        // The Tiles button is matched by its content description, not by its visible text.
        activity.getWindow().getDecorView().findViewsWithText(found, "Tiles", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View tilesButton = found.get(0);
        tilesButton.performClick();
        LinearLayout list = activity.findViewById(R.id.ytList);
        // The two yt| entries of /browse?parent=youtube take the place of the header row; the radio entry is no tile.
        assertTrue("tiles from the phone", Host.runUntil(10, () -> list.getChildCount() == 2));
        // A titled row holds two TextViews, the title and then the link.
        LinearLayout titled = (LinearLayout) list.getChildAt(0);
        assertEquals("Road trip songs", ((TextView) titled.getChildAt(0)).getText().toString());
        assertEquals("youtu.be/dQw4w9WgXcQ", ((TextView) titled.getChildAt(1)).getText().toString());
        LinearLayout untitled = (LinearLayout) list.getChildAt(1);
        assertEquals("youtu.be/3tmd-ClpJxA", ((TextView) untitled.getChildAt(0)).getText().toString());
        assertEquals("a bare YouTube title shows the link alone", 1, untitled.getChildCount());

        // Clicking a tile hides the tiles panel at once. The play command names the entry by its
        // "yt|…|0" id.
        titled.performClick();
        assertEquals(View.GONE, activity.tilesPanel.getVisibility());
        assertTrue("play reached the phone", Host.runUntil(5, () -> {
            try {
                for (JSONObject r : Host.phoneRequests("/cmd")) {
                    JSONObject body = new JSONObject(r.optString("body", "{}"));
                    if ("play".equals(body.optString("action")) && "yt|dQw4w9WgXcQ|0".equals(body.optString("id"))) return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }));

        // With nothing to browse, the channel and library tiles go.
        phoneState(new JSONObject().put("browse", new JSONArray()));
        // Reopening the panel makes it rebuild from the now empty browse list.
        tilesButton.performClick();
        assertTrue("channels hidden", Host.runUntil(10, () ->
                activity.findViewById(R.id.tile_channels).getVisibility() == View.GONE
                        && activity.findViewById(R.id.tile_library).getVisibility() == View.GONE));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void radioPlaysWithoutPhone() throws Exception {
        // The station's now-playing API, on this machine; the app reaches it through its radioUrl setting.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every request with the same JSON: offset 12.5 and a track with start
        // 3 and duration 200.
        station.createContext("/station/api/nowplaying.php", ex -> {
            byte[] body;
            try {
                body = new JSONObject().put("ok", true).put("offset", 12.5).put("track", new JSONObject()
                        .put("id", "r1").put("title", "Night drive").put("performedBy", "Radio Band")
                        .put("file", "tracks/r1.mp3").put("start", 3).put("duration", 200))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // org.json's JSONException is checked, so it is rethrown unchecked from inside the
                // handler.
                throw new IllegalStateException(e);
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        try {
            // Binding to port 0 let the system pick a free port, which is read back to build the
            // station URL.
            String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/station/";
            // commit() writes synchronously, so radioUrl is stored before the service starts.
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit()
                    .putString("radioUrl", url).commit();
            Host.phone("POST", "/_standin/offline", null);
            // The link is not awaited because the phone is offline.
            start(true, false);
            assertTrue("no phone: direct mode", Host.runUntil(10, () -> service.direct));
            MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
            session.getPlayer().play();
            assertTrue("the station's track plays", Host.runUntil(10, () -> (url + "tracks/r1.mp3").equals(playerStream())
                    && service.getPlayer().getPlayWhenReady()));
            // 15_500 ms is the station's offset of 12.5 s plus the track's start of 3 s.
            assertTrue("joined where the station is", service.getPlayer().getCurrentPosition() >= 15_500);
            TextView artist = activity.getWindow().getDecorView().findViewWithTag("barArtist");
            assertTrue("music bar", Host.runUntil(5, () -> "Radio Band".equals(artist.getText().toString())));
        } finally {
            // Stopped in finally, so the server closes even when an assertion fails.
            station.stop(0);
        }
    }
}
