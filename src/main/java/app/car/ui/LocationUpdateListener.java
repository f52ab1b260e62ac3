/*
 * Keeps the service's lastLocation up to date from location callbacks and prefers GPS. A fix from
 * any other provider is dropped while the stored fix is from GPS and less than 10 s old. The
 * provider and status callbacks do nothing beyond the null checks.
 */
package app.car.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.obtevan.kalaamscar.screen.ScreenService;

import kotlin.jvm.internal.Intrinsics;

public final class LocationUpdateListener implements LocationListener {
    public final ScreenService this$0;

    public LocationUpdateListener(ScreenService screenService) {
        this.this$0 = screenService;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "loc");
        ScreenService screenService = this.this$0;
        Location lastLocation = screenService.lastLocation;
        // A GPS fix younger than 10 s is not replaced by a fix from another provider.
        Location gpsFix = (lastLocation == null || !Intrinsics.areEqual(lastLocation.getProvider(), "gps") || System.currentTimeMillis() - lastLocation.getTime() >= 10000) ? null : lastLocation;
        // GPS fixes always replace the stored one. For example, a network fix arriving 4 s after a
        // GPS fix is dropped, while one arriving after 12 s is stored. Age is measured on the wall
        // clock against the fix time.
        if (!Intrinsics.areEqual(location.getProvider(), "gps")) {
            Location fix = gpsFix;
            if (fix != null) {
                return;
            }
        }
        screenService.lastLocation = location;
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
