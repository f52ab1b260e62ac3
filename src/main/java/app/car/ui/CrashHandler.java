/*
 * Routes uncaught exceptions by thread. A main-thread failure is recorded as a crash and then
 * handed to the previously installed handler. A failure on any other thread is only logged as a
 * handled error and never forwarded, so the process keeps running.
 */
package app.car.ui;

import android.os.Looper;

import com.obtevan.kalaamscar.screen.CarApp;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final CarApp app;
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public CrashHandler(CarApp app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.defaultHandler = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        CarApp app = this.app;
        if (thread == Looper.getMainLooper().getThread()) {
            CrashLog crashLog = CrashLog.instance;
            String name = thread.getName();
            crashLog.recordCrash(app, name, error);
            Thread.UncaughtExceptionHandler previous = this.defaultHandler;
            // With no previous handler, nothing further happens after recording.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
            return;
        }
        CrashLog crashLog = CrashLog.instance;
        String name = thread.getName();
        crashLog.recordHandledError(app, name, error);
    }
}
