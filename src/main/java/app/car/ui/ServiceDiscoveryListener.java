/*
 * The discovery callback for PhoneLinkFinder.discoverNsd. onServiceFound appends each service
 * whose name starts with KalaamsCar to the list it was given. discoverNsd passes a synchronized
 * list and copies it after its 3 s wait. The other callbacks only check their arguments.
 */
package app.car.ui;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Collection;
import java.util.List;

import app.match.StringUtils;
import kotlin.jvm.internal.Intrinsics;

/** NsdManager discovery listener: collects every "KalaamsCar" service found. */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {

    public final List services;

    public ServiceDiscoveryListener(List services) {
        this.services = services;
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }

    @Override
    public final void onServiceFound(android.net.nsd.NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        // Services of the right type whose names lack this prefix are dropped.
        if (StringUtils.startsWith(info.getServiceName(), "KalaamsCar")) {
            Collection services = this.services;
            Intrinsics.checkNotNullExpressionValue(services, "$services");
            services.add(info);
        }
    }

    @Override
    public final void onServiceLost(android.net.nsd.NsdServiceInfo info) {
        // Lost services are not removed, so one that vanishes inside the window is still resolved.
        Intrinsics.checkNotNullParameter(info, "info");
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // A failed start is ignored; discoverNsd just waits out its 3 s and finds nothing.
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }
}
