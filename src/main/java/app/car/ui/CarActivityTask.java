/*
 * Runs one of sixteen small UI jobs against a CarActivity, chosen by the caseId fixed at
 * construction, so one Runnable type can be posted for many deferred actions. Cases 0 to 14 each
 * have their own branch, and any other value takes the default branch, which clears lastHudText
 * and redraws the HUD. Each branch reads fields of the activity and either calls one of its
 * methods or changes a view. Branches that need a view field that is still null throw the Kotlin
 * uninitialized-property exception. The popup, service and service-list branches treat null as
 * nothing to do.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.car.util.Extensions;
import app.car.util.Lists;

import com.obtevan.kalaamscar.R;
import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class CarActivityTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 14 have their own case, and every other value falls
     * to the default.
     */
    public final int caseId;
    public final CarActivity activity;

    public CarActivityTask(CarActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (caseId) {
            case 0: {
                int init = CarActivity.classInit;
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Density converts the 20 dp margin of the default button position into pixels.
                float density = activity.getResources().getDisplayMetrics().density;
                View mirrorPane = activity.mirrorPane;
                // Both null checks on mirrorPane end in the uninitialized-property exception
                // rather than a silent skip, so a run before the pane is assigned crashes.
                if (mirrorPane != null) {
                    int width = mirrorPane.getWidth();
                    View mirrorPane2 = activity.mirrorPane;
                    if (mirrorPane2 != null) {
                        int height = mirrorPane2.getHeight();
                        // A pane that has not been laid out yet reports zero width or height, and
                        // any position computed from it would be meaningless, so nothing is moved
                        // then.
                        if (!(width == 0 || height == 0)) {
                            // The default corner position subtracts fabSize so the button stays
                            // fully inside the pane. For example, width 1000, fabSize 120 and
                            // density 2 give x = 1000 - 120 - 40 = 840, while a saved fabX of 0.5
                            // gives 500.
                            int inset = activity.fabSize;
                            SharedPreferences prefs = activity.getSharedPreferences("link", 0);
                            float fabX = prefs.getFloat("fabX", -1.0f);
                            SharedPreferences prefs2 = activity.getSharedPreferences("link", 0);
                            float fabY = prefs2.getFloat("fabY", -1.0f);
                            // Saved positions are fractions of the pane; negative means none saved yet
                            activity.moveFab(fabX < 0.0f ? (width - inset) - (int) (20 * density) : (int) (fabX * width),
                                    fabY < 0.0f ? (height - inset) - (int) (20 * density) : (int) (fabY * height));
                            return;
                        }
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mirrorPane");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mirrorPane");
                throw null;
            }
            case 1: {
                int init = CarActivity.classInit;
                CarActivity activity2 = this.activity;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                View view = activity2.tilesPanel;
                if (view != null) {
                    // 8 is View.GONE, so the tiles panel also stops taking layout space.
                    view.setVisibility(8);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tilesPanel");
                throw null;
            }
            case 2: {
                int init = CarActivity.classInit;
                CarActivity activity3 = this.activity;
                Intrinsics.checkNotNullParameter(activity3, "this$0");
                View view2 = activity3.volumePanel;
                if (view2 != null) {
                    view2.setVisibility(8);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("volumePanel");
                throw null;
            }
            case 3: {
                int init = CarActivity.classInit;
                // The left and right buttons come from getValue() on their holders, and the center
                // one comes from a getter. All three fade to 20% opacity over 600 ms and stay
                // dimmed, because no end action restores them.
                ImageButton[] buttons = new ImageButton[]{(ImageButton) this.activity.leftButton.getValue(), this.activity.getCenterButton(), (ImageButton) this.activity.rightButton.getValue()};
                for (ImageButton button : (List<ImageButton>) Lists.listOf(buttons)) {
                    button.animate().alpha(0.2f).setDuration(600).start();
                }
                return;
            }
            case 4: {
                int init = CarActivity.classInit;
                CarActivity activity4 = this.activity;
                Intrinsics.checkNotNullParameter(activity4, "this$0");
                activity4.showFabMenu(false);
                return;
            }
            case 5: {
                int init = CarActivity.classInit;
                CarActivity activity5 = this.activity;
                Intrinsics.checkNotNullParameter(activity5, "this$0");
                // A null popupWindow means no popup is open, so there is nothing to dismiss.
                PopupWindow popup = activity5.popupWindow;
                if (popup != null) {
                    popup.dismiss();
                    return;
                }
                return;
            }
            case 6: {
                CarActivity activity6 = this.activity;
                int init = CarActivity.classInit;
                View findViewById = activity6.findViewById(R.id.pair_prompt);
                // 0 is View.VISIBLE. The auto-arm happens only while the pair prompt is showing
                // and the service reports linked. autoArm is set before the simulated click, so it
                // is already true when the arm button's listener runs synchronously inside
                // performClick.
                if (findViewById.getVisibility() == 0) {
                    ScreenService service = activity6.service;
                    if (service != null && service.linked) {
                        activity6.autoArm = true;
                        activity6.findViewById(R.id.pair_arm_button).performClick();
                        break;
                    }
                }
                break;
            }
            case 7: {
                int init = CarActivity.classInit;
                CarActivity activity7 = this.activity;
                Intrinsics.checkNotNullParameter(activity7, "this$0");
                activity7.refreshLayout();
                return;
            }
            case 8: {
                int init = CarActivity.classInit;
                CarActivity activity8 = this.activity;
                Intrinsics.checkNotNullParameter(activity8, "this$0");
                activity8.updatePanels(false);
                return;
            }
            case 9: {
                final CarActivity activity9 = this.activity;
                int init = CarActivity.classInit;
                final LinearLayout container = activity9.serviceList;
                // With no serviceList, the whole branch is skipped, including hiding the progress
                // view and resetting scanStartedAt.
                if (container != null) {
                    View view3 = activity9.scanProgress;
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    ScreenService service2 = activity9.service;
                    // The list is dimmed to 0.18 alpha over 600 ms unless the service is direct.
                    // endAction is set to null so no completion callback runs.
                    if (service2 == null || !service2.direct) {
                        ViewAnimator animator = Extensions.animate(container);
                        animator.setAlpha(0.18f);
                        animator.setDuration(600L);
                        animator.endAction = null;
                        animator.start();
                    }
                    // Zero marks no scan in progress. CarActivityClickListener sets this field to
                    // elapsedRealtime when a service is picked.
                    activity9.scanStartedAt = 0;
                    // Found services are redrawn only if the service list is currently being
                    // shown.
                    if (activity9.showingServices) {
                        activity9.showServices((List) activity9.foundServices);
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                int init = CarActivity.classInit;
                CarActivity activity10 = this.activity;
                Intrinsics.checkNotNullParameter(activity10, "this$0");
                activity10.updateDisplay();
                return;
            }
            case 11: {
                int init = CarActivity.classInit;
                CarActivity activity11 = this.activity;
                Intrinsics.checkNotNullParameter(activity11, "this$0");
                // This run does nothing unless displayPending is still set when it executes.
                if (activity11.displayPending) {
                    activity11.updateDisplay();
                    return;
                }
                return;
            }
            case 12: {
                int init = CarActivity.classInit;
                CarActivity activity12 = this.activity;
                Intrinsics.checkNotNullParameter(activity12, "this$0");
                View view4 = activity12.mileageView;
                if (view4 != null) {
                    // Mileage is refreshed only while its view is VISIBLE. A null mileageView
                    // throws instead.
                    if (view4.getVisibility() == 0) {
                        activity12.updateMileage();
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mileageView");
                throw null;
            }
            case 13: {
                int init = CarActivity.classInit;
                CarActivity activity13 = this.activity;
                Intrinsics.checkNotNullParameter(activity13, "this$0");
                // Clears lastHudText, as the default branch and the OBD toggle also do before
                // redrawing. The OBD view is updated only when the service exists, has a navState
                // and obdVisible is set. optJSONObject yields null if the "obd" key is absent.
                activity13.lastHudText = "";
                ScreenService service3 = activity13.service;
                if (service3 != null) {
                    JSONObject state = service3.navState;
                    if (!(state == null || !activity13.obdVisible)) {
                        activity13.showObd(state.optJSONObject("obd"));
                        return;
                    }
                    return;
                }
                return;
            }
            case 14: {
                int init = CarActivity.classInit;
                CarActivity activity14 = this.activity;
                Intrinsics.checkNotNullParameter(activity14, "this$0");
                activity14.updateClock();
                return;
            }
            default: {
                int init = CarActivity.classInit;
                CarActivity activity15 = this.activity;
                Intrinsics.checkNotNullParameter(activity15, "this$0");
                // Reached for every caseId outside 0 to 14.
                activity15.lastHudText = "";
                activity15.renderObd();
                return;
            }
        }
    }
}
