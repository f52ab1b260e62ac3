/*
 * Records on the service when a PIN was refused, then calls notifyChanged.
 */
package com.obtevan.kalaamscar.screen

class ScreenServicePinRefusedTask(
    val service: ScreenService,
    val refusedAt: Long
) : Runnable {

    override fun run() {
        service.pinRefusedAt = refusedAt
        service.notifyChanged()
    }
}
