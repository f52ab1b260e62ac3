/*
 * Background jobs of the car screen's photo show, chosen by kind.
 * Kind 1 (CarTimerTask 1, every 15 s while the photo frame shows): reads the photo source (an
 * HTTP folder listing or JSON list, through WebPhotos) into a PhotoSet of groups: the folder's own
 * images first, then each direct sub-folder's. On the main thread it clears the activity's
 * photosLoading flag and, when photos were found and the frame is still shown, runs a
 * PhotoCarousel over the frame whose photo source is a UiTask of kind 0 on that set. The carousel
 * is kept in the frame's tag, so later runs update it instead of stacking another one; it restarts
 * from the first photo only when the set changed. cover asks for the backdrop behind the first
 * photo (the activity has no photos of its own yet).
 */
package app.car.internal;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.WebPhotos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import app.car.ui.PhotoCarousel;
import app.car.ui.UiTask;
import gallery.PhotoSet;
import kotlin.Pair;

public final class PhotoShowTask implements Runnable {
    public final String url;
    public final boolean cover;
    public final CarActivity activity;
    public final FrameLayout frame;
    public final int intervalSec;
    public final int kind;

    public PhotoShowTask(String url, boolean cover, CarActivity activity, FrameLayout frame, int intervalSec, int kind) {
        this.url = url;
        this.cover = cover;
        this.activity = activity;
        this.frame = frame;
        this.intervalSec = intervalSec;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                PhotoSet set = null;
                try {
                    set = readSet(url);
                } catch (Throwable e) {
                    Log.w("PhotoShow", "Photos not listed from " + url + ": " + e);
                }
                final PhotoSet found = set;
                activity.runOnUiThread(() -> show(found));
                return;
            }
            default:
                throw new IllegalStateException("PhotoShowTask kind " + kind);
        }
    }

    /**
     * The folder's images as the first group and each direct sub-folder's images as one more
     * group; null when the source could not be read or holds no image. The seed follows the
     * source and the day, so the order is stable for a day and changes the next.
     */
    public static PhotoSet readSet(String source) {
        Pair<List<String>, List<String>> read = WebPhotos.INSTANCE.read(source);
        if (read == null) {
            return null;
        }
        List<List<String>> groups = new ArrayList<>();
        if (!read.getFirst().isEmpty()) {
            groups.add(read.getFirst());
        }
        for (String sub : read.getSecond()) {
            List<String> images = WebPhotos.INSTANCE.list(sub, 0);
            if (!images.isEmpty()) {
                groups.add(images);
            }
        }
        if (groups.isEmpty()) {
            return null;
        }
        long day = System.currentTimeMillis() / 86_400_000L;
        return new WebPhotos.Playlist(source.hashCode() * 31L + day, groups);
    }

    private void show(PhotoSet set) {
        activity.photosLoading = false;
        if (set == null || activity.isFinishing() || frame.getVisibility() != View.VISIBLE) {
            return;
        }
        int count = 0;
        for (Object group : (List) set.groups) {
            count += ((List) group).size();
        }
        Object tag = frame.getTag();
        PhotoCarousel carousel;
        if (tag instanceof PhotoCarousel) {
            carousel = (PhotoCarousel) tag;
        } else {
            carousel = new PhotoCarousel(frame, () -> null, null, cover);
            frame.setTag(carousel);
        }
        Object previous = carousel.getListener();
        boolean changed = !(previous instanceof UiTask) || !sameSet(((UiTask) previous).host, set);
        if (changed) {
            carousel.setListener(new UiTask(set, Collections.emptyList(), activity));
        }
        int version = carousel.getVersion() + (changed ? 1 : 0);
        try {
            carousel.applyStatus(new JSONObject().put("count", count).put("version", version).put("interval", intervalSec));
        } catch (Exception ignored) {
        }
        carousel.start();
    }

    private static boolean sameSet(Object old, PhotoSet set) {
        return old instanceof PhotoSet && ((PhotoSet) old).seed == set.seed && ((PhotoSet) old).groups.equals(set.groups);
    }
}
