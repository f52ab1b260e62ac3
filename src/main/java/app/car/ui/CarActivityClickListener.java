/*
 * A single click listener type that covers five behaviours, picked by kind: invoke a callback with
 * a button, pick a discovered gateway service, run an action after stamping the interaction time,
 * toggle the OBD HUD mode, or delegate to another listener and then open a log dialog. target and
 * extra hold objects specific to each kind and are cast back in onClick, so a kind paired with the
 * wrong payload fails with ClassCastException only when clicked. The two typed constructors fix
 * kinds 0 and 2. The three-argument constructor accepts any kind, and values above 3 run the
 * default branch.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.car.util.Empty;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CarActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public CarActivityClickListener(Function1 callback, ImageButton button) {
        this.kind = 0;
        this.target = (Lambda) callback;
        this.extra = button;
    }

    public CarActivityClickListener(CarActivity activity, Function0 action) {
        this.kind = 2;
        this.extra = activity;
        this.target = (Lambda) action;
    }

    /**
     * The caller must match kind to the payload types: kind 1 expects a CarActivity and a
     * DiscoveredService, kind 3 a CarActivity and a TextView, and the default a CarClickListener2
     * and a CarActivity.
     */
    public CarActivityClickListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                int init = CarActivity.classInit;
                ((Function1) ((Lambda) this.target)).invoke((ImageButton) this.extra);
                break;
            }
            case 1: {
                int init = CarActivity.classInit;
                CarActivity activity = (CarActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                DiscoveredService svc = (DiscoveredService) this.extra;
                ScreenService service = activity.service;
                // With no service, the click does nothing at all, including the scan timer and
                // list reset.
                if (service != null) {
                    PhoneLinkFinder gatewayPrefs = service.getPhoneLink();
                    // Throws NullPointerException if getPhoneLink returned null.
                    Objects.requireNonNull(gatewayPrefs);
                    String host = svc.host;
                    // Stores the chosen host under "chosen", clears gatewayUrl, and offers Unit to
                    // commandQueue as a signal. It then starts the scan timer and empties the
                    // shown list before calling onServiceChosen.
                    gatewayPrefs.p.edit().putString("chosen", host).apply();
                    service.getPhoneLink().gatewayUrl = null;
                    service.commandQueue.offer(Unit.INSTANCE);
                    activity.scanStartedAt = SystemClock.elapsedRealtime();
                    activity.showServices(Empty.LIST);
                    activity.onServiceChosen();
                    break;
                }
                break;
            }
            case 2: {
                int init = CarActivity.classInit;
                CarActivity activity = (CarActivity) this.extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Lambda action = (Lambda) this.target;
                // The interaction time is stamped before the action runs, so the action already
                // sees the updated value.
                activity.lastInteractionAt = SystemClock.elapsedRealtime();
                ((Function0) action).invoke();
                break;
            }
            case 3: {
                int init = CarActivity.classInit;
                CarActivity activity = (CarActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.lastInteractionAt = SystemClock.elapsedRealtime();
                // Flips obdHud and persists it. lastHudText is cleared before renderObd, as in the
                // HUD branches of CarActivityTask.
                activity.obdHud = !activity.obdHud;
                SharedPreferences prefs = activity.getSharedPreferences("link", 0);
                prefs.edit().putBoolean("obdHud", activity.obdHud).apply();
                CarActivity.updateHudLabel((TextView) this.extra, activity);
                activity.lastHudText = "";
                activity.renderObd();
                break;
            }
            default: {
                int init = CarActivity.classInit;
                CarClickListener2 clickListener = (CarClickListener2) this.target;
                CarActivity activity = (CarActivity) this.extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The wrapped listener runs first. The log dialog opens afterwards only if both
                // the service and its audio state exist.
                clickListener.onClick(view);
                ScreenService service2 = activity.service;
                if (service2 != null) {
                    ObdController audioState = service2.getObdController();
                    if (audioState != null) {
                        audioState.showLogDialog(activity);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
