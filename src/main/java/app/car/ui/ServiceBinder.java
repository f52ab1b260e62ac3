/*
 * Binder that holds a ScreenService reference, so code holding the binder can reach the service
 * object directly.
 */
package app.car.ui;

import android.os.Binder;

import com.obtevan.kalaamscar.screen.ScreenService;

public final class ServiceBinder extends Binder {
    public final ScreenService service;

    public ServiceBinder(ScreenService screenService) {
        this.service = screenService;
    }
}
