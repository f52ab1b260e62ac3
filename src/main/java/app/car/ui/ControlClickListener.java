/*
 * One click handler serves many controls of a CarActivity: the action number given at construction
 * picks a branch in onClick. Most branches read the activity's ScreenService and do nothing when
 * it is null. The branches toggle playback, start background work whose result returns on the main
 * thread, close the panel, adjust values, open dialogs and menus, snooze a notice and open the OBD
 * device picker. The largest branch builds and shows the layout popup: media buttons, then layout,
 * settings and reconnect buttons. These are arranged into columns that fit the screen height under
 * an anchor view.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.async.FutureCallbackAdapter;
import app.car.WorkerPool;
import app.worker.DispatchTask;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * Fixed for the life of the listener and read on every click; any value outside 0 to 12
     * reaches the default branch, which switches to the "dash" layout.
     */
    public final int action;
    public final CarActivity activity;

    public ControlClickListener(CarActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        CarActivity carActivity = this.activity;
        switch (action) {
            case 0: {
                ScreenService service = carActivity.service;
                if (service != null) {
                    JSONObject navState;
                    JSONObject musicState;
                    if (service != null && (navState = service.navState) != null) {
                        musicState = navState.optJSONObject("music");
                    } else {
                        musicState = null;
                    }
                    // With no "item" under the "music" object of navState there is nothing to
                    // pause or resume, so a toast is shown instead; refreshControls runs in both
                    // cases.
                    if ((musicState != null ? musicState.optJSONObject("item") : null) == null) {
                        Toast.makeText(carActivity, 2131230808, Toast.LENGTH_SHORT).show();
                    } else {
                        // isPlaying picks the command, so the same button alternates between pause
                        // and resume.
                        service.handleCommand(service.isPlaying() ? "pause" : "resume", BeepTone.NO_EXTRA_FIELDS);
                    }
                    carActivity.refreshControls();
                }
                return;
            }
            case 1: {
                ScreenService service = carActivity.service;
                if (service != null) {
                    // The toast appears at once, before the ScreenTask has run on the WorkerPool
                    // executor.
                    Toast.makeText(carActivity, 2131230876, Toast.LENGTH_SHORT).show();
                    ExecutorService executorService = WorkerPool.executor;
                    ScreenTask screenTask = new ScreenTask(service, 0);
                    ListenableFuture future = SettableFuture.create();
                    DispatchTask dispatchTask = new DispatchTask(future, screenTask, 21);
                    executorService.execute(dispatchTask);
                    // CarPaneAction is wrapped in FutureCallbackAdapter and registered on the same
                    // future that DispatchTask was given, so it sees the ScreenTask outcome.
                    CarPaneAction paneAction = new CarPaneAction(carActivity, 17, (byte) 0);
                    FutureCallbackAdapter callback = new FutureCallbackAdapter(paneAction);
                    // The result is delivered on the main thread.
                    Executor executor;
                    // From API 28 the executor is built from the activity; on older versions it is
                    // built around a Handler on the activity's main looper.
                    if (Build.VERSION.SDK_INT >= 28) {
                        executor = ContextCompat.getMainExecutor(carActivity);
                    } else {
                        Handler handler = new Handler(carActivity.getMainLooper());
                        executor = new j.HandlerExecutor(handler);
                    }
                    Futures.addCallback(future, callback, executor);
                }
                return;
            }
            case 2: {
                ScreenService service = carActivity.service;
                // Without a service, or outside direct mode, the panel closes through
                // setPanelOpen; in direct mode only the flag is cleared and the controls redrawn.
                if (service == null || !service.direct) {
                    carActivity.setPanelOpen(false);
                } else {
                    carActivity.panelOpen = false;
                    carActivity.refreshControls();
                }
                return;
            }
            case 3:
                // The tap time is stored on the activity before onClockTouched runs.
                carActivity.lastUserActionAt = SystemClock.elapsedRealtime();
                carActivity.onClockTouched();
                return;
            case 4:
                carActivity.onMenuClicked();
                return;
            case 5: {
                // Tapping again while the layout popup is open only closes it instead of building
                // a second one.
                PopupWindow popupWindow = carActivity.layoutPopup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    return;
                }
                // Every size below is a dp value times density; at density 2 a 58 dp button is 116
                // px and the 10 dp spacing is 20 px.
                float density = carActivity.getResources().getDisplayMetrics().density;
                LinearLayout popupRow = new LinearLayout(carActivity);
                popupRow.setOrientation(LinearLayout.HORIZONTAL);
                popupRow.setGravity(Gravity.TOP);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(24 * density);
                background.setColor(-1290133722);
                int strokeWidth = (int) (1 * density);
                background.setStroke(strokeWidth, 872415231);
                popupRow.setBackground(background);
                int spacing = (int) (10 * density);
                popupRow.setPadding(spacing, 0, 0, spacing);
                int accentColor = ContextCompat.getColor(carActivity, 2130837504);
                ImageButton playPauseButton = CarActivity.createIconButton(carActivity, density, 2130968613, accentColor, "Play or pause",
                        new CarActionTask(carActivity, 18, (byte) 0));
                // Kept on the activity as well as placed in the media group, which holds previous,
                // play/pause and next in that order.
                carActivity.playPauseButton = playPauseButton;
                List mediaButtons = ArraysKt.asList(new View[]{CarActivity.createIconButton(carActivity, density, 2130968614, -12958386, "Previous",
                        new CarActionTask(carActivity, 14, (byte) 0)), playPauseButton,
                        CarActivity.createIconButton(carActivity, density, 2130968608, -12958386, "Next", new CarActionTask(carActivity, 15, (byte) 0))});
                // currentLayout must be current here because it decides below which layout button
                // gets the accent tint.
                carActivity.syncCurrentLayout();
                // Each entry: layout key -> (icon, label).
                Pair[] layoutOptions = new Pair[10];
                layoutOptions[0] = new Pair("dash", new Pair(2130968592, "Dashboard"));
                layoutOptions[1] = new Pair("cycle", new Pair(2130968591, "Layout slideshow"));
                layoutOptions[2] = new Pair("both", new Pair(2130968603, "Map + audio"));
                layoutOptions[3] = new Pair("map", new Pair(2130968605, "Only map"));
                layoutOptions[4] = new Pair("music", new Pair(2130968604, "Only audio"));
                layoutOptions[5] = new Pair("obd", new Pair(2130968599, "Only OBD"));
                layoutOptions[6] = new Pair("clock", new Pair(2130968588, "Clock"));
                layoutOptions[7] = new Pair("photos", new Pair(2130968612, "Photos"));
                layoutOptions[8] = new Pair("compass", new Pair(2130968590, "Only compass"));
                layoutOptions[9] = new Pair("mirror", new Pair(2130968606, "Mirror Screen"));
                Iterable allOptions = ArraysKt.asList(layoutOptions);
                ArrayList withCompass = new ArrayList<>();
                // The compass entry is kept only when hasCompass accepts the service's navState;
                // all other entries pass this step.
                for (Object obj : allOptions) {
                    if (Intrinsics.areEqual(((Pair) obj).getFirst(), "compass")) {
                        ScreenService service = carActivity.service;
                        if (!CarActivity.hasCompass(service != null ? service.navState : null)) {
                            continue;
                        }
                    }
                    withCompass.add(obj);
                }
                ArrayList arrayList4 = new ArrayList<>();
                for (Object obj2 : withCompass) {
                    String str = (String) ((Pair) obj2).getFirst();
                    ScreenService service = carActivity.service;
                    // In direct mode "dash", "obd", "clock", "photos" and "compass" always stay,
                    // "both", "map" and "music" stay only when internetReachable is set, and "cycle" and
                    // "mirror" are dropped.
                    if (service != null && service.direct
                            && !ArraysKt.asList(new String[]{"dash", "obd", "clock", "photos", "compass"}).contains(str)) {
                        if (service == null || !service.internetReachable
                                || !ArraysKt.asList(new String[]{"both", "map", "music"}).contains(str)) {
                            continue;
                        }
                    }
                    arrayList4.add(obj2);
                }
                ArrayList arrayList5 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList4, 10));
                for (Object obj3 : arrayList4) {
                    Pair option = (Pair) obj3;
                    String key = (String) option.getFirst();
                    Pair iconAndLabel = (Pair) option.getSecond();
                    int icon = ((Number) iconAndLabel.getFirst()).intValue();
                    String label = (String) iconAndLabel.getSecond();
                    int tint;
                    // The active layout gets the accent colour; "cycle" also gets it when navState
                    // reports "cycle" as its layout, even if currentLayout differs; every other
                    // button uses the plain colour.
                    if (!Intrinsics.areEqual(key, carActivity.currentLayout)) {
                        if (Intrinsics.areEqual(key, "cycle")) {
                            ScreenService service = carActivity.service;
                            JSONObject navState;
                            String layoutName;
                            if (service != null && (navState = service.navState) != null) {
                                layoutName = navState.optString("layout");
                            } else {
                                layoutName = null;
                            }
                            if (Intrinsics.areEqual(layoutName, "cycle")) {
                                tint = accentColor;
                            } else {
                                tint = -12958386;
                            }
                        } else {
                            tint = -12958386;
                        }
                    } else {
                        tint = accentColor;
                    }
                    // Each layout button carries its own key in a DismissPopupAction, so its
                    // position in the popup does not matter.
                    arrayList5.add(CarActivity.createIconButton(carActivity, density, icon, tint, label, new DismissPopupAction(carActivity, key, 1)));
                }
                String settingsLabel = carActivity.getString(2131230863);
                ImageButton settingsButton = CarActivity.createIconButton(carActivity, density, 2130968624, -12958386, settingsLabel,
                        new CarActionTask(carActivity, 16, (byte) 0));
                ArrayList arrayList6 = new ArrayList<>(arrayList5.size() + 1);
                arrayList6.addAll(arrayList5);
                // Settings always follows the layout buttons.
                arrayList6.add(settingsButton);
                ScreenService service = carActivity.service;
                ImageButton reconnectButton;
                // A reconnect button is built only in direct mode; otherwise reconnectButton stays
                // null.
                if (service != null && service.direct) {
                    String reconnectLabel = carActivity.getString(2131230738);
                    reconnectButton = CarActivity.createIconButton(carActivity, density, 2130968632, -12958386, reconnectLabel,
                            new CarActionTask(carActivity, 17, (byte) 0));
                } else {
                    reconnectButton = null;
                }
                List extraButtons = CollectionsKt.plus(arrayList6, reconnectButton != null ? CollectionsKt.listOf(reconnectButton) : CollectionsKt.emptyList());
                View anchor = carActivity.findViewById(2131034211);
                int[] anchorPos = new int[2];
                anchor.getLocationOnScreen(anchorPos);
                // Space from the anchor's bottom edge on screen to the bottom of the display, less
                // a 16 dp margin, since the popup drops down into it.
                int availableHeight = carActivity.getResources().getDisplayMetrics().heightPixels - anchorPos[1] - anchor.getHeight()
                        - (int) (16 * density);
                int buttonSize = (int) (58 * density);
                int rowHeight = buttonSize + spacing;
                // Buttons per column, never below 1: with availableHeight 1000 and rowHeight 136
                // (density 2), (1000 - 20) / 136 gives 7.
                int perColumn = (availableHeight - spacing) / rowHeight;
                if (perColumn < 1) {
                    perColumn = 1;
                }
                int dividerSpace = (int) (15 * density);
                int mediaCount = mediaButtons.size();
                columns:
                {
                    // Everything fits in a single column, with a divider after the media buttons.
                    if (extraButtons.size() + mediaCount <= perColumn) {
                        // A count that fits must also leave room for the divider: at density 2,
                        // five buttons need 5 * 136 + 30 + 20 = 730 px, which fits in 1000.
                        if ((extraButtons.size() + mediaCount) * rowHeight + dividerSpace + spacing <= availableHeight) {
                            LinearLayout column = new LinearLayout(carActivity);
                            column.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(-2, -2);
                            columnParams.rightMargin = spacing;
                            popupRow.addView(column, columnParams);
                            for (View button : (List<View>) mediaButtons) {
                                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                                buttonParams.topMargin = spacing;
                                column.addView(button, buttonParams);
                            }
                            View divider = new View(carActivity);
                            divider.setBackgroundColor(1728053247);
                            // The divider is 40 dp wide and at least 1 px tall even when the
                            // stroke width rounds down to 0.
                            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams((int) (40 * density),
                                    strokeWidth < 1 ? 1 : strokeWidth);
                            dividerParams.topMargin = (int) (12 * density);
                            dividerParams.bottomMargin = (int) (2 * density);
                            dividerParams.gravity = Gravity.CENTER_HORIZONTAL;
                            column.addView(divider, dividerParams);
                            for (View button : (List<View>) extraButtons) {
                                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                                buttonParams.topMargin = spacing;
                                column.addView(button, buttonParams);
                            }
                            // Leaving the labelled block skips the multi-column layout.
                            break columns;
                        }
                    }
                    // Otherwise split each group into columns of at most perColumn buttons.
                    for (List group : (List<List>) ArraysKt.asList(new List[]{mediaButtons, extraButtons})) {
                        android.support.v4.media.session.b_2.checkWindowSizeStep(perColumn, perColumn);
                        ArrayList chunks;
                        // Indexed lists are cut by position: 9 buttons with perColumn 7 give
                        // chunks of 7 and 2, and the capacity is 9 / 7 = 1 plus 1 for the partial
                        // chunk.
                        if (group instanceof RandomAccess) {
                            int groupSize = group.size();
                            int fullChunks = groupSize / perColumn;
                            int partialChunk = groupSize % perColumn == 0 ? 0 : 1;
                            chunks = new ArrayList<>(fullChunks + partialChunk);
                            // start >= 0 ends the loop if adding perColumn overflows int.
                            for (int start = 0; start >= 0 && start < groupSize; start += perColumn) {
                                int count = groupSize - start;
                                if (perColumn <= count) {
                                    count = perColumn;
                                }
                                ArrayList chunk = new ArrayList<>(count);
                                for (int k = 0; k < count; k++) {
                                    chunk.add(group.get(k + start));
                                }
                                chunks.add(chunk);
                            }
                        } else {
                            chunks = new ArrayList<>();
                            Iterator groupIterator = group.iterator();
                            Iterator chunkIterator;
                            if (!groupIterator.hasNext()) {
                                chunkIterator = Collections.emptyIterator();
                            } else {
                                chunkIterator = CollectionsKt.windowed(group, perColumn, perColumn, true).iterator();
                            }
                            while (chunkIterator.hasNext()) {
                                chunks.add((List) chunkIterator.next());
                            }
                        }
                        // Each chunk becomes its own vertical column, and the media group is
                        // chunked first, so media and other buttons never share a column in this
                        // layout.
                        Iterator chunkIt = chunks.iterator();
                        while (chunkIt.hasNext()) {
                            Iterable chunkViews = (List) chunkIt.next();
                            LinearLayout column = new LinearLayout(carActivity);
                            column.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(-2, -2);
                            columnParams.rightMargin = spacing;
                            popupRow.addView(column, columnParams);
                            for (View button : (Iterable<View>) chunkViews) {
                                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                                buttonParams.topMargin = spacing;
                                column.addView(button, buttonParams);
                            }
                        }
                    }
                }
                // Measuring with unspecified specs lets the row take its natural size, which then
                // sets the popup's width and height.
                popupRow.measure(0, 0);
                PopupWindow popup = new PopupWindow(popupRow, popupRow.getMeasuredWidth(),
                        popupRow.getMeasuredHeight(), true);
                // A focusable, outside-touchable popup with a transparent background closes when
                // the user touches outside it.
                popup.setBackgroundDrawable(new ColorDrawable(0));
                popup.setOutsideTouchable(true);
                popup.setOnDismissListener(new PopupDismissListener(carActivity, anchor));
                // Stored so the next tap on this button finds the popup and dismisses it.
                carActivity.layoutPopup = popup;
                // The x offset of anchor width minus popup width lines up the popup's right edge
                // with the anchor's; it sits 4 dp below the anchor.
                popup.showAsDropDown(anchor, anchor.getWidth() - popupRow.getMeasuredWidth(), (int) (4 * density));
                // hidePopupRunnable is posted to run six seconds after the popup is shown.
                carActivity.handler.postDelayed(carActivity.hidePopupRunnable, 6000L);
                return;
            }
            case 6:
                // Cases 6 and 9 both call adjustBy, with steps of -10 and +10.
                carActivity.adjustBy(-10);
                return;
            case 7: {
                // lastDialogAt is set before the service check, so it changes even when no dialog
                // appears.
                carActivity.lastDialogAt = SystemClock.elapsedRealtime();
                ScreenService service = carActivity.service;
                if (service != null) {
                    float density = carActivity.getResources().getDisplayMetrics().density;
                    TextView infoText = new TextView(carActivity);
                    infoText.setTextColor(-3355444);
                    infoText.setTextSize(15.0f);
                    ImageView qrImage = new ImageView(carActivity);
                    Switch serverSwitch = new Switch(carActivity);
                    serverSwitch.setText(carActivity.getString(2131230835));
                    serverSwitch.setTextColor(-1);
                    serverSwitch.setTextSize(17.0f);
                    // The switch starts from the web server's running state, and its listener gets
                    // the same text and image views that updateShareUi fills.
                    serverSwitch.setChecked(service.webServer.isRunning());
                    serverSwitch.setOnCheckedChangeListener(new WebShareSwitchListener(service, carActivity, infoText, qrImage, density));
                    int padding = (int) (20 * density);
                    LinearLayout dialogBody = new LinearLayout(carActivity);
                    dialogBody.setOrientation(LinearLayout.VERTICAL);
                    dialogBody.setPadding(padding, padding, padding, padding);
                    dialogBody.addView(serverSwitch);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
                    int gap = (int) (12 * density);
                    textParams.topMargin = gap;
                    dialogBody.addView(infoText, textParams);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-2, -2);
                    imageParams.topMargin = gap;
                    imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                    dialogBody.addView(qrImage, imageParams);
                    // The text and image views are filled once before the dialog is shown.
                    CarActivity.updateShareUi(service, infoText, carActivity, qrImage, density, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(carActivity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert);
                    ScrollView scrollView = new ScrollView(carActivity);
                    scrollView.addView(dialogBody);
                    // The dialog's only button is OK, with no listener.
                    builder.setView(scrollView).setPositiveButton(android.R.string.ok, null).show();
                }
                return;
            }
            case 8:
                carActivity.lastDialogAt = SystemClock.elapsedRealtime();
                // Cases 8 and 10 do the same thing: stamp lastDialogAt, then open the quick menu.
                carActivity.openQuickMenu();
                return;
            case 9:
                carActivity.adjustBy(10);
                return;
            case 10:
                carActivity.lastDialogAt = SystemClock.elapsedRealtime();
                carActivity.openQuickMenu();
                return;
            case 11: {
                Object tag = carActivity.getNoticeView().getTag();
                // Only a String tag can be snoozed; a notice with any other tag is still hidden,
                // but nothing is recorded.
                String noticeKey = tag instanceof String ? (String) tag : null;
                if (noticeKey != null) {
                    // Hide this notice for ten minutes.
                    carActivity.snoozedNotices.put(noticeKey, SystemClock.elapsedRealtime() + 600000L);
                }
                carActivity.getNoticeView().setVisibility(View.GONE);
                return;
            }
            case 12: {
                ScreenService service = carActivity.service;
                if (service != null) {
                    // The picker opens only when both the service and its OBD controller exist;
                    // otherwise the tap does nothing.
                    ObdController obdController = service.getObdController();
                    if (obdController != null) {
                        obdController.showDevicePicker(carActivity);
                    }
                }
                return;
            }
            default:
                carActivity.switchLayout("dash");
                return;
        }
    }
}
