/*
 * Timer bodies for the car screen, chosen by kind, that reschedule themselves on the activity's
 * handler. Kind 0 slides the OBD panel every 4 s, kind 1 reloads slideshow photos every 15 s,
 * kinds 2 and 4 blink views, kind 3 polls the service every 8 s, and the default refreshes the
 * screen every 500 ms. Kinds 0, 1 and 3 post themselves before doing their work, and kinds 1 and 3
 * stop by not posting once their condition fails. Kinds 2 and 4 post again only while blinking,
 * and the default posts at the end.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obtevan.kalaamscar.R;
import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;
import com.obtevan.kalaamscar.screen.WebPhotos;

import app.util.IoUtils;
import app.worker.DispatchTask;
import app.car.internal.PhotoShowTask;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class CarTimerTask implements Runnable {
    public final int kind;
    public final CarActivity activity;

    public CarTimerTask(CarActivity carActivity, int kind) {
        this.kind = kind;
        this.activity = carActivity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        CarActivity carActivity = this.activity;
        switch (kind) {
            case 0:
                // Posting first keeps the 4 s cycle running even when there is no OBD data and the
                // branch does nothing.
                carActivity.handler.postDelayed(this, 4000L);
                ScreenService obdService = carActivity.service;
                JSONObject obdState;
                // obd is null when there is no service, no navState or no "obd" object; then
                // nothing changes, not even the pause button.
                JSONObject obd = (obdService != null && (obdState = obdService.navState) != null) ? obdState.optJSONObject("obd") : null;
                if (obd != null) {
                    final JSONArray tiles = obd.optJSONArray("tiles");
                    // A missing tiles array counts as 0 tiles; the pause button shows only with at
                    // least two tiles.
                    final int length = tiles != null ? tiles.length() : 0;
                    ((ImageButton) carActivity.obdPauseButton.getValue()).setVisibility(carActivity.obdVisible && carActivity.obdActive && length >= 2 ? View.VISIBLE : View.GONE);
                    // A zero width means the panel is not laid out yet, and the slide needs that
                    // width as its start offset.
                    if (carActivity.obdVisible && carActivity.obdActive && length >= 2 && carActivity.obdPanel().getWidth() != 0 && !carActivity.obdPaused) {

                        // Slides in alternately from the right and from the left.
                        float dir = ++carActivity.obdSlideCount % 2 == 0 ? 1.0F : -1.0F;

                        // Content is filled in before the running animation is cancelled and the
                        // panel is moved off to one side.
                        carActivity.showObd(obd);
                        IoUtils.cancelAnimation(carActivity.obdPanel());
                        // For example, with a width of 400 and the counter just raised to 4, the
                        // panel starts at +400 and alpha 0.3, then slides to 0 and alpha 1 over
                        // 450 ms.
                        carActivity.obdPanel().setTranslationX(dir * carActivity.obdPanel().getWidth());
                        carActivity.obdPanel().setAlpha(0.3F);
                        FadeAnimator animator = IoUtils.animate(carActivity.obdPanel());
                        animator.setTranslationX(0.0F);
                        animator.setAlpha(1.0F);
                        animator.setDuration(450L);
                        animator.interpolator = new DecelerateInterpolator();
                        animator.endAction = null;
                        animator.start();
                    }
                }
                return;
            case 1:
                FrameLayout photoFrame = carActivity.photoFrame;
                // A hidden frame, stopped photos or a finishing activity ends the cycle, because
                // nothing is posted again.
                if (photoFrame != null && photoFrame.getVisibility() == View.VISIBLE && !carActivity.photosStopped && !carActivity.isFinishing()) {
                    carActivity.handler.postDelayed(this, 15000L);
                    // Only one load runs at a time; a tick that finds a load still running just
                    // reschedules.
                    if (!carActivity.photosLoading) {
                        carActivity.photosLoading = true;
                        SharedPreferences prefs = carActivity.getSharedPreferences("link", 0);
                        String photosUrl = "";
                        String storedUrl = prefs.getString("photosUrl", photosUrl);
                        // getString returns the "" default when the key is absent, and a stored
                        // null also stays "".
                        if (storedUrl != null) {
                            photosUrl = storedUrl;
                        }
                        // An empty URL, or one contained in TextFormatter.KnownHosts, is replaced
                        // by the built-in address.
                        if (photosUrl.length() == 0 || WebPhotos.INSTANCE.getOLD_DEFAULTS().contains(photosUrl)) {
                            photosUrl = "https://photos.example/myapps/images4slideshow/";
                        }
                        // The task is told whether any photos exist yet; the interval defaults to
                        // 8 when none is stored.
                        new Thread(new PhotoShowTask(photosUrl, carActivity.photos == null, carActivity, photoFrame, prefs.getInt("photosInterval", 8), 1)).start();
                    }
                }
                return;
            case 2:
                // Alpha alternates between 1 and 0.25 every 500 ms. Once blinking stops or the
                // view is hidden, alpha returns to 1 and the task is not posted again.
                if (carActivity.alertBlink && carActivity.alertView().getVisibility() == View.VISIBLE) {
                    carActivity.alertView().setAlpha(carActivity.alertView().getAlpha() > 0.5F ? 0.25F : 1.0F);
                    carActivity.handler.postDelayed(this, 500L);
                } else {
                    carActivity.alertView().setAlpha(1.0F);
                }
                return;
            case 3:
                if (carActivity.polling) {
                    carActivity.handler.postDelayed(this, 8000L);
                    ScreenService pollService = carActivity.service;
                    if (pollService != null) {
                        // pollRunning allows only one poll thread at a time; ticks that arrive in
                        // the meantime only reschedule.
                        if (!carActivity.pollRunning) {
                            carActivity.pollRunning = true;
                            new Thread(new DispatchTask(pollService, carActivity, 13)).start();
                        }
                    }
                }
                return;
            case 4:
                View view = carActivity.blinkView;
                if (view != null) {
                    // Alpha alternates between 1 and 0.3 every 400 ms, and the 0.6 threshold sits
                    // between the two. When blinking stops, alpha is reset and the cycle ends.
                    if (!carActivity.blinking) {
                        view.setAlpha(1.0F);
                    } else {
                        view.setAlpha(view.getAlpha() > 0.6F ? 0.3F : 1.0F);
                        carActivity.handler.postDelayed(this, 400L);
                    }
                }
                return;
            default:
                carActivity.refreshScreen();
                ScreenService linkService = this.activity.service;
                // With no service or an unlinked one, an open link menu (visibility 0) is closed
                // on the next tick.
                if ((linkService == null || !linkService.linked) && carActivity.findViewById(R.id.panelLinkMenu).getVisibility() == View.VISIBLE) {
                    carActivity.closeLinkMenu();
                }
                int targetAlpha;
                // Uptime divided by 500 numbers the half-second slots, and odd slots are dim. For
                // example, 1700 ms gives slot 3 and alpha 50, while 2100 ms gives slot 4 and alpha
                // 255.
                if (carActivity.statusBlink && SystemClock.uptimeMillis() / 500 % 2 != 0) {
                    targetAlpha = 50;
                } else {
                    targetAlpha = 255;
                }
                // The status line is invalidated only when the alpha actually changes, not on
                // every tick.
                if (((Drawable) carActivity.statusIcon.getValue()).getAlpha() != targetAlpha) {
                    ((Drawable) carActivity.statusIcon.getValue()).setAlpha(targetAlpha);
                    View statusLine = carActivity.statusLine;
                    if (statusLine == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusLine");
                        throw null;
                    }
                    statusLine.invalidate();
                }
                ScreenService layoutService = carActivity.service;
                JSONObject cycleState = null;
                if (layoutService != null) {
                    JSONObject navState = layoutService.navState;
                    if (navState != null) {
                        // The layout is recomputed each tick only in "cycle" mode and only while
                        // no layoutOverride is set.
                        if (Intrinsics.areEqual(navState.optString("layout"), "cycle") && carActivity.layoutOverride == null) {
                            cycleState = navState;
                        }
                        if (cycleState != null) {
                            carActivity.showLayout(carActivity.layoutFor(cycleState));
                        }
                    }
                }
                // This kind posts again unconditionally, after all the work above.
                carActivity.handler.postDelayed(this, 500L);
                return;
        }
    }
}
