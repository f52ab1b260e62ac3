/*
 * Ends the app's own process immediately when run, with no cleanup or lifecycle callbacks.
 */
package app.car.ui;

import android.os.Process;

import com.obtevan.kalaamscar.screen.CarQuit;

public final class AppKiller implements Runnable {
    @Override
    public final void run() {
        int value = CarQuit.defaultValue;
        Process.killProcess(Process.myPid());
    }
}
