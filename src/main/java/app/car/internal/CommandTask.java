/*
 * Small jobs the car screen hands to a worker, chosen by kind.
 * Kind 0 puts a freshly loaded thumbnail into its page on the main thread: owner is the page
 * (FrameLayout), subject the Bitmap (may be null), data the list of ImageViews, index the slot and
 * action the array of Bitmaps shown so far. The bitmap is dropped if the page is gone; otherwise
 * it is set before the old one is recycled.
 * Any other kind POSTs a JSON command to the phone: owner is the ScreenService, subject the path
 * (for example "/mirror/touch"), data the JSONObject body, index the read timeout in ms and action
 * a two-argument function called on the main thread with (reply text or null, error text or null).
 * A failure is logged to the crash log as a warning. Either way the service's pendingRequests
 * count goes up (the caller raised it once before queueing, so it is even again when no command is
 * in flight) and the poll loop is woken.
 */
package app.car.internal;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.List;

import org.json.JSONObject;

import app.car.ui.CrashLog;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CommandTask implements Runnable {
    public final Object owner;
    public final Object subject;
    public final Object data;
    public final int index;
    public final Object action;
    public final int kind;

    public CommandTask(Object owner, Object subject, Object data, int index, Object action, int kind) {
        this.owner = owner;
        this.subject = subject;
        this.data = data;
        this.index = index;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                FrameLayout page = (FrameLayout) owner;
                List images = (List) data;
                Bitmap[] thumbs = (Bitmap[]) action;
                Bitmap bitmap = (Bitmap) subject;
                if (page.getParent() == null) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else {
                    ((ImageView) images.get(index)).setImageBitmap(bitmap);
                    Bitmap old = thumbs[index];
                    if (old != null && old != bitmap) {
                        old.recycle();
                    }
                    thumbs[index] = bitmap;
                }
                return;
            }
            default: {
                final ScreenService service = (ScreenService) owner;
                final String path = (String) subject;
                JSONObject body = (JSONObject) data;
                String reply = null;
                String error = null;
                try {
                    reply = service.getPhoneLink().request("POST", path, body.toString(), index);
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                    CrashLog.instance.appendError(service, "WARN", "command " + path + " failed: " + e);
                }
                service.pendingRequests.incrementAndGet();
                service.wakeQueue.offer(Unit.INSTANCE);
                final Function2 callback = (Function2) action;
                if (callback != null) {
                    final String replyText = reply;
                    final String errorText = error;
                    service.mainHandler.post(() -> callback.invoke(replyText, errorText));
                }
            }
        }
    }
}
