package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevan.kalaamscar.Host;
import com.obtevan.kalaamscar.R;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

/** The phone's screen mirrored on the car screen, with touch, from the stand-in phone (stubs/phone). */
public class MirrorTest extends LinkedScreen {
    /** The NAL unit types of the pictures the decoder was given, in order. */
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();
    private volatile MediaFormat configured;

    /** Starts the car screen on the phone's "mirror" layout and hands the mirror view its surface. */
    private TextureView startMirror(JSONObject phoneState) throws Exception {
        // Robolectric's MediaCodec decodes nothing by itself: this H.264 decoder notes each
        // picture it is given and passes it on as its output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.add(in.get(in.position() + 4) & 0x1f);
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured = format;
                    }
                }));
        Host.phone("POST", "/_standin/state", phoneState.put("layout", "mirror").toString());
        start();
        assertTrue(Host.runUntil(10, () -> "mirror".equals(activity.currentLayout) && view("mirrorTexture").getWidth() > 0));
        // Robolectric's TextureView draws no hardware layer, so it never makes its SurfaceTexture;
        // hand one to the app's listener as Android does when the view is first drawn.
        TextureView texture = (TextureView) view("mirrorTexture");
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        return texture;
    }

    private View view(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void mirrorLayoutStreamsThePhonePicturesIntoTheDecoder() throws Exception {
        startMirror(new JSONObject().put("mirror", true));
        // The first key picture (IDR, type 5) and the pictures after it (P, type 1) reach the decoder.
        assertTrue(Host.runUntil(10, () -> decoded.size() >= 3));
        assertEquals(5, (int) decoded.get(0));
        assertEquals(1, (int) decoded.get(1));
        String asked = Host.phoneRequests("/mirror?").get(0).getString("path");
        assertEquals("/mirror?w=" + activity.mirrorStream.getWidth() + "&h=" + activity.mirrorStream.getHeight(), asked);
        // The config frame's size and SPS/PPS configured the decoder.
        assertEquals(activity.mirrorStream.getWidth(), configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(0x67, configured.getByteBuffer("csd-0").get(4));
        assertEquals(0x68, configured.getByteBuffer("csd-1").get(4));
        assertTrue(Host.runUntil(5, () -> activity.mirrorStream.videoWidth == activity.mirrorStream.getWidth()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mirror_dot).getVisibility());
        assertEquals(Boolean.TRUE, activity.mirrorDot.state);
        assertEquals(View.GONE, activity.mirrorStatus.getVisibility());
    }

    @Test
    public void touchOnTheMirrorReachesThePhone() throws Exception {
        TextureView texture = startMirror(new JSONObject().put("mirror", true));
        float w = texture.getWidth(), h = texture.getHeight();
        long down = SystemClock.uptimeMillis();
        texture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w / 4, h / 2, 0));
        texture.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, w / 2, h / 2, 0));
        texture.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, w * 3 / 4, h / 4, 0));
        assertTrue(Host.runUntil(5, () -> {
            try {
                return !Host.phoneRequests("/mirror/touch").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        JSONArray points = new JSONObject(Host.phoneRequests("/mirror/touch").get(0).getString("body")).getJSONArray("points");
        double[][] expected = {{0.25, 0.5, 0}, {0.5, 0.5, 40}, {0.75, 0.25, 80}};
        assertEquals(expected.length, points.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.getJSONObject(i).getDouble("x"), 0.01);
            assertEquals(expected[i][1], points.getJSONObject(i).getDouble("y"), 0.01);
            assertEquals((long) expected[i][2], points.getJSONObject(i).getLong("t"));
        }
    }

    @Test
    public void floatingButtonMovesAndKeepsItsPlace() throws Exception {
        startMirror(new JSONObject());
        View fab = view("mirrorFab");
        View pane = activity.mirrorPane;
        // Placed in its default corner once the pane is laid out (CarActivityTask 0).
        assertTrue(Host.runUntil(5, () -> margins(fab)[0] > 0));
        int[] from = margins(fab);
        long t = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 250, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 200, 0));
        int[] to = margins(fab);
        assertEquals(from[0] - 200, to[0]);
        assertEquals(from[1] - 100, to[1]);
        SharedPreferences prefs = activity.getSharedPreferences("link", 0);
        assertEquals((float) to[0] / pane.getWidth(), prefs.getFloat("fabX", -1), 1e-6);
        assertEquals((float) to[1] / pane.getHeight(), prefs.getFloat("fabY", -1), 1e-6);

        // A new car screen puts the button back where it was left.
        activity = Robolectric.buildActivity(CarActivity.class).setup().get();
        View again = view("mirrorFab");
        assertTrue(Host.runUntil(10, () -> "mirror".equals(activity.currentLayout)
                && Math.abs(margins(again)[0] - to[0]) <= 1 && Math.abs(margins(again)[1] - to[1]) <= 1));
    }

    private static int[] margins(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return new int[]{lp.leftMargin, lp.topMargin};
    }

    @Test
    public void brokenStreamShowsTheMirrorError() throws Exception {
        // The stand-in's stream breaks off in the middle of its fourth picture.
        startMirror(new JSONObject().put("mirror", true).put("mirrorCut", 3));
        TextView status = activity.mirrorStatus;
        String error = activity.getString(R.string.mirror_error, "java.io.EOFException");
        assertTrue(Host.runUntil(10, () -> status.getVisibility() == View.VISIBLE && error.contentEquals(status.getText())));
        assertEquals(Boolean.FALSE, activity.mirrorDot.state);
        // Once the phone streams whole pictures again, the next picture shown hides the error.
        Host.phone("POST", "/_standin/state", new JSONObject().put("mirrorCut", JSONObject.NULL).toString());
        assertTrue(Host.runUntil(10, () -> status.getVisibility() == View.GONE && activity.mirrorDot.state));
    }
}
