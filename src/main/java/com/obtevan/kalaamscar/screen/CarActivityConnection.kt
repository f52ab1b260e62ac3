/*
 * Binds the activity to ScreenService. On connect it registers the activity as a listener, starts
 * car GPS, copies the bye count, stores the service and renders. On disconnect it drops the
 * service.
 */
package com.obtevan.kalaamscar.screen

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class CarActivityConnection(
    private val activity: CarActivity,
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val s = (binder as ScreenService.LocalBinder).service
        s.listeners.add(activity)
        s.startCarGps()
        activity.seenBye = s.byeCount
        activity.service = s
        activity.render()
    }

    override fun onServiceDisconnected(name: ComponentName?) { activity.service = null }
}
