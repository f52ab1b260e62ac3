/*
 * Photo URLs in groups (one group per folder) with the seed that fixes their shuffled order, as
 * UiTask's photo source (kind 0) reads them. WebPhotos.Playlist is the set; it extends this class,
 * so its salt is the seed and its sets are the groups.
 */
package gallery;

import java.util.List;

public abstract class PhotoSet {
    public final long seed;
    public final List groups;

    protected PhotoSet(long seed, List groups) {
        this.seed = seed;
        this.groups = groups;
    }
}
