/*
 * Touch handler shared by two views, with behaviour chosen by mode. Mode 0 records a single-finger
 * gesture on the mirrored screen into the activity's touchPoints JSON array. On finger-up it posts
 * the points to the ScreenService "/mirror/touch" endpoint through its executor. Any other mode
 * stamps the finish time of a SplashView. Both paths consume every event.
 */
package app.car.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.car.SplashView;
import app.car.internal.CommandTask;
import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class TouchListener implements View.OnTouchListener {

    public final int mode;

    public final KeyEvent.Callback target;

    public TouchListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.target = callback;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        try {
            KeyEvent.Callback target = this.target;
            switch (this.mode) {
                case 0:
                    CarActivity activity = (CarActivity) target;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Intrinsics.checkNotNull(view);
                    Intrinsics.checkNotNull(event);
                    float width = (float) view.getWidth();
                    float height = (float) view.getHeight();
                    // A view with zero width or height has not been laid out yet, so no points are
                    // recorded.
                    if (!((width <= 0.0f) || (height <= 0.0f))) {
                        boolean rotated = activity.mirrorRotated;
                        int actionMasked = event.getActionMasked();
                        if (actionMasked != MotionEvent.ACTION_DOWN) {
                            if (actionMasked == MotionEvent.ACTION_UP) {
                                CarActivity.addTouchPoint(activity, width, height, rotated, event.getX(), event.getY(), event.getEventTime());
                                JSONArray points = activity.touchPoints;
                                if (points != null) {
                                    // The array is cleared before sending, so the same gesture is
                                    // never sent twice, and a later up with no preceding down
                                    // finds null and sends nothing.
                                    activity.touchPoints = null;
                                    ScreenService service = activity.screenService;
                                    if (service != null) {
                                        JSONObject body = new JSONObject().put("points", points);
                                        Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                                        CarPaneAction action = new CarPaneAction(activity, 18, (byte) 0);
                                        // The pending-request count goes up before the task is
                                        // queued, so the service counts the request even while it
                                        // waits in the executor.
                                        service.pendingRequests.incrementAndGet();
                                        CommandTask task = new CommandTask(service, "/mirror/touch", body, 4000, action, 2);
                                        service.executor.execute(task);
                                    }
                                }
                            } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                                // Historical samples are batched into a move event and are older
                                // than its current position, so adding them first keeps the points
                                // in time order.
                                int historySize = event.getHistorySize();
                                for (int h = 0; h < historySize; h++) {
                                    CarActivity.addTouchPoint(activity, width, height, rotated, event.getHistoricalX(h), event.getHistoricalY(h), event.getHistoricalEventTime(h));
                                }
                                CarActivity.addTouchPoint(activity, width, height, rotated, event.getX(), event.getY(), event.getEventTime());
                            } else if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                                // A cancel, or a second finger touching down, discards the
                                // gesture, and the next up has nothing to send.
                                activity.touchPoints = null;
                            }
                        } else {
                            // A down starts a fresh array and start time, replacing any unfinished
                            // gesture.
                            activity.touchPoints = new JSONArray();
                            activity.touchStartTime = event.getEventTime();
                            CarActivity.addTouchPoint(activity, width, height, rotated, event.getX(), event.getY(), event.getEventTime());
                        }
                    }
                    return true;
                default:
                    SplashView splashView = (SplashView) target;
                    Intrinsics.checkNotNullParameter(splashView, "this$0");
                    // Only the first up sets finishTime, because the value is 0 only until it is
                    // stamped.
                    if (event.getAction() == MotionEvent.ACTION_UP && splashView.finishTime == 0) {
                        splashView.finishTime = SystemClock.uptimeMillis();
                    }
                    return true;
            }
        } catch (Throwable t) {
            // Rethrows JSONException and other checked exceptions from the JSON calls unchanged,
            // even though onTouch cannot declare them.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
