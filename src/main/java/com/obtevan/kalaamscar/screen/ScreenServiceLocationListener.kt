/*
 * Keeps the service's car fix up to date from location updates, preferring GPS: a fix from another
 * provider replaces the stored one only when the stored fix is not a GPS fix younger than ten
 * seconds.
 */
package com.obtevan.kalaamscar.screen

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class ScreenServiceLocationListener(private val service: ScreenService) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // A recent GPS fix is not replaced by a fix from another provider.
        val recent = service.carFix?.takeIf { it.provider == "gps" && System.currentTimeMillis() - it.time < 10_000L }
        if (loc.provider == "gps" || recent == null) service.carFix = loc
    }
    /**
     * Status and provider changes are ignored.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
