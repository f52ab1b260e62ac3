/*
 * Fetches one photo of a PhotoCarousel on a worker thread and shows it on the main thread. The
 * photo comes from the carousel's listener when it has one (called with the index and the width in
 * pixels), otherwise from the phone: GET {gateway}/photo/{index}?w={width} with the PIN as X-Pin.
 * The new photo fades in on the slide not showing, the old one fades out and is cleared by a
 * UiTask (which also hides the backdrop the first time), and the next photo is due after the
 * carousel's interval. A missing photo is retried after 3 s; a stopped carousel drops it.
 */
package app.car.internal;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.car.ui.PhotoCarousel;
import app.car.ui.UiTask;

import kotlin.jvm.functions.Function2;

public final class FetchTask implements Runnable {
    public final Function2 listener;
    public final int index;
    public final int width;
    public final PhotoCarousel carousel;
    public final String gateway;
    public final String pin;

    public FetchTask(Function2 listener, int index, int width, PhotoCarousel carousel, String gateway, String pin) {
        this.listener = listener;
        this.index = index;
        this.width = width;
        this.carousel = carousel;
        this.gateway = gateway;
        this.pin = pin;
    }

    /** The phone's address of one photo, scaled to the given width. */
    public static String photoUrl(String gateway, int index, int width) {
        return gateway + "/photo/" + index + "?w=" + width;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            if (listener != null) {
                Object result = listener.invoke(index, width);
                if (result instanceof Bitmap) {
                    bitmap = (Bitmap) result;
                }
            } else if (gateway.length() > 0) {
                bitmap = PhotoCarousel.fetchBitmap(photoUrl(gateway, index, width), pin);
            }
        } catch (Throwable e) {
            // OutOfMemoryError included: the photo is skipped and retried like a missing one.
            Log.w("PhotoCarousel", "Photo " + index + " not loaded: " + e);
        }
        final Bitmap loaded = bitmap;
        carousel.getHandler().post(() -> show(loaded));
    }

    private void show(Bitmap bitmap) {
        carousel.setLoading(false);
        if (!carousel.getRunning()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        if (bitmap == null) {
            carousel.getHandler().postDelayed(carousel.getAdvanceTask(), 3_000L);
            return;
        }
        carousel.setIndex(index);
        ImageView[] slides = carousel.getSlides();
        int current = carousel.getActiveSlide();
        int next = 1 - current;
        ImageView incoming = slides[next];
        ImageView outgoing = slides[current];
        incoming.setImageBitmap(bitmap);
        incoming.setAlpha(0f);
        incoming.animate().alpha(1f).setDuration(700L).start();
        // The outgoing slide is cleared once it has faded; its bitmap is recycled unless it is the
        // one just shown.
        final UiTask clear = new UiTask(carousel, outgoing, bitmap, 3);
        if (outgoing.getDrawable() != null) {
            outgoing.animate().alpha(0f).setDuration(700L).withEndAction(clear::invoke).start();
        } else {
            clear.invoke();
        }
        carousel.setActiveSlide(next);
        carousel.getMessage().setVisibility(View.GONE);
        carousel.getHandler().postDelayed(carousel.getAdvanceTask(), carousel.getIntervalMs());
    }
}
