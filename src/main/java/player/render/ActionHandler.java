/*
 * Wraps one payload and an int kind behind many callback interfaces, so one object can be handed
 * to any component that expects one of them. Each interface method casts payload to the type its
 * path needs. dispatchTo and invoke switch on kind to choose the target and the call. The other
 * methods ignore kind and assume a fixed payload type, so a kind and payload that don't match fail
 * with a ClassCastException only when the method runs.
 */
package player.render;

import android.os.RemoteException;
import android.view.Surface;

import java.util.List;

import common.CommandResult;
import common.MediaState;
import common.Note;
import common.PlayerListener;
import common.Snapshot;
import common.TrackGroup;
import common.TrackSet;

import remote.PendingCommand;
import remote.PlayerProxy;
import remote.RemoteTask;
import remote.ResultSender;
import remote.SessionForwarder;
import remote.StatusHandler;
import remote.StatusResult;

import media.DampedSpring;

import collect.FixedList;
import collect.ListBuilders;
import collect.PlayerCore;

public final class ActionHandler
        implements TrackFactory, extractor.PageClickListener, transform.Mapper, util.Receiver, StatusHandler, RemoteTask, SessionForwarder, util.ListenerEvent, codec.ScoreProvider
{
    /**
     * Read only by dispatchTo and invoke; the third constructor always sets it to 20.
     */
    public final int kind;
    /**
     * Untyped on purpose; its real type must match the interface method through which this
     * instance is used.
     */
    public final Object payload;
    @Override public long clampIndex(long position)
    {
        // Multiplying before dividing keeps precision: 1,500,000 µs at a sampleRate of 48,000
        // gives 72,000, which is then clamped to 0..totalSamples-1.
        extractor.SampleTable table = (extractor.SampleTable) payload;
        // microseconds to sample index, kept inside the table
        return util.ObjectUtil.clamp(position * table.sampleRate / 1_000_000L, 0L, table.totalSamples - 1L);
    }

    @Override public void dispatchTo(Object subtitleHolder)
    {
        // Any kind other than 3, 4 or 7, including 20, takes the default branch and sets a Surface
        // on a PlayerProxy.
        switch (kind) {
            case 7:
                ((PlayerProxy) subtitleHolder)
                        .applyState((MediaState) payload);
                break;
            default:
                ((PlayerProxy) subtitleHolder)
                        .setSurface((Surface) payload);
                break;
            case 3: {
                subtitle.SampleEvent event = (subtitle.SampleEvent) subtitleHolder;
                subtitle.SubtitleQueue queue = (subtitle.SubtitleQueue) payload;

                // The entry keeps the event's timestamp and the entries RenderUtil builds from the
                // event's entries and duration.
                subtitle.TimedEntry entry =
                        new subtitle.TimedEntry(
                                event.timeUs,
                                RenderUtil.buildEntries(event.entries, event.duration));

                // The entry is always queued, but it is emitted at once only when no start time is
                // set or the event is at or after it, so earlier entries stay only in pending.
                queue.pending.add(entry);
                long startTimeUs = queue.startTimeUs;
                // -9223372036854775807L marks an unset start time
                if (startTimeUs == -9223372036854775807L || event.timeUs >= startTimeUs)
                    queue.emit(entry);
                break;
            }
            case 4: {
                ((PlayerCore) payload)
                        .add((subtitle.SampleEvent) subtitleHolder);
                break;
            }
        }
    }

    @Override public Object apply(Object config)
    {
        config.Config value = (config.Config) config;
        ((config.ConfigSource) payload).getClass();
        return value;
    }

    @Override public int matchesSession(Object session)
    {
        codec.CodecInfo codecInfo = (codec.CodecInfo) session;
        // getClass throws on a null session before any MIME comparison runs.
        codecInfo.getClass();
        common.TrackFormat format = (common.TrackFormat) payload;

        // Returns 1 when the codec's MIME type equals the format's own or its CodecUtil
        // alternative and supports(format, false) also holds; otherwise 0.
        return ( codecInfo.mimeType.equals(format.mimeType) || codecInfo.mimeType.equals(codec.CodecUtil.alternativeMimeType(format)) )
                && codecInfo.supports(format, false)
                ? 1
                : 0;
    }

    @Override public void invoke(Object session)
    {
        // Kinds 11 to 16 deliver payload to a PlayerListener, 18 and 19 update EventStats, and any
        // other kind only casts and null-checks the session.
        switch (kind)
        {
            case 18:{
                ((analytics.EventStats) session).snapshot = (Snapshot) payload;
                break;
            }
            case 19:{
                analytics.EventStats stats = (analytics.EventStats) session;
                DampedSpring spring = (DampedSpring) payload;

                // Deltas are added to the running x and y, so repeated calls accumulate instead of
                // replacing the position.
                stats.x += spring.deltaX;
                stats.y += spring.deltaY;
                break;
            }
            case 15:{
                ((PlayerListener) session).onNote((Note) payload);
                break;
            }
            case 14:{
                ((PlayerListener) session)
                        .onValue(((media.StateHolder) payload).state.value);
                break;
            }
            case 12:{
                ((PlayerListener) session).onTrackSet((TrackSet) payload);
                break;
            }
            case 13:{
                ((PlayerListener) session).onText((text.TextBlock) payload);
                break;
            }
            case 16:{
                ((PlayerListener) session).onList((List) payload);
                break;
            }
            case 11:{
                ((PlayerListener) session).onAttributes((common.Attributes) payload);
                break;
            }
            default:{
                ((analytics.EventStats) session).getClass();
            }
        }
    }

    @Override public void forward(PlayerProxy saState, remote.Caller caller)
    {
        ((util.Receiver) payload).dispatchTo(saState);
    }

    @Override public Object handleStatus(PendingCommand sessionData, remote.Caller caller, int statusResult)
    {
        var result = com.google.common.util.concurrent.v_2.h;
        // Only an unhandled command is forwarded to its player and answered with a StatusResult of
        // 0; the same result value is returned either way.
        if( !sessionData.isHandled() ){
            PlayerProxy player = sessionData.player;
            ((SessionForwarder)payload).forward(player, caller);
            ResultSender.send(caller, statusResult, new StatusResult(0));
        }
        return result;
    }

    @Override public void notifyRemote(remote.RemoteCallback sessionCb, int seq) throws RemoteException
    {
        // Payload must be a CommandResult, and seq is passed through unchanged.
        sessionCb.deliver(seq, (CommandResult) payload);
    }

    @Override public FixedList createTracks(int trackType, TrackGroup eventQueue, int[] postingState)
    {
        var builder = ListBuilders.newBuilder();

        // One TrackInfo per track, with index i paired with postingState[i], so postingState needs
        // at least eventQueue.length entries.
        for (int i = 0; i < eventQueue.length; i++)
            builder.add(new TrackInfo(trackType, eventQueue, i,
                    (SelectionParams) payload, postingState[i]));

        return builder.build();
    }

    /**
     * The EventSource argument is not stored.
     */
    public ActionHandler(analytics.EventSource ds, Object payload, int kind)
    {
        this.kind    = kind;
        this.payload = payload;
    }

    public ActionHandler(int kind, Object payload)
    {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Neither retriever nor preloadBytes is kept, only assetLoader as payload.
     */
    public ActionHandler(analytics.EventSource retriever, Object assetLoader, long preloadBytes)
    {
        this.kind = 20;
        this.payload = assetLoader;
    }

}
