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

import android.content.Context;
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

public final class CarActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public CarActivityClickListener(Function1 callback, ImageButton button) {
        this.kind = 0;
        this.target = callback;
        this.extra = button;
    }

    public CarActivityClickListener(CarActivity activity, Function0 action) {
        this.kind = 2;
        this.extra = activity;
        this.target = action;
    }

    /**
     * The caller must match kind to the payload types: kind 1 expects a CarActivity and a
     * DiscoveredService, kind 3 a CarActivity and a TextView, and the default a ControlClickListener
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
                ((Function1) this.target).invoke((ImageButton) this.extra);
                break;
            }
            case 1: {
                CarActivity activity = (CarActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                DiscoveredService chosen = (DiscoveredService) this.extra;
                ScreenService service = activity.service;
                // With no service, the click does nothing at all, including the scan timer and
                // list reset.
                if (service != null) {
                    PhoneLinkFinder phoneLink = service.getPhoneLink();
                    // Throws NullPointerException if getPhoneLink returned null.
                    Objects.requireNonNull(phoneLink);
                    String host = chosen.host;
                    // Stores the chosen host under "chosen", clears gatewayUrl, and offers Unit to
                    // commandQueue as a signal. It then starts the scan timer and empties the
                    // shown list before calling onServiceChosen.
                    phoneLink.prefs.edit().putString("chosen", host).apply();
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
                CarActivity activity = (CarActivity) this.extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Function0 action = (Function0) this.target;
                // The interaction time is stamped before the action runs, so the action already
                // sees the updated value.
                activity.lastInteractionAt = SystemClock.elapsedRealtime();
                action.invoke();
                break;
            }
            case 3: {
                CarActivity activity = (CarActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.lastInteractionAt = SystemClock.elapsedRealtime();
                // Flips obdHud and persists it. lastHudText is cleared before renderObd, as in the
                // HUD branches of CarActivityTask.
                activity.obdHud = !activity.obdHud;
                SharedPreferences prefs = activity.getSharedPreferences("link", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("obdHud", activity.obdHud).apply();
                CarActivity.updateHudLabel((TextView) this.extra, activity);
                activity.lastHudText = "";
                activity.renderObd();
                break;
            }
            default: {
                ControlClickListener clickListener = (ControlClickListener) this.target;
                CarActivity activity = (CarActivity) this.extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The wrapped listener runs first. The log dialog opens afterwards only if both
                // the service and its audio state exist.
                clickListener.onClick(view);
                ScreenService service = activity.service;
                if (service != null) {
                    ObdController obd = service.getObdController();
                    if (obd != null) {
                        obd.showLogDialog(activity);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
