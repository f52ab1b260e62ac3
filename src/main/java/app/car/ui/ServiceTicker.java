/*
 * Periodic loops for the screen service: each instance runs one job chosen by kind on the main
 * handler and then posts itself again, so one run schedules the next. Kind 3 ticks every second to
 * start the OBD link and, when no phone is linked, drive the standalone dashboard; kind 0 sends
 * location every 2 s; kind 1 checks memory every minute; kind 2 sends fresh OBD data every second;
 * other kinds resend playback state every 2 s. Work that may block goes to the service executor or
 * a new thread.
 */
package app.car.ui;

import android.os.Debug;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;

import androidx.media3.exoplayer.ExoPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;

import display.ArtCache;
import app.map.TileCache;
import obd.ObdAdapter;
import obd.ObdLink;
import store.DeviceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceTicker implements Runnable {

    public final int kind; public ServiceTicker(ScreenService t, int st) {  this.kind = st;this.service = t; }

    public final ScreenService service;
    @Override
    public final void run() { try { switch(kind){case 3: {

		ObdController audioState = this.service.getObdController();
        audioState.getClass();
        DeviceStore obdPrefs = ObdLink.store;
        // With no saved device, remember the first USB serial device; with none found, the link is not started
        probe: {
            if (DeviceStore.savedAddress(audioState.context).length() == 0) {
                List bauds = ObdAdapter.SUPPORTED_BAUDS;
                I0.b_2 driver = (I0.b_2)CollectionsKt.firstOrNull(b_2.listUsbSerialDevices(audioState.context));
                if (driver == null) {
                    break probe;
                }
                String vendorId = (String)driver.g;
                String productId = (String)driver.h;
                DeviceStore.saveDevice(audioState.context, "usb:" + productId, vendorId);
            }
        
            // Reached both when a device was already saved and when one was just saved; the
            // started check lets the one-second tick reach this line repeatedly without starting
            // the link twice.
            if (!audioState.obdLink.started) {
                audioState.obdLink.start();
            }
        }

        if (!service.linked) {
            long now = SystemClock.elapsedRealtime();
            // direct marks the switch into unlinked mode, so the reset below runs once per switch;
            // clearing lastUpdate makes the first 15 s check pass at once.
            if (!service.direct) {
                service.direct = true;
                service.startTime = SystemClock.elapsedRealtime();
                ExoPlayer player = service.getPlayer();
                player.setPlayWhenReady(false);
                service.layout = "dash";
                service.photoList = CollectionsKt.emptyList();
                service.lastPhotoRefresh = 0L;
                service.internetReachable = false;
                service.lastUpdate = 0L;
            }
            
            // running is set before the thread starts, so later ticks skip while it stays set;
            // with lastUpdate at 100000 ms, the next start comes no earlier than 115000 ms.
            if (!service.internetChecking && now - service.lastUpdate >= 15000L) {
                service.lastUpdate = now;
                service.internetChecking = true;
                new Thread(new ServiceTask(service, 2)).start();
            }
            
            service.navState = service.buildStatus(now);
            service.notifyScreens();
        }
        
        // Rescheduled on every pass, linked or not, so this loop never ends on its own.
        service.mainHandler.postDelayed((Runnable)this, 1000L);
        return ;

	}case 0: {

		JSONObject body = null;
        if (service.linked) {
            body = service.buildLocationJson();
        }
        
        // With no phone linked, body stays null and nothing is sent, but the 2 s loop keeps
        // running.
        if (body != null) {
            service.executor.execute(new SendTask(service, body,0));
        }
        
        service.mainHandler.postDelayed((Runnable)this, 2000L);
        return ;

	}case 1: {

		// Every minute: log heap use; when it runs high free the caches,
        // when it is nearly full restart the car app.
        Runtime runtime = Runtime.getRuntime();
        // Sizes are whole megabytes, truncated by the division by 1048576.
        long usedHeap = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long nativeHeap = Debug.getNativeHeapAllocatedSize() / 1048576L;
        String problemSuffix = "";
        if (service.statusText != null) {
            StringBuilder append = new StringBuilder(", problem: ").append(service.statusText);
            problemSuffix = append.toString();
        }
        
        service.log("info", "alive, heap " + usedHeap + " MB, native " + nativeHeap + " MB, playing " + service.getPlayer().isPlaying() + ", " + b_2.memoryDiagnostics() + ", " + ScreenService.describeState(service) + problemSuffix);
        long maxHeap = runtime.maxMemory() / 1048576L;
        long now = SystemClock.elapsedRealtime();
        // The 85 percent test stays in integers: with a 256 MB maximum, 220 MB used gives 22000 >
        // 21760. It fires at most once per 5 minutes; on this path the minute loop is not
        // reposted, and ServiceTask 15 runs 2 s later.
        if (usedHeap * 100 > maxHeap * 85 && (service.memoryRestartAt == 0L || now - service.memoryRestartAt > 300000L)) {
            service.memoryRestartAt = now;
            service.log("warn", "memory full (heap " + usedHeap + " of " + maxHeap + " MB, " + ScreenService.describeState(service) + "): restarting the car app");
            service.mainHandler.postDelayed(new ServiceTask(service, 15), 2000L);
            return ;
        }
        // Above 70 percent without the restart branch having fired, the caches are trimmed and the
        // megabytes freed are measured around each step; with a 256 MB maximum the line is 17920,
        // so 180 MB (18000) triggers it.
        if (usedHeap * 100 > (runtime.maxMemory() / 1048576L) * 70) {
            long usedHeapBefore = b_2.usedHeapMiB();
            WeakHashMap tileCache = TileCache.activeCaches;
            b_2.clearTileMemory();
            long usedHeapAfter = b_2.usedHeapMiB();
            ArtCache.cache.evictAll();
            long usedHeapAfter2 = b_2.usedHeapMiB();
            service.log("warn", "memory high: heap " + usedHeapBefore + " MB; map tiles gave back " + (usedHeapBefore - usedHeapAfter) + " MB, art " + (usedHeapAfter - usedHeapAfter2) + " MB, now " + usedHeapAfter2 + " MB; " + b_2.memoryDiagnostics());
        }
        
        service.mainHandler.postDelayed((Runnable)this, 60_000L);
        return ;

	}case 2: {

		if (service.linked && service.getObdController().isObdConnected()) {
            DeviceStore obdPrefs = ObdLink.store;

            ObdLink obdLink = service.getObdController().obdLink;
            Intrinsics.checkNotNullParameter(obdLink, "o");

            JSONObject jSONObject;
            double mileage;
            Double d;
            long now = SystemClock.elapsedRealtime();
            jSONObject = new JSONObject();
            // Each value is sent only while fresh: readings under 6 s old, mileage under 5 s, rpm
            // under 1.5 s, health under 2 minutes; stale values are left out rather than sent old.
            if (now - obdLink.readingsAt < 6000L) {
                jSONObject.put("readings", new JSONObject((Map)obdLink.readings));
            }
            if (obdLink.mileage != null && now - obdLink.mileageAt < 5000L) {
                mileage = ((Number)obdLink.mileage).doubleValue();
                jSONObject.put("mileage", mileage);
            }
            if ((d = obdLink.rpm) != null && now - obdLink.rpmAt < 1500L) {
                mileage = d;
                jSONObject.put("rpm", mileage);
            }
            if (now - obdLink.healthAt < 120000L) {
                // health is copied into a new HashMap before being wrapped in JSON.
                jSONObject.put("health", new JSONObject(new HashMap(obdLink.health)));
            }

            // An empty object means nothing was fresh, so nothing is sent; busy is set before
            // submitting, so later ticks skip sending while it stays set.
            JSONObject cached = jSONObject.length() > 0 ? jSONObject : null;
            if (cached != null && !service.obdSending) {
                service.obdSending = true;
                service.executor.execute(new SendTask(service, cached,1));
            }
        }
    
        service.mainHandler.postDelayed((Runnable)this, 1000L);
        return ;

	}default: {

		if (service.linked && !service.notifiedPhoneOutput) {
            // State is posted only when a stream URL is set and pendingRequests is even, and then
            // only if mediaPrepared is true or the player's playback state is neither 4 nor 1.
            if (service.streamUrl != null && service.pendingRequests.get() % 2 == 0) {
                boolean audio = service.mediaPrepared;
                if (audio || service.getPlayer().getPlaybackState() != 4 && service.getPlayer().getPlaybackState() != 1) {
                    service.postState(false);
                }
            }
        }
        
        service.mainHandler.postDelayed((Runnable)this, 2000L);
        return ;

	}}} catch (Throwable thrown) { throw rethrow(thrown); }}

    /**
     * T is inferred as an unchecked type at the call, so a checked Throwable from run() is thrown
     * unchanged without being wrapped or declared; the return type only lets the caller write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
