/*
 * App-side short name for media3's Timeline as returned by L.e_2.W(): o() = getWindowCount. (The
 * callers never name this type, so the name is ours.) Hands on to the stand-in Timeline (stubs/).
 */
package l;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

import java.util.ArrayList;
import java.util.List;

public class Timeline_2 extends Timeline {
    public Timeline_2(Timeline timeline) {
        super(windows(timeline));
    }

    private static List<MediaItem> windows(Timeline timeline) {
        List<MediaItem> items = new ArrayList<>(timeline.getWindowCount());
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            items.add(timeline.getMediaItem(i));
        }
        return items;
    }

    public int o() {
        return getWindowCount();
    }
}
