/*
 * Stand-in for androidx.media3.common.MediaItem (not served by any registry here): called members
 * only. Part of a plain stand-in for the media3 player, which decodes no audio: an item is just the
 * URI to play and an id.
 */
package androidx.media3.common;

import android.net.Uri;

public class MediaItem {
    /** Where the item's media is. */
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    /** Id given to items built from a URI alone. */
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    /** Null only for an item with no URI. */
    public final LocalConfiguration localConfiguration;

    protected MediaItem(String mediaId, Uri uri) {
        this.mediaId = mediaId == null ? DEFAULT_MEDIA_ID : mediaId;
        this.localConfiguration = uri == null ? null : new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(DEFAULT_MEDIA_ID, Uri.parse(uri));
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(DEFAULT_MEDIA_ID, uri);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaItem)) {
            return false;
        }
        MediaItem that = (MediaItem) other;
        Uri mine = localConfiguration == null ? null : localConfiguration.uri;
        Uri theirs = that.localConfiguration == null ? null : that.localConfiguration.uri;
        return mediaId.equals(that.mediaId) && (mine == null ? theirs == null : mine.equals(theirs));
    }

    @Override
    public int hashCode() {
        return 31 * mediaId.hashCode() + (localConfiguration == null ? 0 : localConfiguration.uri.hashCode());
    }

    @Override
    public String toString() {
        return "MediaItem(" + (localConfiguration == null ? "no uri" : localConfiguration.uri) + ")";
    }
}
