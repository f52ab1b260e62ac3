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

import android.content.Context;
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
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Density converts the 20 dp margin of the default button position into pixels.
                float density = activity.getResources().getDisplayMetrics().density;
                View mirrorPane = activity.mirrorPane;
                // Both null checks on mirrorPane end in the uninitialized-property exception
                // rather than a silent skip, so a run before the pane is assigned crashes.
                if (mirrorPane != null) {
                    int width = mirrorPane.getWidth();
                    View pane = activity.mirrorPane;
                    if (pane != null) {
                        int height = pane.getHeight();
                        // A pane that has not been laid out yet reports zero width or height, and
                        // any position computed from it would be meaningless, so nothing is moved
                        // then.
                        if (!(width == 0 || height == 0)) {
                            // The default corner position subtracts fabSize so the button stays
                            // fully inside the pane. For example, width 1000, fabSize 120 and
                            // density 2 give x = 1000 - 120 - 40 = 840, while a saved fabX of 0.5
                            // gives 500.
                            int inset = activity.fabSize;
                            SharedPreferences prefs = activity.getSharedPreferences("link", Context.MODE_PRIVATE);
                            float fabX = prefs.getFloat("fabX", -1.0f);
                            float fabY = prefs.getFloat("fabY", -1.0f);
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
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                View tilesPanel = activity.tilesPanel;
                if (tilesPanel != null) {
                    // GONE, so the tiles panel also stops taking layout space.
                    tilesPanel.setVisibility(View.GONE);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tilesPanel");
                throw null;
            }
            case 2: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                View volumePanel = activity.volumePanel;
                if (volumePanel != null) {
                    volumePanel.setVisibility(View.GONE);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("volumePanel");
                throw null;
            }
            case 3: {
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
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showFabMenu(false);
                return;
            }
            case 5: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // A null popupWindow means no popup is open, so there is nothing to dismiss.
                PopupWindow popup = activity.popupWindow;
                if (popup != null) {
                    popup.dismiss();
                    return;
                }
                return;
            }
            case 6: {
                CarActivity activity = this.activity;
                View pairPrompt = activity.findViewById(R.id.pair_prompt);
                // The auto-arm happens only while the pair prompt is showing
                // and the service reports linked. autoArm is set before the simulated click, so it
                // is already true when the arm button's listener runs synchronously inside
                // performClick.
                if (pairPrompt.getVisibility() == View.VISIBLE) {
                    ScreenService service = activity.service;
                    if (service != null && service.linked) {
                        activity.autoArm = true;
                        activity.findViewById(R.id.pair_arm_button).performClick();
                        break;
                    }
                }
                break;
            }
            case 7: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.refreshLayout();
                return;
            }
            case 8: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.updatePanels(false);
                return;
            }
            case 9: {
                final CarActivity activity = this.activity;
                final LinearLayout container = activity.serviceList;
                // With no serviceList, the whole branch is skipped, including hiding the progress
                // view and resetting scanStartedAt.
                if (container != null) {
                    View progress = activity.scanProgress;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    ScreenService service = activity.service;
                    // The list is dimmed to 0.18 alpha over 600 ms unless the service is direct.
                    // endAction is set to null so no completion callback runs.
                    if (service == null || !service.direct) {
                        ViewAnimator animator = Extensions.animate(container);
                        animator.setAlpha(0.18f);
                        animator.setDuration(600L);
                        animator.endAction = null;
                        animator.start();
                    }
                    // Zero marks no scan in progress. CarActivityClickListener sets this field to
                    // elapsedRealtime when a service is picked.
                    activity.scanStartedAt = 0;
                    // Found services are redrawn only if the service list is currently being
                    // shown.
                    if (activity.showingServices) {
                        activity.showServices((List) activity.foundServices);
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.updateDisplay();
                return;
            }
            case 11: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // This run does nothing unless displayPending is still set when it executes.
                if (activity.displayPending) {
                    activity.updateDisplay();
                    return;
                }
                return;
            }
            case 12: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                View mileageView = activity.mileageView;
                if (mileageView != null) {
                    // Mileage is refreshed only while its view is VISIBLE. A null mileageView
                    // throws instead.
                    if (mileageView.getVisibility() == View.VISIBLE) {
                        activity.updateMileage();
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mileageView");
                throw null;
            }
            case 13: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Clears lastHudText, as the default branch and the OBD toggle also do before
                // redrawing. The OBD view is updated only when the service exists, has a navState
                // and obdVisible is set. optJSONObject yields null if the "obd" key is absent.
                activity.lastHudText = "";
                ScreenService service = activity.service;
                if (service != null) {
                    JSONObject state = service.navState;
                    if (!(state == null || !activity.obdVisible)) {
                        activity.showObd(state.optJSONObject("obd"));
                        return;
                    }
                    return;
                }
                return;
            }
            case 14: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.updateClock();
                return;
            }
            default: {
                CarActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Reached for every caseId outside 0 to 14.
                activity.lastHudText = "";
                activity.renderObd();
                return;
            }
        }
    }
}
