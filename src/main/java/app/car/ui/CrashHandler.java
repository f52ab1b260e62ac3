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
    public CrashHandler(CarApp app, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.app = app;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        CarApp app2 = this.app;
        if (thread == Looper.getMainLooper().getThread()) {
            CrashLog crashLog = CrashLog.instance;
            String name = thread.getName();
            crashLog.recordCrash(app2, name, th);
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
            // With no previous handler, nothing further happens after recording.
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, th);
            }
            return;
        }
        CrashLog crashLog2 = CrashLog.instance;
        String name2 = thread.getName();
        crashLog2.recordHandledError(app2, name2, th);
    }
}
