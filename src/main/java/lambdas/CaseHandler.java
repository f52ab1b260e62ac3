/*
 * Posts small jobs to the main thread; kind only tells the instances apart. The main-thread Handler
 * is made on first use, so holding one (as ObdLink.HANDLER does) needs no looper yet.
 */
package lambdas;

import android.os.Handler;
import android.os.Looper;

public final class CaseHandler {
    public final int kind;
    private volatile Handler handler;

    public CaseHandler(int kind) {
        this.kind = kind;
    }

    public Handler handler() {
        Handler h = handler;
        if (h == null) {
            synchronized (this) {
                h = handler;
                if (h == null) {
                    h = new Handler(Looper.getMainLooper());
                    handler = h;
                }
            }
        }
        return h;
    }

    public boolean post(Runnable job) {
        return handler().post(job);
    }

    public boolean postDelayed(Runnable job, long delayMs) {
        return handler().postDelayed(job, delayMs);
    }
}
