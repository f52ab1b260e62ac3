/*
 * Builds one AdaptiveTrackInfo per track in a group, each getting its index and its entry from
 * postingState. All views share one ApplyClickListener over the selector, the same selection
 * params and the same adaptive flag. trackType also looks up the target index that every view
 * receives.
 */
package player.render;

import common.TrackGroup;

import collect.FixedList;
import collect.ListBuilders;

public final class AdaptiveTrackFactory implements TrackFactory
{
    public final TrackSelector source;

    public final SelectionParams group;

    public final boolean adaptive;

    /**
     * Indexed by track type, so it needs an entry for each trackType passed to createTracks.
     */
    public final int[] trackIndices;

    @Override public FixedList createTracks(int trackType, TrackGroup eventQueue, int[] postingState)
    {
        // A fresh listener is created per call and shared by every view built in that call.
        ApplyClickListener onClick = new ApplyClickListener(source);
        // trackType must be below trackIndices.length, and every view in this group gets the same
        // targetIdx.
        int targetIdx = trackIndices[trackType];

        var builder = ListBuilders.newBuilder();
        for (int i = 0; i < eventQueue.length; i++) {
            AdaptiveTrackInfo trackView = new AdaptiveTrackInfo(
                    trackType,
                    eventQueue,
                    i,
                    group,
                    postingState[i],
                    adaptive,
                    onClick,
                    targetIdx);

            builder.add(trackView);
        }

        return builder.build();
    }

    public AdaptiveTrackFactory(
            TrackSelector source,
            SelectionParams group,
            boolean adaptive,
            int[] trackIndices)
    {
        this.source = source;
        this.group = group;
        this.adaptive = adaptive;
        this.trackIndices = trackIndices;
    }
}
