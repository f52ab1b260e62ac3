/*
 * Ends the app's own process immediately when run, with no cleanup or lifecycle callbacks.
 */
package carapp;

import android.os.Process;

import com.obtevan.kalaamscar.screen.CarQuit;

public final class CarQuitTask implements Runnable {
    @Override
    public final void run() {
        int value = CarQuit.main;
        Process.killProcess(Process.myPid());
    }
}
