package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import com.obtevan.kalaamscar.Host;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Music from the phone, spoken directions, phone audio and the engine sound. */
public class MusicAudioTest extends LinkedScreen {
    private static void phoneState(JSONObject merge) throws Exception {
        Host.phone("POST", "/_standin/state", merge.toString());
    }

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
        play.performClick();
        assertFalse("paused at once", service.getPlayer().getPlayWhenReady());
        assertTrue("pause reached the phone", Host.runUntil(5, () -> hasCmd("pause")));

        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        session.getPlayer().seekToNext();
        assertTrue("next reached the phone", Host.runUntil(5, () -> hasCmd("next")));
        assertTrue("player follows to the next stream", Host.runUntil(10, () -> playerStream() != null
                && playerStream().endsWith("/stream/1.wav")));
    }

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
        start(false, true);
        // Robolectric's text-to-speech reports no init by itself: report success as the engine does.
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        phoneState(new JSONObject().put("nav", new JSONObject().put("announce",
                new JSONObject().put("id", "a1").put("text", "In 200 metres turn left"))));
        ShadowTextToSpeech tts = shadowOf(service.tts);
        assertTrue("spoken", Host.runUntil(10, () -> "In 200 metres turn left".equals(tts.getLastSpokenText())));
    }

    @Test
    public void phoneAudioStreamsIntoAudioTrack() throws Exception {
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            phoneState(new JSONObject().put("phoneAudio", true));
            start(false, true);
            assertTrue("PCM written", Host.runUntil(10, () -> bytes.get() > 48000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void engineSoundFollowsRpm() throws Exception {
        phoneState(new JSONObject().put("engine", new JSONObject().put("on", true).put("car", 1).put("rpm", 2500)));
        start(false, true);
        assertTrue("engine runs", Host.runUntil(10, () -> service.heartbeat != null && service.heartbeat.running));
        assertEquals(app.car.EngineSimulator.cars.get(1), service.heartbeat.car);
        assertTrue("sound thread", service.heartbeat.thread.isAlive());
        assertTrue("follows the polled rpm", Host.runUntil(10, () -> service.rpm != null && service.rpm == 2500));
        phoneState(new JSONObject().put("engine", new JSONObject().put("rpm", 4200)));
        assertTrue("follows the new rpm", Host.runUntil(10, () -> service.rpm != null && service.rpm == 4200));
        phoneState(new JSONObject().put("engine", new JSONObject().put("on", false)));
        assertTrue("stops", Host.runUntil(10, () -> service.heartbeat == null || !service.heartbeat.running));
    }
}
