/*
 * Packs an owner object, an int and a long into one small callback object that serves four
 * interfaces, and each interface method casts owner to a different type, so only the method that
 * matches the constructor used may be called. As a Consumer it takes cues parsed by
 * SubtitleOutput.writeMetadata, encodes them and writes them with timing metadata to the wrapped
 * output. As a ListenerEvent it adds amounts into a tracker's per-session maps, and as
 * PlayerFunction and PlayerTask it resolves a playback position.
 */
package subtitle;

import extractor.EncryptionData;
import extractor.SampleOutput;

import java.util.HashMap;

import common.MediaTimeline;

import util.Asserts;
import util.ParsableBytes;

import player.PlayerContext;
import player.PlayerFunction;
import player.PlayerSession;
import player.PlayerTask;
import player.PlayerUpdater;
import player.PositionProvider;

import media.MediaList;

import source.PeriodId;

import text.CueEncoder;

import analytics.AnalyticsEvent;
import analytics.BandwidthTracker;

public final class CueSample implements util.Consumer, PlayerFunction, PlayerTask, util.ListenerEvent {
    /**
     * The runtime type of owner decides which interface method is valid; calling a method that
     * does not match it throws ClassCastException at the cast.
     */
    public final Object owner;
    /**
     * In apply, -1 means take both index and position from the player; in accept it carries the
     * sample flags; in invoke it is the amount added to the time total.
     */
    public final int trackIndex;
    /**
     * In accept this is the sample time that cue start times are based on; in invoke it is the
     * amount added to the byte total.
     */
    public final long offsetUs;

    public CueSample(int trackIndex, long offsetUs, Object owner) {
        this.owner = owner;
        this.trackIndex = trackIndex;
        this.offsetUs = offsetUs;
    }

    @Override
    public Object apply(PlayerSession session, PlayerContext context, int index) {
        MediaList mediaList = (MediaList) this.owner;
        int resolvedIndex = this.trackIndex;
        // When trackIndex is -1, both the index and the position come from the player's current
        // state and offsetUs is ignored; otherwise the stored pair is used as given.
        if (resolvedIndex == -1) {
            resolvedIndex = session.player.getCurrentIndex();
        }

        long positionUs = this.trackIndex == -1 ? session.player.getCurrentPosition() : this.offsetUs;
        return session.createPosition(context, mediaList, resolvedIndex, positionUs);
    }

    @Override
    public void invoke(Object listener) {
        BandwidthTracker tracker = (BandwidthTracker) listener;
        // getClass() here only forces a NullPointerException if the listener is null.
        tracker.getClass();
        AnalyticsEvent event = (AnalyticsEvent) this.owner;
        PeriodId periodId = event.periodId;
        // Events without a period id are dropped, leaving both maps unchanged.
        if (periodId != null) {
            MediaTimeline timeline = event.timeline;
            String sessionId = tracker.sessionManager.getSessionId(timeline, periodId);
            HashMap bytes = tracker.bytesBySession;
            long zero = 0L;
            // A missing session entry counts as zero, so the first event stores the raw amount:
            // with no entry and offsetUs 5000 the stored value is 5000, and a later event of 3000
            // makes it 8000.
            Long previous = (Long) bytes.get(sessionId);
            long previousBytes;
            if (previous == null) {
                previousBytes = 0L;
            } else {
                previousBytes = previous;
            }

            HashMap times = tracker.timeBySession;
            previous = (Long) times.get(sessionId);
            long previousTime = zero;
            if (previous != null) {
                previousTime = previous;
            }

            // In this role offsetUs is added to the byte total and trackIndex to the time total.
            bytes.put(sessionId, previousBytes + this.offsetUs);
            times.put(sessionId, previousTime + (long) this.trackIndex);
        }
    }

    @Override
    public void accept(Object value) {
        CuesWithTiming timedCues = (CuesWithTiming) value;
        SubtitleOutput subtitleOutput = (SubtitleOutput) this.owner;
        // setFormat must have run before cues arrive, because the format's offset decides the
        // timestamp below.
        Asserts.checkNotNull(subtitleOutput.format);
        byte[] encoded = CueEncoder.encode(timedCues.cues, timedCues.durationUs);
        ParsableBytes scratch = subtitleOutput.scratch;
        scratch.getClass();
        // The shared scratch wraps the whole encoded array so that it can be written as one sample
        // of encoded.length bytes.
        scratch.reset((byte[]) encoded, encoded.length);
        int length = encoded.length;
        SampleOutput sampleOutput = subtitleOutput.output;
        sampleOutput.writeData(scratch, length, 0);
        long startTimeUs = timedCues.startTimeUs;
        long timeUs = this.offsetUs;
        // This sentinel start time means the cues carry no start of their own, so timeUs stays at
        // the sample time, and the format offset must still be the Long.MAX_VALUE marker that
        // setFormat installs.
        if (startTimeUs == -9223372036854775807L) {
            Asserts.checkState(subtitleOutput.format.offsetUs == Long.MAX_VALUE);
        } else {
            long formatOffsetUs = subtitleOutput.format.offsetUs;
            // With the marker, the cue start is relative to the sample: 1,000,000 plus 250,000
            // gives 1,250,000. With any other offset, that offset replaces the sample time:
            // 250,000 plus 2,000,000 gives 2,250,000.
            if (formatOffsetUs == Long.MAX_VALUE) {
                timeUs += startTimeUs;
            } else {
                timeUs = startTimeUs + formatOffsetUs;
            }
        }

        length = encoded.length;
        // trackIndex passes on the flags given to writeMetadata; the offset is 0 because the
        // encoded bytes were the last ones written.
        subtitleOutput.output.writeMetadata(timeUs, this.trackIndex, length, 0, (EncryptionData) null);
    }

    @Override
    public void execute(PlayerUpdater updater, PlayerContext context) {
        PositionProvider provider = (PositionProvider) this.owner;
        int index = this.trackIndex;
        long positionUs = this.offsetUs;
        updater.update(provider.resolve(context, updater, index), positionUs);
    }

    /**
     * Used by SubtitleOutput.writeMetadata with the sample's time and flags.
     */
    public CueSample(SubtitleOutput owner, long offsetUs, int trackIndex) {
        this.owner = owner;
        this.offsetUs = offsetUs;
        this.trackIndex = trackIndex;
    }

    /**
     * The extra argument is not stored.
     */
    public CueSample(AnalyticsEvent owner, int trackIndex, long offsetUs, long extra) {
        this.owner = owner;
        this.trackIndex = trackIndex;
        this.offsetUs = offsetUs;
    }
}
