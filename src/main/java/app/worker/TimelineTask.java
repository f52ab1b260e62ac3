/*
 * Reports an event about an output object and a position in ms. run stamps an analytics event at
 * the player's reading time and sends it under code 26 with the payload and position. Only if the
 * payload is the player's current video output does it also notify the player's listeners with
 * event 26.
 */
package app.worker;

import analytics.AnalyticsHub;
import analytics.EventStamp;

import app.car.internal.MediaTask;
import app.media.PlayerCore;

import base.Platform;

import lambdas.EventCall;

public final class TimelineTask implements Runnable {
    public final EventDispatcher dispatcher;
    public final Object payload;
    public final long positionMs;

    public TimelineTask(EventDispatcher dispatcher, Object payload, long positionMs) {
        this.dispatcher = dispatcher;
        this.payload = payload;
        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        EventDispatcher dispatcher = this.dispatcher;
        long positionMs = this.positionMs;
        Object payload = this.payload;
        dispatcher.getClass();
        int sdkLevel = Platform.sdkInt;
        PlayerCore player = dispatcher.session.player;
        AnalyticsHub hub = player.analytics;
        EventStamp stamp = hub.createReadingEventTime();
        hub.send(stamp, 26, new EventCall(stamp, payload, positionMs));
        if (player.videoOutput == payload) {
            MediaTask event = new MediaTask(27);
            player.listeners.sendEvent(26, event);
        }
    }
}
