/*
 * Each resolve in discoverNsd gets its own instance, and all of them share the same addresses
 * list. Adds lock on that list, the same monitor discoverNsd takes before its final read.
 */
package app.car.ui;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

/** NsdManager resolve listener: collects "ip:port" of a resolved service and
 * releases its latch whether the resolve succeeded or failed. */
public final class ServiceResolveListener implements NsdManager.ResolveListener {

    public final CountDownLatch latch;
    public final ArrayList addresses;

    public ServiceResolveListener(CountDownLatch latch, ArrayList addresses) {
        this.latch = latch;
        this.addresses = addresses;
    }

    @Override
    public final void onResolveFailed(android.net.nsd.NsdServiceInfo info, int errorCode) {
        Intrinsics.checkNotNullParameter(info, "info");
        // Failure still counts down, so the waiting thread moves on at once rather than after 2 s.
        this.latch.countDown();
    }

    @Override
    public final void onServiceResolved(android.net.nsd.NsdServiceInfo resolved) {
        Intrinsics.checkNotNullParameter(resolved, "resolved");
        InetAddress inetAddress = resolved.getHost();
        // A result with no host adds nothing but still releases the latch below.
        if (inetAddress != null) {
            String address = inetAddress.getHostAddress();
            if (address != null) {
                synchronized (this.addresses) {
                    this.addresses.add(address + ":" + resolved.getPort());
                }
            }
        }
        this.latch.countDown();
    }
}
