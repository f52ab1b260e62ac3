/*
 * Connects the car activity to the screen service. On connect it registers the activity with the
 * service, starts location updates, copies the service and its disconnects onto the activity, and
 * refreshes. On disconnect it only clears the service reference.
 */
package app.car.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.ScreenService

class CarServiceConnection(val activity: CarActivity) : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        val screenService = (iBinder as ScreenService.LocalBinder).service
        val car = activity
        screenService.screens.add(car)
        screenService.startLocationUpdates()
        activity.serviceDisconnects = screenService.disconnects
        // The service is assigned before refresh, so refresh can already use it.
        activity.service = screenService
        activity.refresh()
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        activity.service = null as ScreenService?
    }
}
