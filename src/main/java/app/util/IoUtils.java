package app.util;

import android.view.View;

import app.car.ui.FadeAnimator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

/**
 * A bag of helpers under one name: coerceIn (clampInt/Long/Double/Float), File.writeText, the
 * app's view animation starter (animate, cancelAnimation) and its HTTP request to the phone.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** RangesKt.coerceIn(int). */
    public static int clampInt(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(long). */
    public static long clampLong(long value, long minimumValue, long maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(double). */
    public static double clampDouble(double value, double minimumValue, double maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(float). */
    public static float clampFloat(float value, float minimumValue, float maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** FilesKt.writeText in UTF-8: replaces the file's content with the text. */
    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    /** Starts describing an animation of the view; its start() runs it. */
    public static FadeAnimator animate(View view) {
        return new FadeAnimator(view);
    }

    /**
     * Cancels the view's running animation: the view's token is dropped, so the next frame of a
     * running animation finds itself stale and stops; a platform animation is cancelled too.
     */
    public static void cancelAnimation(View view) {
        app.car.ui.ViewAnimator.TOKENS.remove(view);
        view.animate().cancel();
    }

    /**
     * Sends one HTTP request and returns the response body as UTF-8 text. The PIN, when not empty,
     * goes in the X-Pin header; a body is sent as JSON. A status outside 200..299 throws an
     * IOException naming it.
     */
    public static String httpRequest(String url, String method, String body, int connectTimeout, int readTimeout, String pin) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            if (pin != null && pin.length() > 0) {
                connection.setRequestProperty("X-Pin", pin);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(Charsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // The phone's own reason (such as a refused PIN) is kept in the message.
                InputStream error = connection.getErrorStream();
                String reason = "";
                if (error != null) {
                    try {
                        reason = TextStreamsKt.readText(new InputStreamReader(error, Charsets.UTF_8)).trim();
                    } finally {
                        error.close();
                    }
                }
                throw new IOException("HTTP " + code + (reason.length() > 0 ? ": " + reason : " for " + url));
            }
            InputStream in = connection.getInputStream();
            try {
                return TextStreamsKt.readText(new InputStreamReader(in, Charsets.UTF_8));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
