/*
 * The car screen. It binds ScreenService (CarServiceConnection), registers as one of its screens
 * and redraws from the service's phone state whenever the service calls refresh(). It shows one
 * layout at a time (dash, both, map, music, obd, clock, photos, compass, mirror, or the "cycle"
 * slideshow of them) with zoom and fade transitions, the phone link UI (connect panel, found
 * phones, PIN pad, status dots and messages), the tiles, volume and side panels, the alert banner
 * and notices, and the parts the clock, map, music, mirror, OBD and photo classes ask for. Most
 * jobs run through the classes of app.car.ui: the activity creates them with the kinds they take
 * (CarTimerTask loops, CarActivityTask jobs, CarActionTask and CarPaneAction builders, the click
 * listeners) and keeps the state they read in public fields.
 */
package com.obtevan.kalaamscar.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.media.session.b_2;

import app.car.CompassGauge;
import app.map.LatLng;
import app.car.ui.Beeper;
import app.car.ui.ActionTask;
import app.car.ui.BackTransitionAction;
import app.car.ui.CarActionTask;
import app.car.ui.CarActivityClickListener;
import app.car.ui.CarActivityTask;
import app.car.ui.CarClickListener;
import app.car.ui.ControlClickListener;
import app.car.ui.CarLayoutChangeListener;
import app.car.ui.CarPaneAction;
import app.car.ui.CarServiceConnection;
import app.car.ui.CarTimerTask;
import app.car.ui.CarViews;
import app.car.ui.CardZoomAction;
import app.car.ui.ClickHandler;
import app.car.ui.ClockSettingsClickListener;
import app.car.ui.DebugLongClickListener;
import app.car.ui.DelayedTask;
import app.car.ui.DiscoveredService;
import app.car.ui.DismissPopupAction;
import app.car.ui.EditorActionHandler;
import app.car.ui.FabDragListener;
import app.car.ui.KeypadCallback;
import app.car.ui.LayoutChangeListener;
import app.car.ui.LayoutScaleListener;
import app.car.ui.MirrorStream;
import app.car.ui.PhoneLinkFinder;
import app.car.ui.PhotoCarousel;
import app.car.ui.PopupDismissListener;
import app.car.ui.PreDrawListener;
import app.car.ui.RemovePageAction;
import app.car.ui.RotationSensorListener;
import app.car.ui.ScrollListener;
import app.car.ui.StatusIndicator;
import app.car.ui.SurfaceListener;
import app.car.ui.TextSeekBarListener;
import app.car.ui.TileFrame;
import app.car.ui.TileLayout;
import app.car.ui.TileUrlProvider;
import app.car.ui.TileMapAnimator;
import app.map.RoutePath;
import app.car.ui.TouchListener;
import app.car.ui.UiTask;
import app.car.ui.ViewClickListener;
import app.car.ui.VolumeSeekBarListener;
import app.car.internal.TileUpdateTask;

import com.obtevan.kalaamscar.R;
import com.obtevan.myandroidauto.AnalogDial;
import com.obtevan.myandroidauto.ClockView;
import com.obtevan.myandroidauto.SplashView;
import com.obtevan.myandroidauto.nav.TileMapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views and fields are touched on the main thread. The handler is bound to the main looper, and
 * the phone-scan and start-slide threads hand their results back through runOnUiThread before any
 * field is written. Helper classes receive this activity and read or write its public fields
 * directly, so renaming or retyping one of those fields affects them as well.
 */
public class CarActivity extends Activity {

    /**
     * Log tag for warnings when a request to the phone or the service start fails; layout
     * transitions log under their own tag in logEvent.
     */
    private static final String TAG = "CarActivity";
    /** Layout keys in the order the menus and the dashboard use. */
    private static final String[] LAYOUTS = {"dash", "cycle", "both", "map", "music", "obd", "clock", "photos", "compass", "mirror"};
    /** Panes that have a view of their own (both = map pane plus the music bar). */
    private static final String[] PANES = {"map", "music", "obd", "clock", "photos", "compass", "mirror"};
    /** Set once a rotation-vector sensor is found, so hasCompass can offer the compass. */
    private static volatile boolean sensorAvailable;

    // ---------------------------------------------------------------------------------------
    // Service binding, main thread, redraw
    // ---------------------------------------------------------------------------------------
    /** The bound service, or null; every use is null-checked. CarServiceConnection sets it. */
    public ScreenService service;
    /** Second name of service (CarClickListener, TouchListener); kept equal by refresh(). */
    public ScreenService screenService;
    /** The service's session counter when this screen last looked; a change means a new session. */
    public int serviceDisconnects;
    /** The one UI-thread handler for all timers of this screen. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Handler object as handler, so removeCallbacks through either name cancels runnables
     * posted through the other.
     */
    public final Handler mainHandler = handler;
    /** True between onResume and onPause. */
    public boolean visible;

    /**
     * Created in onCreate and kept so onDestroy can pass the same instance to unbindService, which
     * needs the connection that was bound.
     */
    private CarServiceConnection connection;
    /**
     * Holds bindService's return value; onDestroy unbinds only when it is true and then clears it,
     * so no second unbind is attempted.
     */
    private boolean bound;
    /**
     * Set in onCreate before the first dp call; dp multiplies by it, so a call before that point
     * would return 0.
     */
    private float density;
    /**
     * The parent of R.id.content, found first in findViews. byTag searches only inside it, and the
     * splash, the scrim and the transition pictures are added to it.
     */
    private FrameLayout rootView;
    /**
     * These loops are final and reused, so each start removes the pending copy before posting,
     * keeping at most one of each queued. The main loop is posted at once in onResume and removed
     * in onPause.
     */
    private final CarTimerTask mainLoop = new CarTimerTask(this, 5);
    /**
     * First posted 4 s after onResume; onPause removes it.
     */
    private final CarTimerTask obdLoop = new CarTimerTask(this, 0);
    /**
     * Posted by updatePhotos while the photo pane shows and the phone is not linked.
     */
    private final CarTimerTask photosLoop = new CarTimerTask(this, 1);
    /**
     * Posted only when setAlertBlink switches blinking on, so repeated breaches do not queue extra
     * copies.
     */
    private final CarTimerTask alertLoop = new CarTimerTask(this, 2);
    /**
     * Posted by updatePolling when polling turns on; onPause removes it and clears polling.
     */
    private final CarTimerTask pollLoop = new CarTimerTask(this, 3);
    /**
     * Posted by updatePanels(true) when a PIN check starts, after any earlier copy is removed.
     */
    private final CarTimerTask blinkLoop = new CarTimerTask(this, 4);

    // ---------------------------------------------------------------------------------------
    // Screen frame
    // ---------------------------------------------------------------------------------------
    /** The main column; overlays go into its parent. */
    public LinearLayout content;
    /**
     * Visible only on the both and music layouts; applyModes changes its layout weight.
     */
    public View musicBar;
    /**
     * Shown while guidance is active; once it is laid out, its top edge bounds the map's visible
     * area in renderMap.
     */
    public View navBar;
    /**
     * Holds the map at index 0 with the OBD readings box over it; movePane moves it between the
     * dashboard and mainArea.
     */
    public View mapPane;
    public View musicPane;
    /**
     * Created in buildMap; renderMap feeds it tiles, route, night mode and visible area on every
     * refresh.
     */
    public TileMapView map;
    /**
     * Used as a TextView (updateMileage casts it). updateDisplay hides it when the top row is too
     * tight, and only updateMileage shows it again.
     */
    public View mileageView;
    /**
     * A TextView with the phone status; updatePanelInfo copies its text, so refreshStatus has to
     * run before it.
     */
    public View statusLine;
    /**
     * Visible only on the dashboard and only while cardsEnabled is true (showPanes and
     * updateCards).
     */
    public TileFrame tileFrame;
    /** Dim view behind the side panel; hidden while a page transition runs. */
    public View overlayView;
    /** True while a layout transition runs. */
    public boolean busy;
    /**
     * Read from prefs link/cards in onCreate, default true; updateCards turns it into the
     * dashboard background and the frame's visibility.
     */
    public boolean cardsEnabled = true;
    /**
     * Hides the dock and the notice line; renderNotice also keeps the notice hidden while it is
     * set.
     */
    public boolean compactMode;
    /**
     * Gives the music bar weight 2 instead of 1; ignored while compactMode is set.
     */
    public boolean expandedMode;
    /**
     * Any caller may set it; the next 500 ms tick then runs a full refresh, and refresh clears it
     * at its end.
     */
    public boolean needsRefresh;
    /** A top-row update is pending (CarActivityTask 11). */
    public boolean displayPending;
    public long lastDialogAt;
    /**
     * One of the three times whose latest value refreshLayout measures idleness from.
     */
    public long lastUserActionAt;

    /**
     * Full-screen panes are inserted here at index 0; controlsRow is added last in buildDock and
     * kept last, so it draws on top of them.
     */
    private FrameLayout mainArea;
    private LinearLayout topRow;
    /**
     * Rewritten on every 500 ms tick with the 24-hour time.
     */
    private TextView clockText;
    private TextView noticeLine;
    /**
     * Shown with the scrim by setPanelVisible; closeOverlays hides it.
     */
    private View panelView;
    private LinearLayout panelList;
    /**
     * Status, OBD state, web sharing, current layout and the last transition, rebuilt by
     * updatePanelInfo.
     */
    private TextView panelInfo;
    /**
     * Hosts the snapshot frame during crossFade; its alpha animates from 1 to 0 to reveal the new
     * layout.
     */
    private FrameLayout pageView;
    /**
     * Built by CarPaneAction 15. showPanes fills it with the card panes from dashKeys, and
     * arrangeDashboard compares its children with that list.
     */
    private TileLayout dashboard;
    /**
     * Shown on every layout except the dashboard (showPanes and updateLayoutButtons).
     */
    private View dashButton;
    /**
     * Shown only while the phone's layout is cycle and no local override is set; refreshControls
     * gives it the play icon while paused.
     */
    private ImageButton layoutPauseButton;
    /**
     * Shares the column with mainArea by weight; updateStatusFrame shows exactly one of the two.
     */
    private FrameLayout statusFrame;
    /**
     * Created by statusBar; updateStatusFrame null-checks it before setting its text.
     */
    private TextView statusBig;
    /**
     * Built on the first call of obdStrip, together with obdStripText.
     */
    private LinearLayout obdStripView;
    private TextView obdStripText;
    /**
     * The floating prev/play/next row; every layout switch and setControlsShown(false) hide it.
     */
    private LinearLayout controlsRow;
    private LinearLayout dockRow;
    /**
     * Capped at 20 entries by logEvent; writer and reader both lock on the deque itself.
     */
    private final ArrayDeque<String> timingLog = new ArrayDeque<String>();

    // ---------------------------------------------------------------------------------------
    // Runnables kept in fields, posted and cancelled by the callers
    // ---------------------------------------------------------------------------------------
    /** Hides the tiles panel; posted 20 s after it opens and on each scroll. */
    public final CarActivityTask hideTilesTask = new CarActivityTask(this, 1);
    /**
     * The same object as hideTilesTask, so removing either name cancels the one pending post.
     */
    public final Runnable hideTilesRunnable = hideTilesTask;
    /** Dismisses the layouts popup; posted 6 s after it opens. */
    public final Runnable popupTimeout = new CarActivityTask(this, 5);
    /**
     * The same object as popupTimeout; LayoutPopupDismiss removes it when the popup closes.
     */
    public final Runnable hidePopupRunnable = popupTimeout;
    /** Hides the floating media controls 6 s after a press on them (CarActionTask 6 to 8). */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // setControlsShown(false) also removes pending hideControls and hideRunnable posts,
            // this one included.
            setControlsShown(false);
        }
    };
    /** Closes the layouts popup and the controls 6 s after a transport press in the popup. */
    public final Runnable hideRunnableAlt = new Runnable() {
        @Override
        public void run() {
            // Hides the controls, then dismisses the layouts popup and forgets all its names.
            setControlsShown(false);
            dismissLayoutPopup();
        }
    };
    /** Hides the floating media controls 8 s after they were shown (KeypadCallback kind 2). */
    public DelayedTask hideControls;
    /**
     * Posted 4 s after showVolume unless the slider is being dragged.
     */
    private final Runnable hideVolumeTask = new CarActivityTask(this, 2);
    /**
     * Posted 3 s after the dashboard shows and 3 s after a card button's action.
     */
    private final Runnable fadeCardButtonsTask = new CarActivityTask(this, 3);
    /**
     * Posted 5 s after showFabMenu(true) and cancelled on every showFabMenu call.
     */
    private final Runnable hideFabMenuTask = new CarActivityTask(this, 4);
    /**
     * Posted 1.5 s after the link comes up; closeStartScreen cancels it.
     */
    private final Runnable autoArmTask = new CarActivityTask(this, 6);
    /**
     * Posted 5 s after resume and 4.6 s after clock touches; its run leads to refreshLayout.
     */
    private final Runnable clockFadeTask = new CarActivityTask(this, 7);
    /**
     * Posted 8 s after checkPin hands a PIN to the service, replacing any earlier post.
     */
    private final Runnable pinCheckTask = new CarActivityTask(this, 8);
    /**
     * Posted 20 s after a phone is picked in onServiceChosen.
     */
    private final Runnable serviceListTask = new CarActivityTask(this, 9);
    /** Without a phone (direct mode) the start screen closes by itself after a few seconds. */
    private final Runnable directCloseTask = new Runnable() {
        @Override
        public void run() {
            // Reads the field once so the null check and the direct test use the same service.
            ScreenService s = service;
            // Closes only if, 4 s later, the start screen still shows and the service is still in
            // direct mode; a link or a manual close in between leaves nothing to do.
            if (startScreen.getVisibility() == View.VISIBLE && s != null && s.direct) {
                // With autoArm set, closeStartScreen leaves layoutOverride as it is, so the
                // phone's layout stays in charge; closeStartScreen then resets autoArm.
                autoArm = true;
                // Goes through the button's own click listener, which calls closeStartScreen.
                findViewById(R.id.pair_arm_button).performClick();
            }
        }
    };
    /** Checks a PIN of 4 to 7 digits once no key was pressed for 1.5 s. */
    private final Runnable pinAutoTask = new Runnable() {
        @Override
        public void run() {
            // pinKey posts this 1.5 s after a key leaves 4 to 7 digits and reposts it on every
            // key, so the check runs only once typing pauses.
            if (pinField.getText().length() >= 4) {
                // checkPin tests the length again, along with the service and the blinking flag.
                checkPin();
            }
        }
    };

    // ---------------------------------------------------------------------------------------
    // Layouts: popup, switching, cycle, cards
    // ---------------------------------------------------------------------------------------
    /** The layouts popup under its five caller names; all point at the same window. */
    public PopupWindow menuPopup;
    public PopupWindow popup;
    public PopupWindow popupWindow;
    public PopupWindow layoutPopup;
    /**
     * Content view of the shown popup, set with the other names in the layouts button's listener
     * and cleared by clearLayoutPopup.
     */
    public View popupView;
    /**
     * refreshControls updates its icon only when it is set, and clearLayoutPopup clears it with
     * the popup names.
     */
    public ImageButton playPauseButton;
    /** The layout on screen now. */
    public String currentLayout = "dash";
    /**
     * Layout chosen on this screen over the phone's one: null follows the phone (and its cycle),
     * "" holds the layout on screen, any other key shows that layout.
     */
    public String layoutOverride;
    /** The layout slideshow is paused (ToggleClickListener 0). */
    public boolean layoutPaused;
    /** Play buttons of the photos card (left) and the OBD card (right); the clock's is centre. */
    public Lazy<ImageButton> leftButton;
    /**
     * Delegates to obdPauseButton, so both lazies give the same button.
     */
    public Lazy<ImageButton> rightButton;
    /**
     * Set by wrapPane for the clock pane; updateClockLabels changes its icon with the clock's
     * playing flag.
     */
    private ImageButton centerButton;
    /**
     * Set by wrapPane for any pane other than the clock pane.
     */
    private ImageButton photosPlayButton;
    /**
     * False until onCreate's first showPanes; applyLayout animates only once it is true.
     */
    private boolean layoutShown;
    /**
     * The last layout value read from the phone's state; applyStateLayout compares against it to
     * notice a change.
     */
    private String lastStateLayout;
    /**
     * Minus one means the slideshow has not started; layoutFor then starts at the position of the
     * layout on screen.
     */
    private int cycleIndex = -1;
    /**
     * Zero makes layoutFor restart the period from now instead of moving on.
     */
    private long cycleSwitchedAt;

    // ---------------------------------------------------------------------------------------
    // Clock
    // ---------------------------------------------------------------------------------------
    public long clockChangedAt;
    /**
     * Part of the latest-of-three time that refreshLayout measures idleness from.
     */
    public long idleSince;
    /** The clock view; its playing flag drives the clock card's play button (CarPaneAction 6). */
    public ClockView clockView;
    /**
     * The same view as clockView, set in buildClock.
     */
    private ClockView clock;
    /**
     * The start screen's clock; onSettingsChanged copies white, design and smooth to it.
     */
    private ClockView startClockView;
    /**
     * Five labelled buttons; each one's index is the kind its ClockSettingsClickListener gets, and
     * index 3 is also the lock button's kind.
     */
    private TextView[] clockButtons;
    private FrameLayout clockPaneView;

    // ---------------------------------------------------------------------------------------
    // OBD
    // ---------------------------------------------------------------------------------------
    /** The OBD grid is on screen (obd layout or the dashboard's OBD card). */
    public boolean obdVisible;
    /** The screen is in front, so the OBD grid may slide (CarTimerTask 0). */
    public boolean obdActive;
    /**
     * Decides the label of the quick menu's pause entry.
     */
    public boolean obdPaused;
    /**
     * Read from prefs link/obdHud; showObd flips the grid horizontally and uses a black background
     * while it is set.
     */
    public boolean obdHud;
    /**
     * showObd shows page abs(obdSlideCount) modulo the page count; for example 7 with 3 pages
     * shows page 1.
     */
    public int obdSlideCount;
    /** A breach was already beeped for (the beep sounds again after the values are back in range). */
    private boolean obdBreachBeeped;
    /** Cache key of the drawn OBD tiles; blanking it forces a redraw. */
    public String lastHudText = "";
    public long lastInteractionAt;
    /**
     * Built by CarPaneAction 23 on first read; the quick menu's pause entry clicks it.
     */
    public Lazy obdPauseButton;
    /**
     * Forced at once in buildLazies and drawn at the start of the status line.
     */
    public Lazy statusIcon;
    /**
     * Labels from showAdapters; while the list is non-empty, the waiting OBD view names them in
     * place of the status text.
     */
    private List<String> obdAdapters = new ArrayList<String>();
    /**
     * Built in buildMap and hidden until applyMapObd adds readings; applyMapObd returns early
     * while it is null.
     */
    private LinearLayout mapObdBox;

    // ---------------------------------------------------------------------------------------
    // Map, compass, voice
    // ---------------------------------------------------------------------------------------
    public float heading;
    /** Use the rotation sensor for the compass; GPS bearings override it for 5 s. */
    public boolean sensorHeading = true;
    public long lastHeadingUpdate;
    /**
     * Set by renderCompass whenever a moving GPS bearing is applied.
     */
    public long lastHeadingOverride;
    /**
     * For 10 s after this time, renderMap shows "Rerouting…" in the navigation bar.
     */
    public long rerouteTime;
    /**
     * Read by updateVoiceButton for the voice button's label.
     */
    public boolean voiceOn = true;
    public long voiceToggleTime;
    /**
     * The first read puts the compass gauge into its holder; showPanes reads it through paneFor.
     */
    public Lazy<View> compassHolder;
    /**
     * Null until compass() builds it, so renderCompass and updateSensor do nothing before the
     * compass is first needed.
     */
    private CompassGauge compassGauge;
    private SensorManager sensorManager;
    /**
     * Created only when a rotation-vector sensor exists; updateSensor returns early otherwise.
     */
    private RotationSensorListener rotationListener;
    /**
     * Mirrors the result of registerListener, so onPause and updateSensor unregister only a
     * registered listener.
     */
    private boolean sensorRegistered;
    /**
     * Shown while the map pane is visible and no position has arrived.
     */
    private TextView gpsPill;
    /**
     * The last tile source key (gateway address plus a night mark); the tile URL provider is
     * replaced only when the key changes.
     */
    private String tileBase;
    /** The map's glide toward each new position and its follow of the route (AdvanceTask 4 frames). */
    public TileMapAnimator mapMotion;

    // ---------------------------------------------------------------------------------------
    // Media
    // ---------------------------------------------------------------------------------------
    public View leftPrev;
    /**
     * An ImageButton; refreshControls sets its play or pause icon.
     */
    public View leftPlayPause;
    public View leftNext;
    /** The tiles and YouTube panel; hides itself 20 s after it opens. */
    public View tilesPanel;
    public LinearLayout tilesRow;
    /**
     * Shown by showVolume and hidden 4 s after the last change by hideVolumeTask.
     */
    public View volumePanel;
    public TextView volumeText;
    /**
     * For 3 s after a local change, renderMusic keeps the phone's reported volume off the slider.
     */
    public long volumeChangedAt;
    /**
     * While set, renderMusic leaves the slider alone and scheduleVolumeHide posts no hide.
     */
    public boolean volumeDragging;
    /**
     * While set, neither the tick nor renderMusic moves the seek bar under the finger.
     */
    public boolean seekDragging;
    /**
     * Runs 0 to 100, the range adjustBy clamps to.
     */
    private SeekBar volumeSeek;
    /**
     * Finds the music bar's children by the ids buildMusic generated for them.
     */
    private CarViews carViews;
    /**
     * Time of the last state read; the tick adds the time since then to musicPositionMs.
     */
    private long musicStateAt;
    private long musicPositionMs;
    private long musicDurationMs;
    private boolean musicPlaying;

    // ---------------------------------------------------------------------------------------
    // Photos and slides
    // ---------------------------------------------------------------------------------------
    public PhotoCarousel photos;
    /**
     * The photos pane; updatePhotos starts photos only while it is actually on screen.
     */
    public FrameLayout photoFrame;
    /**
     * Set by updatePhotos to whether the pane is off screen or the activity is paused.
     */
    public boolean photosStopped = true;
    /** A web photo load runs (CarTimerTask 1); cleared by the load task. */
    public boolean photosLoading;
    /** An OBD adapter scan runs (CarTimerTask 3, DispatchTask 13 and 14). */
    public boolean adaptersLoading;
    private ImageView startSlide;
    /**
     * Counts up on every slide tick; the slot is this value modulo 12.
     */
    private int startSlideIndex;

    // ---------------------------------------------------------------------------------------
    // Mirror
    // ---------------------------------------------------------------------------------------
    public View mirrorPane;
    /**
     * Must be VISIBLE for restartMirror to stream; setMirrorVisible hides it with INVISIBLE.
     */
    public View mirrorScroll;
    /**
     * Hidden on every layout switch; while it is visible, restartMirror shows the mirror dot as
     * not ready.
     */
    public TextView mirrorStatus;
    /**
     * Created by restartMirror on first need and reused after that; onPause releases its surface
     * and onDestroy stops it.
     */
    public MirrorStream mirrorStream;
    /**
     * restartMirror streams only while this is non-null.
     */
    public Surface surface;
    /**
     * addTouchPoint swaps the axes while it is set; fitMirror clears it.
     */
    public boolean mirrorRotated;
    /**
     * Null means addTouchPoint drops the point.
     */
    public JSONArray touchPoints;
    /**
     * addTouchPoint stores each point's time relative to this.
     */
    public long touchStartTime;
    /**
     * 56 dp in pixels, set in onCreate; moveFab keeps the button this far from the pane's right
     * and bottom edges.
     */
    public int fabSize;
    public long lastErrorTime;
    private TextureView mirrorTexture;
    private View mirrorFab;
    private View mirrorBar;
    /**
     * Built by CarActionTask 11; restartMirror sets or hides it.
     */
    public StatusIndicator mirrorDot;

    // ---------------------------------------------------------------------------------------
    // Phone link, PIN, OBD pairing scan, link status
    // ---------------------------------------------------------------------------------------
    public View connectPanel;
    /**
     * A request to open the connect panel: refreshStatus turns it into panelOpen and starts a
     * scan, and refreshControls clears it while the panel is closed.
     */
    public boolean connectPanelVisible;
    /** Connect panel open (ControlClickListener 2 closes it in direct mode). */
    public boolean panelOpen;
    /** Message of the connect panel; CarPaneAction 2 clears it. */
    public String statusText = "";
    /** When a phone was picked; 0 = no pick pending. */
    public long scanStartedAt;
    /**
     * Replaced by each finished scan's result list.
     */
    public List foundServices = new ArrayList();
    /**
     * Set when a scan starts; a finished scan lists phones only while it is set.
     */
    public boolean showingServices;
    public LinearLayout serviceList;
    /**
     * Shown while a phone scan runs, updated by refreshStatus.
     */
    public View scanProgress;
    /** The start screen closes by itself (CarActivityTask 6 presses its button). */
    public boolean autoArm;
    /** OBD adapter scan every 8 s while the OBD view waits for an adapter (CarTimerTask 3). */
    public boolean polling;
    /**
     * Cleared on resume and when showAdapters receives a result.
     */
    public boolean pollRunning;
    /** View that pulses while blinking (the PIN field while its check runs). */
    public View blinkView;
    /**
     * True while a PIN check runs; PIN keys, the field's touch and checkPin are ignored meanwhile.
     */
    public boolean blinking;
    /** The status icon blinks while the phone is not linked. */
    public boolean statusBlink;
    private View pinBox;
    private EditText pinField;
    private GridLayout pinKeys;
    private TextView connectMessage;
    private View linkMenu;
    private StatusIndicator connectionDot;
    private StatusIndicator obdDot;
    /**
     * refreshStatus hides it without a service or in direct mode and otherwise shows the link
     * state, but only while the start screen shows.
     */
    private CarActivityLinkDot startDot;
    private TextView startStatus;
    /**
     * An overlay over the whole screen at start; directCloseTask, refreshStatus, setPanelOpen,
     * onLinked and the slide task all check whether it still shows.
     */
    private View startScreen;
    /**
     * The link state at the previous refresh, so onLinked runs only when the link goes from down
     * to up.
     */
    private boolean wasLinked;
    /**
     * Allows one scan thread at a time; the result handler clears it on the main thread.
     */
    private boolean phoneScanRunning;

    // ---------------------------------------------------------------------------------------
    // Alerts, notices, messages
    // ---------------------------------------------------------------------------------------
    public TextView alertTitle;
    /**
     * Filled by renderAlerts; its visibility follows whether the alert has text.
     */
    public TextView alertText;
    /** The alarm frame blinks (CarTimerTask 2). */
    public boolean alertBlink;
    /** Alert key -> elapsedRealtime until which it stays hidden (10 minutes after ✕). */
    public final Map<String, Long> snoozedNotices = new HashMap<String, Long>();
    /**
     * Set when a new non-empty notice arrives; renderNotice shows the line only while it is set.
     */
    public boolean noticeVisible;
    /** A transient status message, shown for 5 s from messageStart. */
    public String messageText = "";
    /**
     * Zero until refreshStatus first shows the message, then the time it was first shown.
     */
    public long messageStart;
    /**
     * Zero means no message; the tick clears the message once this time passes.
     */
    public long messageExpiry;
    private View noticeView;
    /**
     * The alert's action string, sent to the phone by sendAlertAction.
     */
    private String alertAction;
    /**
     * The notice text of the previous refresh, so only a changed text makes the line visible
     * again.
     */
    private String lastNotice;

    // =======================================================================================
    // Lifecycle
    // =======================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.car_activity);
        // Read before any dp call below.
        density = getResources().getDisplayMetrics().density;
        // The private "link" preferences hold this screen's settings.
        SharedPreferences link = getSharedPreferences("link", 0);
        obdHud = link.getBoolean("obdHud", false);
        cardsEnabled = link.getBoolean("cards", true);
        // Depends on density, set above.
        fabSize = dp(56);

        // Must run first: every build step below reads the views it finds.
        findViews();
        // Each builder wires its own part; buildMap creates mapObdBox and buildPanels the scrim,
        // which later steps such as applyInfoOpacity and showPanes read.
        buildDock();
        buildMap();
        buildClock();
        buildObd();
        buildMusic();
        buildMirror();
        buildPanels();
        buildConnect();
        buildStartScreen();
        buildLazies();
        // Views that CarPaneAction and CarActionTask build around content, in drawing order.
        dashboard = (TileLayout) new CarPaneAction(this, 15).invoke();
        // Pause button of the layout slideshow; updateLayoutButtons decides when it shows.
        layoutPauseButton = (ImageButton) new CarPaneAction(this, 11).invoke();
        dashButton = (View) new CarActionTask(this, 13).invoke();
        statusFrame = (FrameLayout) new CarPaneAction(this, 9).invoke();
        // The status frame stands in for the layout area, so it goes where that area is.
        content.removeView(statusFrame);
        // Inserted just after mainArea with height 0 and weight 4, so the two share the column by
        // weight; for example mainArea at index 2 puts the frame at index 3.
        content.addView(statusFrame, content.indexOfChild(mainArea) + 1, new LinearLayout.LayoutParams(-1, 0, 4f));
        // Link status dots (phone, mirror) and the OBD adapter button with its dot.
        connectionDot = (StatusIndicator) new CarActionTask(this, 2).invoke();
        mirrorDot = (StatusIndicator) new CarActionTask(this, 11).invoke();
        obdDot = (StatusIndicator) new CarActionTask(this, 12).invoke();
        // Listeners are attached only after the views they watch exist.
        attachLayoutListeners();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // sensorAvailable is static, so it stays set for later instances; hasCompass reads it to
        // offer the compass layout.
        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            sensorAvailable = true;
            // Without a sensor no listener is made, and updateSensor returns at once.
            rotationListener = new RotationSensorListener(this);
        }
        // Puts the start screen above the views built so far.
        startScreen.bringToFront();
        // The shown flag lives on the companion, so the splash is added at most once while the
        // class stays loaded.
        if (!SplashView.Companion.getShown()) {
            SplashView.Companion.setShown(true);
            rootView.addView(new SplashView(this), new FrameLayout.LayoutParams(-1, -1));
        }

        // First placement without animation: layoutShown is still false, so no snapshot of an
        // unlaid screen is attempted.
        showPanes("dash");
        layoutShown = true;
        // Needs panelView, mapObdBox and navBar, all set above.
        applyInfoOpacity();
        updateCards();
        // The service is not bound yet, so this first redraw shows the no-service texts such as
        // "Starting…".
        refresh();

        // The service is started as well as bound, so it keeps running when this screen closes.
        connection = new CarServiceConnection(this);
        // The same intent serves startService and bindService.
        Intent intent = new Intent(this, ScreenService.class);
        try {
            // A failure to start is only logged, and binding is still attempted.
            startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "service not started: " + e);
        }
        // BIND_AUTO_CREATE creates the service for the binding even if startService failed; bound
        // records whether binding succeeded.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The car's GPS fix (sent to the phone, drawn on the map) needs the location permission.
        if (android.os.Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Code 73 marks this request for onRequestPermissionsResult.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 73);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for code 73, granted or not, asks a bound service to start location updates;
        // with no service yet the result is not acted on.
        if (requestCode == 73 && service != null) service.startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first, because updatePhotos, updateSensor, restartMirror and the slide task all
        // check it.
        visible = true;
        obdActive = true;
        pollRunning = false;
        // onResume can run many times, so each loop is removed before it is posted, leaving one
        // copy queued.
        handler.removeCallbacks(mainLoop);
        handler.post(mainLoop);
        handler.removeCallbacks(obdLoop);
        // The OBD grid's first slide comes 4 s after resuming.
        handler.postDelayed(obdLoop, 4000L);
        // The slide task stops itself while the start screen is hidden, so this restart is needed
        // after every pause.
        startStartSlides();
        handler.removeCallbacks(clockFadeTask);
        // Clock controls fade 5 s after resuming unless touched.
        handler.postDelayed(clockFadeTask, 5000L);
        updateSensor();
        updatePhotos();
        restartMirror(this);
        // A full redraw so the screen catches up with changes made while it was paused.
        refresh();
    }

    @Override
    protected void onPause() {
        // Cleared first so any callback running after this sees the screen as hidden.
        visible = false;
        obdActive = false;
        handler.removeCallbacks(mainLoop);
        handler.removeCallbacks(obdLoop);
        handler.removeCallbacks(photosLoop);
        handler.removeCallbacks(pollLoop);
        // Cleared so updatePolling posts the poll loop again after resume.
        polling = false;
        // Unregisters only a registered listener, then records that it is gone.
        if (sensorRegistered && sensorManager != null) {
            sensorManager.unregisterListener(rotationListener);
            sensorRegistered = false;
        }
        if (photos != null) {
            photos.stop();
        }
        if (mirrorStream != null) {
            // Gives up the surface; the stream object stays for the next resume.
            mirrorStream.updateSurface(false, null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every runnable and message posted through this handler, including the loops and
        // pending hide tasks.
        handler.removeCallbacksAndMessages(null);
        // Dismisses the layouts popup and clears all its names.
        dismissLayoutPopup();
        if (service != null) {
            // Removes this screen from the service's screens, so the service stops calling it.
            service.screens.remove(this);
        }
        if (bound) {
            // unbindService throws for a connection that is not bound; the error is ignored.
            try {
                unbindService(connection);
            } catch (Exception ignored) {
            }
            bound = false;
        }
        if (mirrorStream != null) {
            mirrorStream.stop();
        }
        if (photos != null) {
            photos.stop();
        }
        // Late callbacks see no service; every use checks for null.
        service = null;
        screenService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes whatever lies over the layout, then goes to the dashboard; it never leaves
        // the car screen.
        if (!closeOverlays() && !"dash".equals(currentLayout)) {
            // switchLayout goes through openPage, so the dashboard becomes the local override and
            // is sent to a linked phone.
            switchLayout("dash");
        }
    }

    // =======================================================================================
    // Building the screen
    // =======================================================================================

    private void findViews() {
        // rootView must be set first, since byTag searches inside it.
        rootView = (FrameLayout) findViewById(R.id.content).getParent();
        content = findViewById(R.id.content);
        // Each tagged view is cast to the type used later, so a tag on a view of another type
        // fails here with ClassCastException.
        topRow = (LinearLayout) byTag("topRow");
        statusLine = byTag("statusLine");
        mileageView = byTag("mileage");
        clockText = (TextView) byTag("clockText");
        noticeLine = (TextView) byTag("noticeLine");
        mainArea = (FrameLayout) byTag("mainArea");
        mapPane = byTag("mapPane");
        navBar = byTag("navBar");
        musicPane = byTag("musicPane");
        musicBar = byTag("musicBar");
        clockPaneView = (FrameLayout) byTag("clockPane");
        photoFrame = findViewById(R.id.photos_panel);
        mirrorPane = byTag("mirrorPane");
        mirrorScroll = byTag("mirrorScroll");
        mirrorTexture = (TextureView) byTag("mirrorTexture");
        mirrorFab = byTag("mirrorFab");
        mirrorBar = byTag("mirrorBar");
        mirrorStatus = findViewById(R.id.mirror_status);
        dockRow = (LinearLayout) byTag("dockRow");
        panelView = byTag("panel");
        panelList = (LinearLayout) byTag("panelList");
        panelInfo = (TextView) byTag("panelInfo");
        pageView = (FrameLayout) byTag("page");
        tilesPanel = byTag("tilesPanel");
        tilesRow = (LinearLayout) byTag("tilesRow");
        volumePanel = byTag("volumePanel");
        volumeText = (TextView) byTag("volumeText");
        volumeSeek = (SeekBar) byTag("volumeSeek");
        connectPanel = byTag("connectPanel");
        serviceList = (LinearLayout) byTag("serviceList");
        scanProgress = byTag("scanProgress");
        connectMessage = (TextView) byTag("connectMessage");
        pinBox = byTag("pinBox");
        pinField = (EditText) byTag("pinField");
        pinKeys = (GridLayout) byTag("pinKeys");
        linkMenu = findViewById(R.id.panelLinkMenu);
        startScreen = findViewById(R.id.pair_prompt);
        startSlide = (ImageView) byTag("startSlide");
        startStatus = (TextView) byTag("startStatus");
    }

    /**
     * Every id the callers look up is on this screen, so Kotlin callers read the result as not
     * null (the platform method is marked nullable).
     */
    @android.annotation.NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        // The annotation adds no check; an id that is absent still returns null.
        return super.findViewById(id);
    }

    private View byTag(String tag) {
        // findViewWithTag returns the first match under rootView, or null; views inside popups or
        // dialogs are not under it.
        return rootView.findViewWithTag(tag);
    }

    private int dp(float value) {
        // Truncates toward zero; for example 56 dp at density 1.5 gives 84 px and 10 dp at 1.33
        // gives 13 px.
        return (int) (value * density);
    }

    /** The bottom dock: left media buttons, then the screen's own buttons. */
    private void buildDock() {
        // The three left media buttons use CarClickListener kinds 15, 14 and 16.
        leftPrev = addDockButton(R.drawable.ic_prev, "Previous", new CarClickListener(this, 15));
        leftPlayPause = addDockButton(R.drawable.ic_play, "Play or pause", new CarClickListener(this, 14));
        leftNext = addDockButton(R.drawable.ic_next, "Next", new CarClickListener(this, 16));
        View spacer = new View(this);
        // The weighted spacer pushes the buttons after it to the right end.
        dockRow.addView(spacer, new LinearLayout.LayoutParams(0, dp(48), 1f));
        addDockButton(R.drawable.ic_library, "Tiles", new CarClickListener(this, 13));
        // showVolume is also reached through the music bar's repeat button.
        addDockButton(R.drawable.ic_tune, "Volume", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolume();
            }
        });
        addDockButton(R.drawable.ic_map, "Search", new CarClickListener(this, 23));
        addDockButton(R.drawable.ic_wifi, "Wi-Fi settings", new CarClickListener(this, 26));
        addDockButton(R.drawable.ic_settings, "Menu", new CarClickListener(this, 2));
        addDockButton(R.drawable.ic_dashboard, "Layouts", new CarClickListener(this, 5));
        // The row keeps its buttons' base sizes and shrinks them all when the screen is narrower.
        ArrayList<int[]> sizes = new ArrayList<int[]>();
        for (int i = 0; i < dockRow.getChildCount(); i++) {
            View child = dockRow.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Five base values per child, in child order: width, height, start margin, end margin
            // and left padding, recorded before any scaling so LayoutScaleListener always scales
            // from them.
            sizes.add(new int[]{lp.width, lp.height, lp.getMarginStart(), lp.getMarginEnd(), child.getPaddingLeft()});
        }
        dockRow.addOnLayoutChangeListener(new LayoutScaleListener(sizes, dockRow));

        // Floating media controls over the full-screen layouts, shown by a tap on the layout area.
        controlsRow = new LinearLayout(this);
        // A horizontal row on a rounded 28 dp background; it is added to mainArea last, so it
        // draws over the panes.
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(28));
        bg.setColor(0xCC151A21);
        controlsRow.setBackground(bg);
        // Hidden until a tap on the layout area outside the dashboard shows it.
        controlsRow.setVisibility(View.GONE);
        // CarActionTask kinds 6, 7 and 8 are built with false; the click's return value is
        // ignored.
        controlsRow.addView(controlButton(R.drawable.ic_prev, "Previous", new CarActionTask(this, 6, false)));
        controlsRow.addView(controlButton(R.drawable.ic_play, "Play or pause", new CarActionTask(this, 7, false)));
        controlsRow.addView(controlButton(R.drawable.ic_next, "Next", new CarActionTask(this, 8, false)));
        // Bottom-start corner, 60 dp tall, 12 dp in from the left and bottom.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, dp(60), Gravity.BOTTOM | Gravity.START);
        clp.leftMargin = dp(12);
        clp.bottomMargin = dp(12);
        mainArea.addView(controlsRow, clp);
        // A DelayedTask that others post; setControlsShown(false) removes it.
        hideControls = new DelayedTask() {
            @Override
            public void run() {
                setControlsShown(false);
            }
        };
    }

    /**
     * Each button starts at 56 by 48 dp with 2 dp margins, the base sizes recorded for
     * LayoutScaleListener.
     */
    private ImageButton addDockButton(int icon, String label, View.OnClickListener listener) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(label);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setBackground(rippleBackground());
        int pad = dp(10);
        b.setPadding(pad, pad, pad, pad);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(48));
        lp.setMarginStart(dp(2));
        lp.setMarginEnd(dp(2));
        // Appended, so buttons keep the order of the calls.
        dockRow.addView(b, lp);
        return b;
    }

    /**
     * Wraps a Function0 as a click listener and ignores its result; buttons are 60 dp square to
     * match the row's height.
     */
    private ImageButton controlButton(int icon, String label, final Function0<?> action) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(label);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setBackground(rippleBackground());
        int pad = dp(12);
        b.setPadding(pad, pad, pad, pad);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.invoke();
            }
        });
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(60), dp(60)));
        return b;
    }

    private void buildMap() {
        map = new TileMapView(this, null);
        // mapMotion gets the map and 16; the map then goes in at index 0, so the OBD box added
        // afterwards draws over it.
        mapMotion = new TileMapAnimator(map, 16L);
        ((ViewGroup) mapPane).addView(map, 0, new FrameLayout.LayoutParams(-1, -1));
        // The same debug long press is set on the pane and on the map, so a press on either
        // triggers it.
        mapPane.setOnLongClickListener(new DebugLongClickListener(this, 0));
        map.setOnLongClickListener(new DebugLongClickListener(this, 0));
        byTag("navVoice").setOnClickListener(new CarClickListener(this, 11));
        byTag("navReroute").setOnClickListener(new CarClickListener(this, 12));
        byTag("navStop").setOnClickListener(new CarClickListener(this, 9));
        byTag("navStart").setOnClickListener(new CarClickListener(this, 7));
        // OBD readings chosen for the map (prefs link/mapObdIds), top left over the map.
        mapObdBox = new LinearLayout(this);
        mapObdBox.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(0xCC151A21);
        mapObdBox.setBackground(bg);
        mapObdBox.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Hidden until applyMapObd has readings to show.
        mapObdBox.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        lp.leftMargin = dp(10);
        lp.topMargin = dp(10);
        ((ViewGroup) mapPane).addView(mapObdBox, lp);
        // A tap on the box runs the same CarClickListener 3 as the panel's "OBD readings on the
        // map" entry.
        mapObdBox.setOnClickListener(new CarClickListener(this, 3));
        // Built by CarPaneAction 16 and kept so renderMap can show or hide it.
        gpsPill = (TextView) new CarPaneAction(this, 16).invoke();
        gpsPill.setText("Waiting for a position…");
    }

    private void buildClock() {
        SharedPreferences prefs = getSharedPreferences("link", 0);
        clock = new ClockView(this);
        // Applies white, smooth, design, playing and HUD from prefs, defaulting to off and design
        // 0.
        applyClockPrefs(clock, prefs);
        // Index 0 keeps the clock under the controls already in the pane.
        clockPaneView.addView(clock, 0, new FrameLayout.LayoutParams(-1, -1));
        clockView = clock;
        // OffDash drops the tap while the dashboard shows, so ControlClickListener 3 runs only on
        // full-screen layouts.
        clock.setOnClickListener(new OffDash(this, new ControlClickListener(this, 3)));
        // A swipe picks the next design; UiTask stores it and shows the design controls again.
        final UiTask designTask = new UiTask(prefs, this, clock);
        // Adapts UiTask to the view's Function1 callback; the callback always returns Unit.
        clock.setOnDesignSwiped(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer design) {
                designTask.invoke(design);
                return Unit.INSTANCE;
            }
        });
        LinearLayout row = findViewById(R.id.clock_controls);
        String[] labels = {"White", "Smooth", "Design", "Play", "HUD"};
        clockButtons = new TextView[labels.length];
        // The row gets one pill per label, 6 dp apart.
        for (int i = 0; i < labels.length; i++) {
            TextView b = new TextView(this);
            b.setText(labels[i]);
            b.setTextColor(Color.WHITE);
            b.setTextSize(15f);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(14), dp(8), dp(14), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(18));
            bg.setColor(0x99263238);
            b.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(dp(6));
            row.addView(b, lp);
            clockButtons[i] = b;
        }
        // Every listener gets all five buttons plus its own index, so a change can relabel the
        // whole row through updateClockLabels.
        for (int i = 0; i < clockButtons.length; i++) {
            clockButtons[i].setOnClickListener(new ClockSettingsClickListener(clock, prefs, this,
                    clockButtons[0], clockButtons[1], clockButtons[2], clockButtons[3], clockButtons[4], i));
        }
        // The lock button plays or stops the design slideshow, like the "Play" button.
        findViewById(R.id.lock_btn).setOnClickListener(new ClockSettingsClickListener(clock, prefs, this,
                clockButtons[0], clockButtons[1], clockButtons[2], clockButtons[3], clockButtons[4], 3));
        // Sets the initial labels and icons from the prefs applied above.
        updateClockLabels(clockButtons[0], clock, clockButtons[1], clockButtons[2], clockButtons[3], clockButtons[4], this);
        // The clock card's play button (centre of the three card buttons).
        new CarPaneAction(this, 8).invoke();
    }

    private static void applyClockPrefs(ClockView view, SharedPreferences prefs) {
        view.setWhite(prefs.getBoolean("clockWhite", false));
        view.setSmooth(prefs.getBoolean("clockSmooth", false));
        view.setDesign(prefs.getInt("clockDesign", 0));
        view.setPlaying(prefs.getBoolean("clockPlaying", false));
        view.setHud(prefs.getBoolean("clockHud", false));
        // HUD mode flips the view horizontally with scaleX -1; otherwise scaleX is 1.
        view.setScaleX(view.getHud() ? -1f : 1f);
    }

    private void buildObd() {
        // obdPane and obdPanel look the view up by id on every call.
        View pane = obdPane();
        // The pane and the grid get separate actions (kinds 8 and 10), both dropped on the
        // dashboard by OffDash.
        pane.setOnClickListener(new OffDash(this, new ControlClickListener(this, 8)));
        obdPanel().setOnClickListener(new OffDash(this, new ControlClickListener(this, 10)));
        // The button is built only when first read, by the quick menu or through rightButton.
        obdPauseButton = LazyKt.lazy(new CarPaneAction(this, 23));
        rightButton = LazyKt.lazy(new Function0<ImageButton>() {
            @Override
            public ImageButton invoke() {
                return (ImageButton) obdPauseButton.getValue();
            }
        });
        // Resizing the grid redraws its tiles for the new size.
        obdPanel().addOnLayoutChangeListener(new LayoutChangeListener((LinearLayout) obdPanel(), this, 0));
    }

    private void buildMusic() {
        // One generated id per tag, in the same order as tags, which is the order CarViews
        // receives them.
        int[] ids = new int[12];
        String[] tags = {"barTile", "barTitle", "barArtist", "barSeek", "barProgress", "barTime",
                "barPrev", "barNext", "barPlay", "barStop", "barRepeat", "barShuffle"};
        for (int i = 0; i < tags.length; i++) {
            View v = byTag(tags[i]);
            // generateViewId gives ids that do not clash with resource ids, so CarViews can find
            // each view inside musicBar by id.
            int id = View.generateViewId();
            v.setId(id);
            ids[i] = id;
        }
        carViews = new CarViews(musicBar, ids);
        carViews.prevButton.setOnClickListener(new CarClickListener(this, 10));
        carViews.nextButton.setOnClickListener(new CarClickListener(this, 22));
        // The bar's play button runs ControlClickListener 0, the same as the mirror's play button.
        carViews.playButton.setOnClickListener(new ControlClickListener(this, 0));
        // The stop button runs CarClickListener 13, the kind of the dock's Tiles button.
        carViews.stopButton.setOnClickListener(new CarClickListener(this, 13));
        carViews.repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolume();
            }
        });
        // The shuffle button runs CarClickListener 23, the kind of the dock's Search button.
        carViews.shuffleButton.setOnClickListener(new CarClickListener(this, 23));
        carViews.seekBar.setOnSeekBarChangeListener(new TextSeekBarListener(carViews, this));
        // A tap on the music pane runs kind 13 as well, but only outside the dashboard.
        musicPane.setOnClickListener(new OffDash(this, new CarClickListener(this, 13)));

        volumeSeek.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));
        // Volume steps go through ControlClickListener 6 and 9, which adjustBy serves.
        byTag("volumeDown").setOnClickListener(new ControlClickListener(this, 6));
        byTag("volumeUp").setOnClickListener(new ControlClickListener(this, 9));

        byTag("tilesClose").setOnClickListener(new CarClickListener(this, 17));
        // One listener serves both scroll views of the tiles panel.
        ScrollListener keepOpen = new ScrollListener(this);
        ((View) tilesRow.getParent()).setOnScrollChangeListener(keepOpen);
        findViewById(R.id.ytScroll).setOnScrollChangeListener(keepOpen);
        // Each tap restarts the 20 s hide timer and starts a new TileUpdateTask thread; with no
        // service bound it does nothing.
        View.OnClickListener reload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenService s = service;
                if (s != null) {
                    handler.removeCallbacks(hideTilesTask);
                    handler.postDelayed(hideTilesTask, 20000L);
                    new Thread(new TileUpdateTask(s, CarActivity.this, findViewById(R.id.ytList), 0, 1)).start();
                }
            }
        };
        // The channels and library buttons share the same reload.
        findViewById(R.id.tile_channels).setOnClickListener(reload);
        findViewById(R.id.tile_library).setOnClickListener(reload);
    }

    private void buildMirror() {
        mirrorTexture.setSurfaceTextureListener(new SurfaceListener(this));
        mirrorTexture.setOnTouchListener(new TouchListener(this, 0));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mirrorFab.getLayoutParams();
        // Top-start gravity makes the margins set by moveFab measure from the pane's top-left
        // corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        mirrorFab.setLayoutParams(lp);
        // Drags move the button through FabDragListener; a plain tap toggles the mirror bar.
        mirrorFab.setOnTouchListener(new FabDragListener(this));
        mirrorFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFabMenu(mirrorBar.getVisibility() != View.VISIBLE);
            }
        });
        byTag("mirrorDash").setOnClickListener(new ControlClickListener(this, 13));
        byTag("mirrorPlay").setOnClickListener(new ControlClickListener(this, 0));
        // One CarActionTask 9 is reused for every tap of the toggle.
        final CarActionTask toggle = new CarActionTask(this, 9, false);
        byTag("mirrorToggle").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.invoke();
            }
        });
    }

    private void buildPanels() {
        // Side panel: layouts, slides, link and display settings; its scrim closes it.
        overlayView = new View(this);
        // A dark scrim behind the side panel; a tap on it closes the panel.
        overlayView.setBackgroundColor(0x88000000);
        overlayView.setVisibility(View.GONE);
        // One CarActionTask 4 closes the panel from both the scrim and the close button.
        final CarActionTask closePanel = new CarActionTask(this, 4, false);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel.invoke();
            }
        });
        // Inserted at the panel's own index, so it lies just under the panel; for example a panel
        // at index 5 moves to 6 with the scrim at 5.
        rootView.addView(overlayView, rootView.indexOfChild(panelView), new FrameLayout.LayoutParams(-1, -1));
        byTag("panelClose").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel.invoke();
            }
        });
        // The panel and its info text share DebugLongClickListener 1.
        panelView.setOnLongClickListener(new DebugLongClickListener(this, 1));
        panelInfo.setOnLongClickListener(new DebugLongClickListener(this, 1));
        String[][] pages = {{"dash", "Dashboard"}, {"cycle", "Layout slideshow"}, {"both", "Map + audio"},
                {"map", "Only map"}, {"music", "Only audio"}, {"obd", "Only OBD"}, {"clock", "Clock"},
                {"photos", "Photos"}, {"compass", "Only compass"}, {"mirror", "Mirror Screen"}};
        // One entry per layout, each opening its key through DismissPopupAction mode 0.
        for (String[] page : pages) {
            final DismissPopupAction open = new DismissPopupAction(this, page[0], 0);
            addPanelEntry(page[1], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open.invoke();
                }
            });
        }
        // Closes the side panel first, then runs CarActionTask 16 with a new button that is never
        // added to the screen.
        addPanelEntry(getString(R.string.slides_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPanelVisible(false);
                new CarActionTask(CarActivity.this, 16, (byte) 0).invoke(new ImageButton(CarActivity.this));
            }
        });
        addPanelEntry(getString(R.string.connect_phone), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPanelVisible(false);
                new CarActionTask(CarActivity.this, 17, (byte) 0).invoke(new ImageButton(CarActivity.this));
            }
        });
        // These entries reuse listener kinds bound elsewhere too, such as 3 on the map box and 26
        // on the dock's Wi-Fi button.
        addPanelEntry("OBD readings on the map", new CarClickListener(this, 3));
        addPanelEntry("Dashboard cards", new CarClickListener(this, 4));
        addPanelEntry("Compact", new CarClickListener(this, 6));
        addPanelEntry("Expanded", new CarClickListener(this, 20));
        addPanelEntry("Share on Wi-Fi", new ControlClickListener(this, 7));

        // Status line: a tap opens the link menu (linked) or the connect panel; a long press opens
        // StartActivity with its report.
        statusLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Linked, a tap toggles the link menu; otherwise it opens the connect panel.
                ScreenService s = service;
                if (s != null && s.linked) {
                    linkMenu.setVisibility(linkMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Brought to the front only as it opens, so it draws over the panes.
                    if (linkMenu.getVisibility() == View.VISIBLE) linkMenu.bringToFront();
                } else {
                    openConnectPanel();
                }
            }
        });
        statusLine.setOnLongClickListener(new DebugLongClickListener(this, 2));
        // Closes the link menu before opening the connect panel, so only one of the two shows.
        byTag("linkScan").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLinkMenu();
                openConnectPanel();
            }
        });
        byTag("linkWifi").setOnClickListener(new CarClickListener(this, 26));
        byTag("linkUpdate").setOnClickListener(new ControlClickListener(this, 1));
        byTag("linkShare").setOnClickListener(new ControlClickListener(this, 7));

        // A tap on the notice line runs CarClickListener 25.
        noticeLine.setOnClickListener(new CarClickListener(this, 25));
        EditText query = findViewById(R.id.queryInput);
        query.setOnEditorActionListener(new EditorActionHandler(this, 0));
        // The query box and the PIN field get separate EditorActionHandler kinds, 0 and 1.
        pinField.setOnEditorActionListener(new EditorActionHandler(this, 1));

        // The layouts button: stale popup references are cleared first, so a tap after a dismiss
        // opens a new popup; all popup names then point at the one ControlClickListener shows.
        final ControlClickListener openLayouts = new ControlClickListener(this, 5);
        findViewById(R.id.mirrorSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A popup that was dismissed but is still referenced is forgotten here, so the
                // listener below opens a fresh one.
                PopupWindow open = layoutPopup;
                if (open != null && !open.isShowing()) {
                    layoutPopup = null;
                }
                openLayouts.onClick(v);
                PopupWindow shown = layoutPopup;
                // Only a popup that actually shows gets the other names, the dismiss handler and
                // the turned arrow.
                if (shown != null && shown.isShowing()) {
                    popup = shown;
                    popupWindow = shown;
                    menuPopup = shown;
                    popupView = shown.getContentView();
                    shown.setOnDismissListener(new LayoutPopupDismiss(CarActivity.this, v));
                    // The layouts button turns 180 degrees over 150 ms while its popup is open.
                    v.animate().rotation(180f).setDuration(150L).start();
                } else {
                    // If no popup came up, every name is cleared so none points at a closed
                    // window.
                    clearLayoutPopup();
                }
            }
        });
        byTag("mainArea").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the dashboard a tap on the area does nothing; elsewhere the floating controls
                // come up over the panes.
                if (!"dash".equals(currentLayout)) {
                    controlsRow.setVisibility(View.VISIBLE);
                    controlsRow.bringToFront();
                    new KeypadCallback(controlsRow, CarActivity.this).invoke();
                }
            }
        });
    }

    /**
     * Rows are 48 dp tall with white 17 sp text, appended in call order.
     */
    private void addPanelEntry(String label, View.OnClickListener listener) {
        TextView row = new TextView(this);
        row.setText(label);
        row.setTextColor(Color.WHITE);
        row.setTextSize(17f);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), 0, dp(8), 0);
        row.setBackground(rippleBackground());
        row.setOnClickListener(listener);
        panelList.addView(row, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    private void buildConnect() {
        // The panel's close button runs ControlClickListener 2.
        byTag("connectClose").setOnClickListener(new ControlClickListener(this, 2));
        byTag("connectScan").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneScan();
            }
        });
        byTag("connectWifi").setOnClickListener(new CarClickListener(this, 26));
        // PIN pad: digits, delete and OK; the PIN is checked on OK or once 4 to 8 digits are in.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
        // key is final, so each button's listener keeps its own label.
        for (final String key : keys) {
            TextView b = new TextView(this);
            b.setText(key);
            b.setTextColor(Color.WHITE);
            b.setTextSize(24f);
            b.setGravity(Gravity.CENTER);
            b.setBackground(rippleBackground());
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pinKey receives the label itself, so "⌫" and "✓" are matched by their text.
                    pinKey(key);
                }
            });
            // Each key is 84 by 56 dp in the grid.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = dp(84);
            lp.height = dp(56);
            pinKeys.addView(b, lp);
        }
        pinField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent e) {
                // Lifting a finger on the field brings the keys back, unless a PIN check is
                // running.
                if (e.getAction() == android.view.MotionEvent.ACTION_UP && !blinking) {
                    pinKeys.setVisibility(View.VISIBLE);
                }
                // Returning false lets the field handle the touch as usual, for focus and cursor.
                return false;
            }
        });
    }

    private void buildStartScreen() {
        startClockView = new ClockView(this);
        // Gets the same clock prefs as the main clock.
        applyClockPrefs(startClockView, getSharedPreferences("link", 0));
        ((FrameLayout) findViewById(R.id.startClock)).addView(startClockView, new FrameLayout.LayoutParams(-1, -1));
        startDot = new CarActivityLinkDot(this, byTag("startDot"));
        // The same button is clicked by directCloseTask in direct mode.
        findViewById(R.id.pair_arm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStartScreen();
            }
        });
        // Placeholder text until refreshStatus replaces it while the start screen shows.
        startStatus.setText("Looking for the phone…");
    }

    private void buildLazies() {
        // Forced at once on the next line.
        statusIcon = LazyKt.lazy(new CarPaneAction(this, 24));
        Drawable icon = (Drawable) statusIcon.getValue();
        // setCompoundDrawables uses the drawable's own bounds, so they are set to 20 dp first.
        icon.setBounds(0, 0, dp(20), dp(20));
        ((TextView) statusLine).setCompoundDrawables(icon, null, null, null);
        ((TextView) statusLine).setCompoundDrawablePadding(dp(6));
        // Built by CarPaneAction 26; updatePhotos starts and stops it.
        photos = (PhotoCarousel) new CarPaneAction(this, 26).invoke();
        // The photos card's play button (left of the three card buttons).
        new CarPaneAction(this, 29).invoke();
        // The lazy caches its first result, so it returns whatever photosPlayButton holds at the
        // first read.
        leftButton = LazyKt.lazy(new Function0<ImageButton>() {
            @Override
            public ImageButton invoke() {
                return photosPlayButton;
            }
        });
        // The gauge is added only if it has no parent yet, so it is attached once.
        compassHolder = LazyKt.lazy(new Function0<View>() {
            @Override
            public View invoke() {
                FrameLayout holder = (FrameLayout) byTag("compassHolder");
                if (compass().getParent() == null) {
                    holder.addView(compass(), new FrameLayout.LayoutParams(-1, -1));
                }
                return holder;
            }
        });
    }

    private void attachLayoutListeners() {
        // Eight listeners with kinds 0 to 7; the top row and the mirror pane each get two. Kind 0
        // leads to onHeightChanged and kind 3 to updateLayout.
        topRow.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 0));
        content.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 1));
        mileageView.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 2));
        topRow.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 3));
        mirrorPane.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 4));
        // mirrorSurface returns the OBD grid, so kind 5 watches that view.
        mirrorSurface().addOnLayoutChangeListener(new CarLayoutChangeListener(this, 5));
        mirrorPane.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 6));
        navBar.addOnLayoutChangeListener(new CarLayoutChangeListener(this, 7));
    }

    // =======================================================================================
    // Redraw
    // =======================================================================================

    /** Full redraw from the service's state; the service calls it on every change. */
    public void refresh() {
        // Keeps the second name equal to service on every redraw.
        screenService = service;
        ScreenService s = service;
        // The state may be null before binding or before the phone sends one; each render step
        // below accepts null.
        JSONObject state = s != null ? s.navState : null;
        // serviceDisconnects starts at 0, so a service whose counter is already past 0 counts as a
        // new session on the first look.
        if (s != null && s.disconnects != serviceDisconnects) {
            // The phone session ended since the last look: the PIN and scan state start over.
            serviceDisconnects = s.disconnects;
            // Ends any PIN check on the pad.
            updatePanels(false);
            // Zero lets the next finished scan list the phones again.
            scanStartedAt = 0L;
        }
        boolean linked = s != null && s.linked;
        // Runs onLinked only on the step from unlinked to linked; refreshes while still linked
        // skip it.
        if (linked && !wasLinked) {
            onLinked();
        }
        wasLinked = linked;
        // In direct mode each refresh while the start screen shows moves the close 4 s further
        // out, so it happens 4 s after the last refresh.
        if (s != null && s.direct && !linked && startScreen.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(directCloseTask);
            handler.postDelayed(directCloseTask, 4000L);
        }
        // Runs first so the status line holds its new text when updatePanelInfo copies it at the
        // end.
        refreshStatus();
        // Places the panes before the render steps fill them.
        applyStateLayout(state);
        renderMusic(state);
        renderMap(state);
        renderAlerts(state);
        renderNotice(state);
        renderObd();
        updateMileage();
        renderCompass(state);
        // Only a linked phone's photo status is applied to the carousel.
        if (linked && photos != null) {
            photos.applyStatus(state != null ? state.optJSONObject("photos") : null);
        }
        // The dashboard is rearranged only when no transition runs, since a rearrangement would
        // move panes in the middle of one.
        if ("dash".equals(currentLayout) && !busy) {
            arrangeDashboard();
        }
        updateStatusFrame();
        updatePhotos();
        refreshControls();
        updatePanelInfo();
        // Cleared at the end, so a tick that finds it set runs one full refresh.
        needsRefresh = false;
    }

    public void refreshUi() {
        refresh();
    }

    /** The 500 ms tick (CarTimerTask default): clock, progress, message expiry, stale popups. */
    public void refreshScreen() {
        screenService = service;
        long now = SystemClock.elapsedRealtime();
        Calendar c = Calendar.getInstance();
        // 24-hour time without a leading hour zero, such as 9:05 or 21:40; Locale.ROOT keeps plain
        // ASCII digits.
        String time = String.format(Locale.ROOT, "%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        clockText.setText(time);
        // The OBD layout's own clock shows only on the obd layout.
        TextView obdClock = findViewById(R.id.obd_clock);
        obdClock.setText(time);
        obdClock.setVisibility("obd".equals(currentLayout) ? View.VISIBLE : View.GONE);
        // Between state updates the position is extrapolated: 60 000 ms read 2 500 ms ago gives 62
        // 500 ms, progress 62 and "1:02", never beyond the duration.
        if (musicPlaying && !seekDragging && musicDurationMs > 0) {
            long pos = Math.min(musicDurationMs, musicPositionMs + (now - musicStateAt));
            carViews.seekBar.setProgress((int) (pos / 1000));
            carViews.progressText.setText(formatTime((int) (pos / 1000)));
        }
        // An expired message is cleared once and the status line redrawn.
        if (messageExpiry != 0L && now >= messageExpiry) {
            messageExpiry = 0L;
            messageText = "";
            refreshStatus();
        }
        // A popup that closed without its dismiss handler clearing the names is forgotten on the
        // next tick.
        PopupWindow p = layoutPopup;
        if (p != null && !p.isShowing()) {
            clearLayoutPopup();
        }
        // A refresh requested since the last one runs now.
        if (needsRefresh) {
            refresh();
        }
    }

    /** Play/pause looks, the web share and voice labels, and the connect panel flag. */
    public void refreshControls() {
        ScreenService s = service;
        // Shows pause if either the service reports playback or the last state said playing.
        boolean playing = s != null ? s.isPlaying() || musicPlaying : musicPlaying;
        int icon = playing ? R.drawable.ic_pause : R.drawable.ic_play;
        ((ImageButton) leftPlayPause).setImageResource(icon);
        // The same icon goes to the dock, the music bar, the mirror bar and the popup's button.
        carViews.playButton.setImageResource(icon);
        ((ImageButton) byTag("mirrorPlay")).setImageResource(icon);
        if (playPauseButton != null) {
            playPauseButton.setImageResource(icon);
        }
        // A pending open request is dropped whenever the panel is closed, so openConnectPanel
        // relies on refreshStatus having turned it into panelOpen first.
        if (!panelOpen) {
            connectPanelVisible = false;
        }
        connectPanel.setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        // The label follows the web server's running state.
        boolean sharing = s != null && s.webServer != null && s.webServer.isRunning();
        ((TextView) byTag("linkShare")).setText(sharing ? "Share on Wi-Fi: on" : "Share on Wi-Fi: off");
        updateVoiceButton();
        // Play icon while paused, pause icon while the slideshow runs.
        layoutPauseButton.setImageResource(layoutPaused ? R.drawable.ic_play : R.drawable.ic_pause);
    }

    /** After a clock-button tap (CarActivityTask 7): hides the clock controls once idle. */
    public void refreshLayout() {
        // Idleness counts from the latest of the user action, the clock change and idleSince.
        long last = Math.max(Math.max(lastUserActionAt, clockChangedAt), idleSince);
        long idle = SystemClock.elapsedRealtime() - last;
        View controls = findViewById(R.id.clock_controls);
        View settings = findViewById(R.id.clock_settings);
        // From 4.5 s idle the controls fade; before that the task is reposted for the rest of 4.6
        // s. For example 3 s idle reposts in 1.6 s, when idle is 4.6 s and the fade runs.
        if (idle >= 4500L) {
            fadeOut(controls);
            fadeOut(settings);
        } else {
            handler.removeCallbacks(clockFadeTask);
            handler.postDelayed(clockFadeTask, 4600L - idle);
        }
    }

    /** Connect panel, status line, link dots and the transient message. */
    public void refreshStatus() {
        ScreenService s = service;
        boolean linked = s != null && s.linked;
        boolean direct = s != null && s.direct;
        long now = SystemClock.elapsedRealtime();
        // An open request becomes an open panel here and starts a phone scan.
        if (connectPanelVisible && !panelOpen) {
            panelOpen = true;
            startPhoneScan();
        }
        connectPanel.setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        String text;
        // Priority of the status line: an unexpired message, then no service, linked, the
        // service's failure text, direct mode, and finally searching.
        if (messageExpiry > now && messageText != null && messageText.length() > 0) {
            // Stamps the time the message first appears.
            if (messageStart == 0L) {
                messageStart = now;
            }
            text = messageText;
        } else if (s == null) {
            text = "Starting…";
        } else if (linked) {
            PhoneLinkFinder finder = s.phoneLink;
            String name = finder != null ? finder.phoneName : "";
            // The phone's name from the link finder, or "Phone" when it has none, followed by "
            // linked".
            text = (name != null && name.length() > 0 ? name : "Phone") + " linked";
        } else if (s.statusText != null && s.statusText.length() > 0) {
            // A link failure (bye, Wi-Fi lost, PIN rejected, phone lost) is shown until a good
            // poll clears it, also while the screen runs without the phone.
            text = s.statusText;
        } else if (direct) {
            text = "No phone: OBD, clock and photos";
        } else {
            text = "Looking for the phone…";
        }
        ((TextView) statusLine).setText(text);
        // Blinks only while a service is searching for a phone outside direct mode.
        statusBlink = s != null && !linked && !direct;
        if (connectionDot != null) {
            // The phone dot is hidden without a service or in direct mode; otherwise it shows the
            // link state.
            if (s == null || direct) connectionDot.hide();
            else connectionDot.setStatus(linked);
        }
        if (startScreen.getVisibility() == View.VISIBLE) {
            // The start screen applies the same rules to its own dot, and shows "Phone linked" or
            // the status text.
            if (s == null || direct) startDot.hide();
            else startDot.show(linked);
            startStatus.setText(linked ? "Phone linked" : text);
        }
        if (panelOpen) {
            // The panel's own message first, then the link state, then the service's failure text,
            // then the instructions.
            String msg = statusText != null && statusText.length() > 0 ? statusText
                    : linked ? "The phone is linked."
                    : s != null && s.statusText != null && s.statusText.length() > 0 ? s.statusText
                    : "Pick your phone below, or open the KalaamsCar app on it.";
            connectMessage.setText(msg);
            // The spinner shows while a scan thread runs.
            scanProgress.setVisibility(phoneScanRunning ? View.VISIBLE : View.GONE);
        }
    }

    /** Redraws the OBD views (grid, strip, map readings) from the state. */
    public void renderObd() {
        ScreenService s = service;
        JSONObject state = s != null ? s.navState : null;
        // Reads the state fresh from the service, so callers need not pass it.
        showObd(state != null ? state.optJSONObject("obd") : null);
        applyMapObd();
    }

    // =======================================================================================
    // Layouts
    // =======================================================================================

    /** Follows the state's layout unless this screen holds its own choice. */
    private void applyStateLayout(JSONObject state) {
        // A missing layout key counts as dash; no state at all gives null.
        String stateLayout = state != null ? state.optString("layout", "dash") : null;
        if (stateLayout != null && !stateLayout.equals(lastStateLayout)) {
            // The phone changed its layout: a local choice no longer applies.
            if (lastStateLayout != null) {
                // Only a change after a value was seen drops the local choice; the first value
                // ever read leaves layoutOverride as it is.
                layoutOverride = null;
            }
            lastStateLayout = stateLayout;
            // Restarts the slideshow's timing for the new phone layout.
            cycleSwitchedAt = 0L;
        }
        String want;
        if (layoutOverride != null) {
            // An empty override holds whatever layout is on screen.
            want = layoutOverride.length() > 0 ? layoutOverride : currentLayout;
        } else if (stateLayout == null) {
            want = currentLayout;
        } else if ("cycle".equals(stateLayout)) {
            // The 500 ms tick runs the cycle; only the first layout is shown from here.
            want = cycleIndex < 0 ? layoutFor(state) : currentLayout;
        } else {
            want = stateLayout;
        }
        // Unknown keys, cycle itself and layouts not available now all fall back to dash; for
        // example compass without a sensor or a bearing gives dash.
        if (!Arrays.asList(LAYOUTS).contains(want) || "cycle".equals(want) || !available(want, state)) {
            want = "dash";
        }
        if (!want.equals(currentLayout)) {
            // Same layout: only the top-row buttons are updated.
            applyLayout(want);
        } else {
            updateLayoutButtons(state);
        }
    }

    /** Whether a layout can be shown now. */
    private boolean available(String name, JSONObject state) {
        ScreenService s = service;
        boolean linked = s != null && s.linked;
        boolean direct = s != null && s.direct;
        if ("map".equals(name) || "both".equals(name) || "music".equals(name)) {
            // Outside direct mode these are always allowed (updateStatusFrame covers them while
            // the phone is away); in direct mode they need the internet.
            return !direct || (s != null && s.internetReachable);
        }
        if ("mirror".equals(name) || "cycle".equals(name)) {
            return !direct;
        }
        if ("compass".equals(name)) {
            return hasCompass(state);
        }
        if ("obd".equals(name)) {
            // The OBD layout needs a link, direct mode, or at least one tile.
            return linked || direct || obdTileCount(state) > 0;
        }
        // dash, clock and photos are always allowed here.
        return true;
    }

    /** The layout the "cycle" slideshow shows now; it moves on every cycleSeconds unless paused. */
    public String layoutFor(JSONObject navState) {
        List<String> keys = new ArrayList<String>();
        JSONArray list = navState != null ? navState.optJSONArray("cycle") : null;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                String key = list.optString(i);
                // The slideshow never includes cycle or mirror, nor a layout not available now.
                if (!"cycle".equals(key) && !"mirror".equals(key) && available(key, navState)) keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            // Fallback list when the phone sends none or all were filtered out; dash always
            // passes, since available returns true for it, so keys is never empty below.
            for (String key : new String[]{"dash", "both", "obd", "clock", "photos"}) {
                if (available(key, navState) && ("photos".equals(key) ? photosAvailable(navState) : true)
                        && ("obd".equals(key) ? obdTileCount(navState) > 0 : true)) {
                    keys.add(key);
                }
            }
        }
        // cycleSeconds defaults to 20 and is raised to at least 5; for example 3 gives a 5 000 ms
        // period.
        long period = 1000L * Math.max(5, navState != null ? navState.optInt("cycleSeconds", 20) : 20);
        long now = SystemClock.elapsedRealtime();
        if (cycleIndex < 0 || cycleSwitchedAt == 0L) {
            // A restart picks up at the layout on screen, or at index 0 if that layout is not in
            // the list.
            cycleIndex = Math.max(0, keys.indexOf(currentLayout));
            cycleSwitchedAt = now;
        } else if (!layoutPaused && now - cycleSwitchedAt >= period) {
            // While paused, the index stays put however much time passes.
            cycleIndex++;
            cycleSwitchedAt = now;
        }
        // The index grows without bound and is wrapped here; for example index 4 with 3 keys gives
        // keys[1].
        return keys.get(cycleIndex % keys.size());
    }

    /** Shows a layout from the 500 ms cycle tick; a paused slideshow stays where it is. */
    public void showLayout(String name) {
        // Does nothing while paused or during a transition; the next tick tries again.
        if (layoutPaused || busy) {
            return;
        }
        if (name != null && !name.equals(currentLayout)) {
            applyLayout(name);
        }
        updateLayoutButtons(service != null ? service.navState : null);
    }

    /** Switches to a layout, zooming from or to its dashboard card when there is one. */
    public void applyLayout(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if ("cycle".equals(name)) {
            // cycle resolves to the layout the slideshow shows now.
            name = layoutFor(service != null ? service.navState : null);
        }
        String previous = currentLayout;
        // The same layout again is ignored once a layout has been shown.
        if (name.equals(previous) && layoutShown) {
            return;
        }
        // Animation needs a layout already shown, a visible screen, no running transition and a
        // measured root.
        boolean animate = layoutShown && visible && !busy && rootView.getWidth() > 0;
        layoutShown = true;
        if (!animate) {
            showPanes(name);
            return;
        }
        long start = SystemClock.uptimeMillis();
        if ("dash".equals(previous)) {
            // Zooms out of the card only if the target has one on the dashboard; otherwise the
            // code falls through to the cross-fade.
            final RectF bounds = cardBounds(name);
            if (bounds != null) {
                // busy stays set until the new layout has drawn, blocking other switches and
                // dashboard rearrangement meanwhile.
                busy = true;
                // The dashboard stays on screen as a picture while the new layout lays out, then a
                // picture of the new layout grows out of the card (CardZoomAction).
                ImageView under = createPicture(rootView);
                // The time taken to snapshot the screen is handed to CardZoomAction.
                long loadMs = SystemClock.uptimeMillis() - start;
                showPanes(name);
                final CardZoomAction zoom = new CardZoomAction(under, this, content, bounds, name, loadMs);
                afterLayout(content, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        busy = false;
                        zoom.invoke();
                        return Unit.INSTANCE;
                    }
                });
                return;
            }
        } else if ("dash".equals(name)) {
            busy = true;
            // A picture of the layout being left shrinks back onto its card (BackTransitionAction).
            ImageView top = createPicture(content);
            // Snapshot time, passed on to BackTransitionAction like loadMs above.
            long snapMs = SystemClock.uptimeMillis() - start;
            if (top == null) {
                // Without a picture the content is hidden instead.
                content.setAlpha(0f);
            }
            showPanes(name);
            final BackTransitionAction back = new BackTransitionAction(this, previous, top, content, snapMs);
            afterLayout(rootView, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    busy = false;
                    back.invoke();
                    return Unit.INSTANCE;
                }
            });
            return;
        }
        // Any other switch, including dash to a layout without a card, cross-fades.
        crossFade(name);
    }

    /** Cross-fades from a picture of the screen to the new layout; RemovePageAction ends it. */
    private void crossFade(String name) {
        // A zero-size or failed snapshot switches at once with no animation.
        Bitmap bitmap = snapshot(rootView);
        if (bitmap == null) {
            showPanes(name);
            return;
        }
        busy = true;
        final ImageView preview = new ImageView(this);
        preview.setImageBitmap(bitmap);
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        final FrameLayout previewFrame = new FrameLayout(this);
        previewFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // The picture covers pageView, which is brought to the front above the new panes.
        pageView.addView(previewFrame, new FrameLayout.LayoutParams(-1, -1));
        pageView.setAlpha(1f);
        pageView.setVisibility(View.VISIBLE);
        pageView.bringToFront();
        // The scrim is hidden for the transition.
        overlayView.setVisibility(View.GONE);
        showPanes(name);
        final RemovePageAction end = new RemovePageAction(pageView, previewFrame, null, this);
        // Fading the picture over 350 ms reveals the new layout already laid out beneath it.
        pageView.animate().alpha(0f).setDuration(350L).withEndAction(new Runnable() {
            @Override
            public void run() {
                end.invoke();
                // Frees the snapshot bitmap once the fade ends.
                removePicture(preview, CarActivity.this);
            }
        }).start();
        logEvent("fade to " + name);
    }

    /** Layout chosen on this screen: remembered over the phone's one and sent to the phone. */
    public void openPage(String title) {
        if (title == null || title.length() == 0) {
            return;
        }
        // cycle clears the local choice and restarts the slideshow from the layout on screen.
        if ("cycle".equals(title)) {
            layoutOverride = null;
            cycleIndex = -1;
            cycleSwitchedAt = 0L;
        } else {
            // Any other key becomes the local choice that applyStateLayout prefers over the
            // phone's.
            layoutOverride = title;
        }
        ScreenService s = service;
        // Sent only while linked; a failure to build or send is logged and the local switch goes
        // ahead.
        if (s != null && s.linked) {
            try {
                ScreenService.post$default(s, "/layout", new JSONObject().put("layout", title), null, 12);
            } catch (Exception e) {
                Log.w(TAG, "layout not sent: " + e);
            }
        }
        // The local switch happens whether or not the phone was told.
        applyLayout(title);
        refreshControls();
    }

    public void switchLayout(String name) {
        openPage(name);
    }

    /** A tap on a dashboard card opens that pane's layout. */
    public void selectPane(String name) {
        openPage(name);
    }

    /** currentLayout is kept on every switch; this only re-reads it from the views. */
    public void syncCurrentLayout() {
        if (dashboard != null && dashboard.getVisibility() == View.VISIBLE) {
            currentLayout = "dash";
        }
    }

    /** Steps through the layouts offered now (CarClickListener 0 and 1). */
    public void changePage(int step) {
        JSONObject state = service != null ? service.navState : null;
        List<String> keys = new ArrayList<String>();
        for (String key : LAYOUTS) {
            if (!"cycle".equals(key) && available(key, state)) keys.add(key);
        }
        int i = keys.indexOf(currentLayout);
        // Java's remainder keeps the sign, so a negative result is wrapped: with five keys, step
        // -1 from index 0 gives -1 and then 4, and step +1 from index 4 gives 0. A layout not in
        // the list counts as index 0.
        int next = ((i < 0 ? 0 : i) + step) % keys.size();
        if (next < 0) next += keys.size();
        openPage(keys.get(next));
    }

    private View paneFor(String key) {
        // both uses the map pane, its music part being the music bar; dash and cycle have no pane
        // and give null.
        if ("map".equals(key) || "both".equals(key)) return mapPane;
        if ("music".equals(key)) return musicPane;
        if ("obd".equals(key)) return obdPane();
        if ("clock".equals(key)) return clockPane();
        if ("photos".equals(key)) return photoFrame;
        if ("compass".equals(key)) return compassHolder.getValue();
        if ("mirror".equals(key)) return mirrorPane;
        return null;
    }

    /** Cards on the dashboard, in the order of prefs link/dashOrder. */
    private List<String> dashKeys(JSONObject state) {
        ScreenService s = service;
        boolean linked = s != null && s.linked;
        // A comma list in prefs sets the card order; keys it leaves out follow in the default
        // order.
        String order = getSharedPreferences("link", 0).getString("dashOrder", "");
        List<String> keys = new ArrayList<String>();
        if (order != null && order.length() > 0) {
            keys.addAll(Arrays.asList(order.split(",")));
        }
        for (String key : new String[]{"map", "music", "obd", "clock", "photos", "compass"}) {
            // Compared before trimming, so an entry with spaces lets the default key be added
            // again; the check at the end removes such duplicates.
            if (!keys.contains(key)) keys.add(key);
        }
        List<String> shown = new ArrayList<String>();
        for (String key : keys) {
            // Entries are trimmed, so " map" counts as map.
            key = key.trim();
            boolean ok;
            if ("map".equals(key)) ok = linked || (s != null && s.direct && s.internetReachable);
            else if ("music".equals(key)) ok = linked;
            else if ("obd".equals(key)) ok = obdTileCount(state) > 0 || (s != null && s.direct);
            else if ("photos".equals(key)) ok = photosAvailable(state);
            else if ("compass".equals(key)) ok = hasCompass(state);
            else ok = "clock".equals(key);
            // Unknown keys are dropped and clock is always kept; for example order "obd,clock"
            // with no link, no tiles and no direct mode starts the list with clock.
            if (ok && !shown.contains(key)) shown.add(key);
        }
        return shown;
    }

    private boolean photosAvailable(JSONObject state) {
        ScreenService s = service;
        // In direct mode photos come from the internet or the local photo list; otherwise the
        // phone must report at least one photo.
        if (s != null && s.direct) {
            return s.internetReachable || !s.photoList.isEmpty();
        }
        JSONObject p = state != null ? state.optJSONObject("photos") : null;
        return p != null && p.optInt("count", 0) > 0;
    }

    /** Puts each pane where the layout needs it: on the dashboard, full size, or out of sight. */
    private void showPanes(String name) {
        String previous = currentLayout;
        // Set first so the helpers called below read the new layout.
        currentLayout = name;
        boolean dash = "dash".equals(name);
        JSONObject state = service != null ? service.navState : null;
        // Only the dashboard has cards; other layouts get an empty list.
        List<String> cards = dash ? dashKeys(state) : new ArrayList<String>();
        List<View> order = new ArrayList<View>();
        for (String key : PANES) {
            View pane = paneFor(key);
            // A card pane goes into the dashboard and shows; every other pane goes back to
            // mainArea and shows only if the layout is its own.
            if (dash && cards.contains(key)) {
                movePane(pane, dashboard);
                pane.setVisibility(View.VISIBLE);
            } else {
                movePane(pane, mainArea);
                // both shows the map pane; its music part comes from the music bar below.
                boolean show = key.equals(name) || ("both".equals(name) && "map".equals(key));
                pane.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        for (String key : cards) {
            order.add(paneFor(key));
        }
        // The dashboard receives its panes in card order.
        dashboard.setOrder(order);
        dashboard.setVisibility(dash ? View.VISIBLE : View.GONE);
        tileFrame.setVisibility(dash && cardsEnabled ? View.VISIBLE : View.GONE);
        obdStrip().setVisibility(dash ? View.VISIBLE : View.GONE);
        musicBar.setVisibility("both".equals(name) || "music".equals(name) ? View.VISIBLE : View.GONE);
        dashButton.setVisibility(dash ? View.GONE : View.VISIBLE);
        // Kept above the panes that movePane may have just re-added.
        controlsRow.bringToFront();
        setControlsShown(false);
        // True on the obd layout and on a dashboard with an OBD card.
        obdVisible = "obd".equals(name) || cards.contains("obd");
        mirrorStatus.setVisibility(View.GONE);
        showFabMenu(false);
        updateStatusFrame();
        updateLayoutButtons(state);
        // Clears the cache key so the grid redraws for its new place and size.
        lastHudText = "";
        renderObd();
        updatePhotos();
        updateSensor();
        restartMirror(this);
        // Card play buttons come back fully opaque and fade again after 3 s.
        if (dash) {
            for (ImageButton b : new ImageButton[]{photosPlayButton, centerButton}) {
                if (b != null) b.setAlpha(1f);
            }
            handler.removeCallbacks(fadeCardButtonsTask);
            handler.postDelayed(fadeCardButtonsTask, 3000L);
        }
        if ("mirror".equals(name)) {
            // Posted through the pane instead of run now, so it runs after this switch has been
            // applied.
            mirrorPane.post(new CarActivityTask(this, 0));
        }
        // Only real changes go into the timing log.
        if (!name.equals(previous)) {
            logEvent("layout " + previous + " -> " + name);
        }
    }

    private void movePane(View pane, ViewGroup target) {
        ViewGroup parent = (ViewGroup) pane.getParent();
        // Already in place: nothing to do.
        if (parent == target) {
            return;
        }
        if (parent != null) {
            parent.removeView(pane);
        }
        if (target == mainArea) {
            // Below the floating controls, which stay the last child.
            target.addView(pane, 0, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // On the dashboard the pane is appended; showPanes passes the card order separately
            // through setOrder.
            target.addView(pane, new ViewGroup.LayoutParams(-1, -1));
        }
    }

    /** Re-lays the dashboard when the set of cards changed (OBD tiles came, phone linked…). */
    private void arrangeDashboard() {
        List<String> cards = dashKeys(service != null ? service.navState : null);
        List<View> order = new ArrayList<View>();
        for (String key : cards) order.add(paneFor(key));
        List<View> shown = new ArrayList<View>();
        for (int i = 0; i < dashboard.getChildCount(); i++) shown.add(dashboard.getChildAt(i));
        // Compares sets only: a different count or a missing pane rebuilds the dashboard, while
        // the same panes in another order do not. For example a new link adds the music card and
        // triggers showPanes.
        if (shown.size() != order.size() || !shown.containsAll(order)) {
            showPanes("dash");
        }
    }

    /** The ✕ and pause buttons of the top row follow the layout and the slideshow. */
    private void updateLayoutButtons(JSONObject state) {
        // The pause button shows only while the phone's slideshow is followed, that is with no
        // local override.
        boolean cycling = layoutOverride == null && state != null && "cycle".equals(state.optString("layout"));
        layoutPauseButton.setVisibility(cycling ? View.VISIBLE : View.GONE);
        dashButton.setVisibility("dash".equals(currentLayout) ? View.GONE : View.VISIBLE);
    }

    /** "Waiting for the phone" in place of a layout that needs the phone while it is away. */
    private void updateStatusFrame() {
        ScreenService s = service;
        boolean linked = s != null && s.linked;
        // The map, both, music and mirror layouts need the phone; direct mode with internet
        // exempts all but mirror. For example map, unlinked, direct with internet: the map shows.
        boolean needsPhone = ("map".equals(currentLayout) || "both".equals(currentLayout)
                || "music".equals(currentLayout) || "mirror".equals(currentLayout))
                && !linked && !(s != null && s.direct && s.internetReachable && !"mirror".equals(currentLayout));
        if (statusBig != null) {
            statusBig.setText(s == null ? "Starting…" : "Waiting for the phone…");
        }
        // One of the frame and the layout area shows, never both.
        statusFrame.setVisibility(needsPhone ? View.VISIBLE : View.GONE);
        mainArea.setVisibility(needsPhone ? View.GONE : View.VISIBLE);
    }

    /** Screen rectangle of a layout's dashboard card, or null when it has none on screen. */
    public RectF cardBounds(String name) {
        View pane = paneFor(name);
        // Only a visible card with a measured width on a visible dashboard has bounds.
        if (pane == null || dashboard == null || pane.getParent() != dashboard
                || dashboard.getVisibility() != View.VISIBLE || pane.getVisibility() != View.VISIBLE
                || pane.getWidth() == 0) {
            return null;
        }
        // Offset of the dashboard in its parent plus the card's offset in the dashboard, with
        // width and height scaled; for example dashboard at (0, 60) and a 400 by 300 card at (400,
        // 0) give (400, 60, 800, 360).
        float left = dashboard.getLeft() + pane.getLeft();
        float top = dashboard.getTop() + pane.getTop();
        return new RectF(left, top, left + pane.getWidth() * pane.getScaleX(), top + pane.getHeight() * pane.getScaleY());
    }

    /** A picture of a view laid over the screen at the view's place, or null. */
    public ImageView createPicture(View card) {
        // A view that cannot be drawn to a bitmap gives no picture.
        Bitmap bitmap = snapshot(card);
        if (bitmap == null) {
            return null;
        }
        ImageView picture = new ImageView(this);
        picture.setImageBitmap(bitmap);
        picture.setScaleType(ImageView.ScaleType.FIT_XY);
        int[] at = new int[2];
        int[] rootAt = new int[2];
        card.getLocationInWindow(at);
        rootView.getLocationInWindow(rootAt);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(card.getWidth(), card.getHeight(), Gravity.TOP | Gravity.START);
        // Window positions become margins inside rootView; a card at (410, 120) in a root at (10,
        // 20) gets margins 400 and 100.
        lp.leftMargin = at[0] - rootAt[0];
        lp.topMargin = at[1] - rootAt[1];
        // Added last, so the picture lies over everything else in the root.
        rootView.addView(picture, lp);
        return picture;
    }

    private static Bitmap snapshot(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        // An unmeasured view has no picture.
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 1280 by 720 view takes about 3.7 MB.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Runs fn once the view has drawn twice (PreDrawListener), or after 1.2 s at the latest. */
    private void afterLayout(View view, Function0<Unit> fn) {
        // fn is wrapped once with a boolean flag and the wrapper is shared by both triggers below.
        final KeypadCallback once = new KeypadCallback(new Ref.BooleanRef(), fn);
        // PreDrawListener gets a counter, the view and the wrapped fn.
        view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(new Ref.IntRef(), view, once));
        // Forces a draw so the pre-draw listener is called.
        view.invalidate();
        // The 1.2 s post is the fallback if the view never draws.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                once.invoke();
            }
        }, 1200L);
    }

    /** Timing log of the layout transitions. */
    public void logEvent(String msg) {
        // Also written to the system log under the CarCycle tag.
        Log.i("CarCycle", msg);
        synchronized (timingLog) {
            // Oldest entries leave first once there are more than 20.
            timingLog.addLast(msg);
            while (timingLog.size() > 20) timingLog.removeFirst();
        }
    }

    private void dismissLayoutPopup() {
        // Falls back to popup when layoutPopup is already cleared.
        PopupWindow p = layoutPopup != null ? layoutPopup : popup;
        if (p != null && p.isShowing()) {
            p.dismiss();
        }
        // All names are cleared even if nothing was showing.
        clearLayoutPopup();
    }

    private void clearLayoutPopup() {
        layoutPopup = null;
        popup = null;
        popupWindow = null;
        menuPopup = null;
        popupView = null;
        playPauseButton = null;
    }

    // =======================================================================================
    // Screen frame: top row, side panel, menus, modes
    // =======================================================================================

    /** The top row's height changed (CarLayoutChangeListener 0): its icons follow it. */
    public void onHeightChanged(int h) {
        // At least 24 dp, else 4 dp less than the row; for example a 60 px row at density 2 gives
        // max(48, 52) = 52 px.
        int icon = Math.max(dp(24), h - dp(4));
        View anchor = findViewById(R.id.mirrorSwitch);
        ViewGroup.LayoutParams lp = anchor.getLayoutParams();
        // Changed only when different, since setLayoutParams asks for another layout pass that
        // calls this again.
        if (lp.width != icon) {
            lp.width = icon;
            lp.height = icon;
            anchor.setLayoutParams(lp);
        }
    }

    /** The top row was laid out (CarLayoutChangeListener 3): its update runs after the pass. */
    public void updateLayout() {
        displayPending = true;
        // Posted so the fitting runs after the current layout pass has finished.
        handler.post(new CarActivityTask(this, 11));
    }

    /** Fits the top row: the mileage gives way when the row is too narrow for everything. */
    public void updateDisplay() {
        displayPending = false;
        // Width inside the row's padding.
        int free = topRow.getWidth() - topRow.getPaddingLeft() - topRow.getPaddingRight();
        int used = 0;
        for (int i = 0; i < topRow.getChildCount(); i++) {
            View child = topRow.getChildAt(i);
            // The status line is left out of the sum; every other visible child counts.
            if (child != statusLine && child.getVisibility() == View.VISIBLE) used += child.getWidth();
        }
        // Less than 120 dp to spare hides the mileage; for example 800 free and 720 used at
        // density 1 leaves 80 and hides it.
        if (mileageView.getVisibility() == View.VISIBLE && free > 0 && free - used < dp(120)) {
            mileageView.setVisibility(View.GONE);
        }
    }

    public View getPanel() {
        return panelView;
    }

    /** Side panel (layouts and settings) with its scrim. */
    public void setPanelVisible(boolean show) {
        panelView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The scrim stays hidden while a transition runs.
        overlayView.setVisibility(show && !busy ? View.VISIBLE : View.GONE);
        if (show) {
            // Scrim first, then the panel, so the panel ends on top.
            overlayView.bringToFront();
            panelView.bringToFront();
            updatePanelInfo();
        }
    }

    public void showPanel(boolean show) {
        setPanelVisible(show);
    }

    public void openPanel() {
        setPanelVisible(true);
    }

    /** Connect panel; closing it outside direct mode also closes the start screen. */
    public void setPanelOpen(boolean open) {
        panelOpen = open;
        // The request flag follows the panel so refreshStatus does not reopen it.
        connectPanelVisible = open;
        if (!open) {
            pinKeys.setVisibility(View.GONE);
            if (startScreen.getVisibility() == View.VISIBLE) {
                // Closing also closes the start screen whenever it shows.
                closeStartScreen();
            }
        }
        refreshStatus();
        // refreshControls applies panelOpen to the panel's visibility.
        refreshControls();
    }

    private void openConnectPanel() {
        // Only a request; refreshStatus opens the panel and starts a scan.
        connectPanelVisible = true;
        connectPanel.bringToFront();
        refreshStatus();
    }

    /** Closes the tiles, volume, side and link overlays and the query box (CarClickListener 19). */
    public void closeOverlay() {
        closeOverlays();
    }

    private boolean closeOverlays() {
        boolean closed = false;
        // The query box counts as an overlay too.
        View[] overlays = {tilesPanel, volumePanel, panelView, linkMenu, findViewById(R.id.queryInput)};
        for (View v : overlays) {
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                closed = true;
            }
        }
        overlayView.setVisibility(View.GONE);
        // Cancels the tiles panel's pending hide.
        handler.removeCallbacks(hideTilesTask);
        // The connect panel closes through setPanelOpen, which also closes a showing start screen.
        if (panelOpen) {
            setPanelOpen(false);
            closed = true;
        }
        // Tells onBackPressed whether anything was closed.
        return closed;
    }

    /** Dashboard cards drawn as cards (frame and outlines) or plain (CarClickListener 4). */
    public void updateCards() {
        tileFrame.setVisibility("dash".equals(currentLayout) && cardsEnabled ? View.VISIBLE : View.GONE);
        // Plain mode puts black behind the cards, card mode a dark grey.
        dashboard.setBackgroundColor(cardsEnabled ? 0xFF0B0E12 : 0xFF000000);
        dashboard.invalidate();
    }

    /** Compact hides the bottom dock and notice line; expanded gives the music bar more room. */
    public void applyModes() {
        dockRow.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) musicBar.getLayoutParams();
        float weight = expandedMode && !compactMode ? 2f : 1f;
        // The weight matters only while the bar's height is 0, so other layout params are left
        // alone; it is set only when it changes.
        if (lp.height == 0 && lp.weight != weight) {
            lp.weight = weight;
            musicBar.setLayoutParams(lp);
        }
        if (compactMode) {
            // Leaving compact mode lets renderNotice show the line again on the refresh below.
            noticeLine.setVisibility(View.GONE);
        }
        // A full redraw applies the new sizes and the notice.
        refresh();
    }

    public void openMenu() {
        // Runs the layouts button's own click listener.
        findViewById(R.id.mirrorSwitch).performClick();
    }

    /** The menu button: opens or closes the side panel. */
    public void onMenuClicked() {
        setPanelVisible(panelView.getVisibility() != View.VISIBLE);
    }

    /** OBD quick menu: HUD, pause, readings, adapter, log and web share. */
    public void openQuickMenu() {
        // A one-element array lets listeners made before the dialog reach it once it is shown.
        final AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(12), dp(20), dp(8));
        TextView hud = quickItem(col, "");
        updateHudLabel(hud, this);
        hud.setOnClickListener(new CarActivityClickListener(this, hud, 3));
        TextView pause = quickItem(col, obdPaused ? "Play the OBD readings" : "Pause the OBD readings");
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) obdPauseButton.getValue()).performClick();
                // The pause entry clicks the OBD pause button, then closes the dialog.
                dialog[0].dismiss();
            }
        });
        TextView readings = quickItem(col, "Choose the readings");
        final CarPaneAction pick = new CarPaneAction(this, 3);
        readings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                pick.invoke();
            }
        });
        TextView adapter = quickItem(col, getString(R.string.obd_pick_title));
        // The adapter entry wraps ControlClickListener 12 in CarActivityClickListener kind 4.
        adapter.setOnClickListener(new CarActivityClickListener(new ControlClickListener(this, 12), this, 4));
        TextView share = quickItem(col, getString(R.string.obd_web_switch));
        share.setOnClickListener(new ControlClickListener(this, 7));
        TextView log = quickItem(col, getString(R.string.obd_log_title));
        // The service is taken when the menu opens; the log entry uses that one.
        final ScreenService s = service;
        log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                if (s != null && s.getObdController() != null) {
                    s.getObdController().showLogDialog(CarActivity.this);
                }
            }
        });
        // Only an OK button, with no listener, so it just closes the dialog.
        dialog[0] = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(col).setPositiveButton(android.R.string.ok, null).show();
    }

    private TextView quickItem(LinearLayout col, String label) {
        TextView item = new TextView(this);
        item.setText(label);
        item.setTextColor(Color.WHITE);
        item.setTextSize(18f);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setBackground(rippleBackground());
        // 52 dp rows, appended in order.
        col.addView(item, new LinearLayout.LayoutParams(-1, dp(52)));
        return item;
    }

    public void openSettings() {
        setPanelVisible(true);
    }

    /** A tap on the clock: its controls show, and hide again 4.5 s after the last tap. */
    public void onClockTouched() {
        showClockControls();
        handler.removeCallbacks(clockFadeTask);
        // 4.6 s is past refreshLayout's 4.5 s threshold, so the posted check finds the controls
        // idle and fades them.
        handler.postDelayed(clockFadeTask, 4600L);
    }

    private void showClockControls() {
        for (int id : new int[]{R.id.clock_controls, R.id.clock_settings}) {
            View v = findViewById(id);
            // Cancels a running fade whose end action would otherwise hide the view again.
            v.animate().cancel();
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
        }
    }

    private static void fadeOut(final View v) {
        // Views that are not visible are left alone.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        v.animate().alpha(0f).setDuration(400L).withEndAction(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
                // Alpha returns to 1 so the next show is opaque.
                v.setAlpha(1f);
            }
        }).start();
    }

    /** The 44 dp frame with the status message (CarPaneAction 9). */
    public View statusBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER);
        // Stored so updateStatusFrame can set its text.
        statusBig = new TextView(this);
        statusBig.setTextColor(Color.WHITE);
        statusBig.setTextSize(26f);
        statusBig.setGravity(Gravity.CENTER);
        bar.addView(statusBig);
        TextView hint = new TextView(this);
        hint.setText("Open the KalaamsCar app on the phone, on the same Wi-Fi as the car.");
        hint.setTextColor(0xFFB0BEC5);
        hint.setTextSize(16f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(24), dp(8), dp(24), 0);
        bar.addView(hint);
        // A tap anywhere on the frame opens the connect panel.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectPanel();
            }
        });
        return bar;
    }

    /** Ripple background of the round icon buttons. */
    public Drawable rippleBackground() {
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        // No content layer; the oval mask limits the ripple to a circle.
        return new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), null, mask);
    }

    /** Round "✕" background. */
    public Drawable closeBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0x4D1A1F26);
        // The stroke is at least 1 px even at low density.
        d.setStroke(Math.max(1, dp(1)), 0x4DFFFFFF);
        return d;
    }

    public View clockPane() {
        return clockPaneView;
    }

    public View obdPane() {
        return findViewById(R.id.obd_pane);
    }

    /** The OBD grid, which slides in every 4 s (CarTimerTask 0). */
    public View obdPanel() {
        return findViewById(R.id.obd_content);
    }

    /** The 44 dp strip above the dashboard cards, with the key OBD readings. */
    public View obdStrip() {
        // Built once; later calls return the same view.
        if (obdStripView == null) {
            obdStripView = new LinearLayout(this);
            obdStripView.setGravity(Gravity.CENTER);
            obdStripText = new TextView(this);
            obdStripText.setTextColor(0xFFE0E6EB);
            obdStripText.setTextSize(16f);
            obdStripText.setTypeface(Typeface.DEFAULT_BOLD);
            obdStripView.addView(obdStripText);
            // Hidden until showPanes shows it on the dashboard.
            obdStripView.setVisibility(View.GONE);
        }
        return obdStripView;
    }

    /** The view whose resize redraws the OBD tiles (CarLayoutChangeListener 5). */
    public View mirrorSurface() {
        return obdPanel();
    }

    /** Applies prefs link/infoOpacity (20..100 %) to the side panel and the map readings. */
    public void applyInfoOpacity() {
        int pct = getSharedPreferences("link", 0).getInt("infoOpacity", 50);
        // Clamped to 20..100 %; for example 10 gives 0.2 and 150 gives 1.0.
        float alpha = Math.max(20, Math.min(100, pct)) / 100f;
        // mutate keeps the alpha change from reaching other views sharing the drawable's state.
        // The panel and the navigation bar never drop below 0.6; at 50 % the panel gets 153 of
        // 255, the map box 0.5 and the bar 0.6.
        panelView.getBackground().mutate().setAlpha((int) (255 * Math.max(alpha, 0.6f)));
        mapObdBox.setAlpha(alpha);
        navBar.setAlpha(Math.max(alpha, 0.6f));
    }

    /** IME action of the query box (destination search) and of the PIN field. */
    public void submitInput() {
        EditText query = findViewById(R.id.queryInput);
        // && binds tighter than ||: the PIN is checked when its field has focus, or when the PIN
        // box shows while the query box does not.
        if (pinField.hasFocus() || pinBox.getVisibility() == View.VISIBLE && query.getVisibility() != View.VISIBLE) {
            checkPin();
            return;
        }
        String text = query.getText().toString().trim();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
        // The keyboard goes away and the query box hides even if nothing is sent.
        query.setVisibility(View.GONE);
        ScreenService s = service;
        // An empty query or no service sends nothing and shows no message.
        if (text.length() > 0 && s != null) {
            try {
                ScreenService.post$default(s, "/nav/start", new JSONObject().put("query", text), null, 12);
            } catch (Exception e) {
                Log.w(TAG, "search not sent: " + e);
            }
            showMessage("Route to " + text + "…");
        }
    }

    private void showMessage(String text) {
        // Zero lets refreshStatus stamp the time it first shows the message.
        messageStart = 0L;
        messageText = text;
        // The message lasts 5 s from now.
        messageExpiry = SystemClock.elapsedRealtime() + 5000L;
        refreshStatus();
    }

    // =======================================================================================
    // Clock
    // =======================================================================================

    /** A clock setting changed (ClockSettingsClickListener): the controls stay a little longer. */
    public void onSettingsChanged() {
        // Only white, design and smooth are copied to the start clock.
        startClockView.setWhite(clock.getWhite());
        startClockView.setDesign(clock.getDesign());
        startClockView.setSmooth(clock.getSmooth());
        onClockTouched();
    }

    public void restartIdleTimer() {
        // Restarts the 4.6 s wait before refreshLayout checks for idleness.
        handler.removeCallbacks(clockFadeTask);
        handler.postDelayed(clockFadeTask, 4600L);
    }

    /** The mirror pane changed size (CarActivityTask 14): fits the picture and the clock text. */
    public void updateClock() {
        // Refits the mirror picture, then runs the tick's updates at once.
        fitMirror();
        refreshScreen();
    }

    // =======================================================================================
    // OBD
    // =======================================================================================

    private static int obdTileCount(JSONObject state) {
        // Zero when the state, its obd block or its tiles are missing.
        JSONObject obd = state != null ? state.optJSONObject("obd") : null;
        JSONArray tiles = obd != null ? obd.optJSONArray("tiles") : null;
        return tiles != null ? tiles.length() : 0;
    }

    /** Draws the OBD grid: one page of tiles (text tiles or dials), HUD-mirrored when set. */
    public void showObd(JSONObject obd) {
        JSONArray tiles = obd != null ? obd.optJSONArray("tiles") : null;
        int count = tiles != null ? tiles.length() : 0;
        boolean full = "obd".equals(currentLayout);
        // Six tiles per page on the obd layout, two on the dashboard card.
        int perPage = full ? 6 : 2;
        // Page count rounds up and is at least 1: 7 tiles at 6 per page give (7 + 5) / 6 = 2, and
        // 0 tiles give 1.
        int pages = Math.max(1, (count + perPage - 1) / perPage);
        int page = Math.abs(obdSlideCount) % pages;
        // Dial style from the obd prefs, default "ring"; it is part of the cache key.
        String style = getSharedPreferences("obd", 0).getString("dialStyle", "ring");
        // The key covers everything the grid draws, so an unchanged key skips the rebuild further
        // down.
        StringBuilder key = new StringBuilder().append(full).append(obdHud).append(page).append(style);
        boolean breached = false;
        boolean speedBreached = false;
        String breachedName = null;
        StringBuilder strip = new StringBuilder();
        for (int i = 0; i < count; i++) {
            JSONObject t = tiles.optJSONObject(i);
            if (t == null) continue;
            // Each tile adds its id, value and breach flag to the key.
            key.append('|').append(t.optString("id")).append('=').append(t.opt("value")).append(t.optBoolean("breached"));
            if (t.optBoolean("breached")) {
                breached = true;
                if (breachedName == null) breachedName = t.optString("name");
                // Either speed id marks the breach as a speed breach, which picks the high beep.
                if ("speed".equals(t.optString("id")) || "SPDA".equals(t.optString("id"))) speedBreached = true;
            }
            // The strip shows the first two tiles, three spaces apart, each as name, value and
            // unit.
            if (i < 2) {
                if (strip.length() > 0) strip.append("   ");
                strip.append(t.optString("name")).append(' ').append(formatValue(t)).append(' ').append(t.optString("unit"));
            }
        }
        if (obd != null) {
            key.append(obd.optString("status"));
        }
        if (obdDot != null) {
            // The OBD dot is green when connected or once any tile exists; with no OBD object it
            // is hidden.
            if (obd != null) obdDot.setStatus("connected".equals(obd.optString("status")) || count > 0);
            else obdDot.hide();
        }
        // Makes sure obdStripText exists before its text is set.
        obdStrip();
        obdStripText.setText(strip.toString());
        TextView alarm = findViewById(R.id.alarm_flash);
        alarm.setText(breachedName != null ? breachedName : "");
        // The flashing name shows only on the full obd layout.
        alarm.setVisibility(full && breached ? View.VISIBLE : View.GONE);
        // The border blinks only while an OBD view is on screen.
        setAlertBlink(breached && obdVisible);
        // The OBD beep setting: a warning beep as the speed limit or the mileage minimum is breached
        // (the mileage by a tile, or the top-row mileage under the minimum).
        JSONObject obdSettings = obd != null ? obd.optJSONObject("settings") : null;
        // minMileage can only be above 0 when obd is non-null, and breaches need tiles, which need
        // obd too, so obd is non-null wherever warn is true.
        int minMileage = obdSettings != null ? obdSettings.optInt("minMileage") : 0;
        boolean warn = breached || (minMileage > 0 && obd.optInt("mileage") > 0 && obd.optInt("mileage") < minMileage);
        // Beeps only on entry into the warning state and only with the beep setting on.
        if (warn && !obdBreachBeeped && obd.optBoolean("beep")) {
            Beeper.playSamples((short[]) (speedBreached ? Beeper.HIGH_BEEP : Beeper.LOW_BEEP).getValue());
        }
        // Remembers the state: warnings true, true, false, true beep on the first and the fourth.
        obdBreachBeeped = warn;
        // Same key as the last draw: the grid is left as it is.
        if (key.toString().equals(lastHudText)) {
            return;
        }
        lastHudText = key.toString();
        LinearLayout grid = (LinearLayout) obdPanel();
        grid.removeAllViews();
        // HUD mode mirrors the grid with scaleX -1.
        grid.setScaleX(obdHud ? -1f : 1f);
        obdPane().setBackgroundColor(obdHud ? Color.BLACK : 0xFF0B0E12);
        // Without tiles the grid shows a waiting text, and only then may polling start.
        if (count == 0) {
            TextView empty = new TextView(this);
            empty.setTextColor(0xFFB0BEC5);
            empty.setTextSize(20f);
            empty.setGravity(Gravity.CENTER);
            empty.setText(obdWaitingText(obd));
            grid.addView(empty, new LinearLayout.LayoutParams(-1, -1));
            updatePolling(obd);
            return;
        }
        // Readings exist, so polling stops.
        polling = false;
        int first = page * perPage;
        int last = Math.min(count, first + perPage);
        // The obd layout uses 3 columns for 5 or 6 tiles on the page, else 2; the card always uses
        // 2.
        int columns = full ? (last - first > 4 ? 3 : 2) : 2;
        LinearLayout row = null;
        for (int i = first; i < last; i++) {
            // A new row starts every columns tiles, each row taking an equal share of the height.
            if ((i - first) % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
            }
            JSONObject t = tiles.optJSONObject(i);
            // A null entry keeps its place with an empty view.
            View tile = t != null ? obdTile(t, style) : new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(tile, lp);
        }
        // The last row is padded to full width: 5 tiles in 3 columns start at 2 and add one
        // filler, while a full row adds none.
        for (int pad = (last - first) % columns; pad != 0 && pad < columns; pad++) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1f));
        }
    }

    private String obdWaitingText(JSONObject obd) {
        // Found adapters are listed first, then a tap hint.
        if (!obdAdapters.isEmpty()) {
            StringBuilder sb = new StringBuilder("OBD adapters found: ");
            for (int i = 0; i < obdAdapters.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(obdAdapters.get(i));
            }
            return sb.append("\nTap to choose one.").toString();
        }
        String status = obd != null ? obd.optString("status") : "";
        // Otherwise the status, or a default text when there is none.
        return status.length() > 0 ? "OBD: " + status : "No OBD readings yet";
    }

    /** Scans for OBD adapters every 8 s while the OBD view waits for readings (CarTimerTask 3). */
    private void updatePolling(JSONObject obd) {
        ScreenService s = service;
        boolean connected = obd != null && "connected".equals(obd.optString("status"));
        // Scans while an OBD view shows, the screen is in front, a service exists, the adapter is
        // not connected, and the phone is not the source (direct mode or no link).
        boolean want = obdVisible && visible && s != null && !connected && (s.direct || !s.linked);
        // Starts the loop only on the switch to polling.
        if (want && !polling) {
            polling = true;
            handler.removeCallbacks(pollLoop);
            handler.post(pollLoop);
        } else if (!want) {
            polling = false;
        }
    }

    private View obdTile(JSONObject t, String style) {
        String name = t.optString("name");
        String unit = t.optString("unit");
        // A tile without a colour draws in white.
        int colour = t.has("colour") ? t.optInt("colour", Color.WHITE) : Color.WHITE;
        boolean breached = t.optBoolean("breached");
        // ObdController gives a style (an AnalogDial style id) to the dial tiles only.
        if (t.optString("style").length() > 0 || AnalogDial.isDial(t.optString("id"))) {
            String id = t.optString("id");
            // Any id starting with RPM, in any case, uses the RPMA dial; for example "rpm2"
            // becomes "RPMA".
            AnalogDial dial = new AnalogDial(this, id.toUpperCase(Locale.ROOT).startsWith("RPM") ? "RPMA" : id, name, unit);
            dial.setStyle(style);
            dial.setColour(colour);
            dial.setLimit(t.optInt("limit", 0));
            // A missing or non-numeric value gives NaN and then a null target.
            double value = t.optDouble("value", Double.NaN);
            dial.setTarget(Double.isNaN(value) ? null : Double.valueOf(value));
            return dial;
        }
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        // Breached text tiles get a red background and a light red value.
        bg.setColor(breached ? 0xFF7F1D1D : 0xFF151A21);
        tile.setBackground(bg);
        TextView label = new TextView(this);
        label.setText(name.toUpperCase(Locale.ROOT));
        label.setTextColor(0xFFB0BEC5);
        label.setTextSize(14f);
        label.setGravity(Gravity.CENTER);
        tile.addView(label);
        TextView value = new TextView(this);
        value.setText(formatValue(t));
        value.setTextColor(breached ? 0xFFFFCDD2 : colour);
        // Values are larger on the full obd layout.
        value.setTextSize("obd".equals(currentLayout) ? 56f : 36f);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setGravity(Gravity.CENTER);
        tile.addView(value);
        TextView unitView = new TextView(this);
        unitView.setText(unit);
        unitView.setTextColor(0xFF90A4AE);
        unitView.setTextSize(14f);
        unitView.setGravity(Gravity.CENTER);
        tile.addView(unitView);
        return tile;
    }

    private static String formatValue(JSONObject t) {
        Object v = t.opt("value");
        if (!(v instanceof Number)) {
            // Non-numbers print as text; a missing value or JSON null gives "--".
            return v == null || v == JSONObject.NULL ? "--" : String.valueOf(v);
        }
        // Decimals clamp to 0..3; 12.34567 with decimals 5 prints "12.346", and with no decimals
        // "12".
        int decimals = Math.max(0, Math.min(3, t.optInt("decimals", 0)));
        return String.format(Locale.ROOT, "%." + decimals + "f", ((Number) v).doubleValue());
    }

    /** The OBD grid's container changed size (LayoutChangeListener, FocusDispatcher 0). */
    public void onObdGridResized(int value) {
        // Clearing the key forces the grid to rebuild at its new size.
        lastHudText = "";
        renderObd();
    }

    /** Fuel economy in the top row, coloured against prefs obd/minMileage. */
    public void updateMileage() {
        ScreenService s = service;
        JSONObject state = s != null ? s.navState : null;
        double mileage = state != null ? state.optDouble("mileage", Double.NaN) : Double.NaN;
        TextView view = (TextView) mileageView;
        // A missing, zero or negative value hides the view.
        if (Double.isNaN(mileage) || mileage <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        SharedPreferences obd = getSharedPreferences("obd", 0);
        int min = obd.getInt("minMileage", 0);
        // One decimal, such as "10.5 km/L".
        view.setText(String.format(Locale.ROOT, "%.1f km/L", mileage));
        // Below the minimum uses the bad colour; for example minimum 12 and 10.5 km/L is bad, and
        // a minimum of 0 never is.
        view.setTextColor(min > 0 && mileage < min ? obd.getInt("colourBad", 0xFFFF5252) : obd.getInt("colourOk", 0xFF69F0AE));
        view.setVisibility(View.VISIBLE);
    }

    /** OBD tiles shown over the map: prefs link/mapObdIds while link/mapObd is on, at most 2. */
    public Iterable<JSONObject> buildTiles(JSONObject navState) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        SharedPreferences link = getSharedPreferences("link", 0);
        // The map box stays empty while the setting is off.
        if (!link.getBoolean("mapObd", false)) {
            return out;
        }
        String ids = link.getString("mapObdIds", "");
        // Ids are matched as stored, without trimming.
        List<String> chosen = ids == null || ids.length() == 0 ? new ArrayList<String>() : Arrays.asList(ids.split(","));
        JSONObject obd = navState != null ? navState.optJSONObject("obd") : null;
        JSONArray tiles = obd != null ? obd.optJSONArray("tiles") : null;
        // Tiles are taken in the state's order, not in the order of the chosen ids, and at most
        // two.
        for (int i = 0; tiles != null && i < tiles.length() && out.size() < 2; i++) {
            JSONObject t = tiles.optJSONObject(i);
            if (t != null && chosen.contains(t.optString("id"))) out.add(t);
        }
        return out;
    }

    private void setAlertBlink(boolean blink) {
        View frame = alertView();
        if (blink) {
            // Starts only on the switch to blinking, so repeated calls do not restart the loop.
            if (!alertBlink) {
                GradientDrawable border = new GradientDrawable();
                // An 8 dp red stroke with no fill frames the screen.
                border.setStroke(dp(8), 0xFFFF1744);
                frame.setBackground(border);
                frame.setVisibility(View.VISIBLE);
                frame.bringToFront();
                alertBlink = true;
                handler.removeCallbacks(alertLoop);
                handler.post(alertLoop);
            }
        } else if (alertBlink) {
            alertBlink = false;
            // Turning off hides the frame.
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * Adapters found by the scan (DispatchTask 14; ScreenService.ObdAdapterScan lists them as
     * (label, target) pairs); the waiting OBD view names them and a tap opens the picker.
     */
    public void showAdapters(List list) {
        // A result ends the pending adapter scan.
        pollRunning = false;
        List<String> labels = new ArrayList<String>();
        if (list != null) {
            for (Object o : list) {
                // A pair contributes its first part as the label; other objects their string form.
                if (o instanceof Pair) labels.add(String.valueOf(((Pair) o).getFirst()));
                else if (o != null) labels.add(String.valueOf(o));
            }
        }
        obdAdapters = labels;
        // Clearing the key makes showObd redraw the waiting text with the new names.
        lastHudText = "";
        renderObd();
    }

    // =======================================================================================
    // Map, compass, voice
    // =======================================================================================

    private void renderMap(JSONObject state) {
        ScreenService s = service;
        JSONObject nav = state != null ? state.optJSONObject("nav") : null;
        JSONObject loc = state != null ? state.optJSONObject("location") : null;
        // The position is looked for in the state's location, then the nav block's location, then
        // the nav block itself when it has lat.
        if (loc == null && nav != null) loc = nav.optJSONObject("location");
        if (loc == null && nav != null && nav.has("lat")) loc = nav;
        boolean night = state != null && (state.optBoolean("night") || (nav != null && nav.optBoolean("night")));
        // Tiles come from the phone while linked; without it the map keeps its own default source.
        String gateway = s != null && s.linked && s.phoneLink != null ? s.phoneLink.gatewayUrl : null;
        // The key adds "#night" to the gateway at night, so a day/night switch counts as a change.
        String base = gateway != null ? gateway + (night ? "#night" : "") : "";
        if (!base.equals(tileBase)) {
            tileBase = base;
            if (gateway != null) {
                // A new provider is set only while a gateway exists.
                map.setTileUrl(new TileUrlProvider(night, gateway));
            }
        }
        map.getRenderer().setNight(night);
        // Night tiles are kept apart from day ones (the cache wipes its night folder on start).
        map.getRenderer().getTiles().mode = night ? "night" : "day";
        boolean hasFix = false;
        // The phone's position when its state has one, else the car's own GPS fix.
        android.location.Location carFix = s != null ? s.lastLocation : null;
        LatLng at = null;
        double bearing = Double.NaN;
        double speedKmh = 0;
        // Speed arrives in metres per second and becomes km/h: 10 m/s gives 36.
        if (loc != null && loc.has("lat") && loc.has("lon")) {
            at = new LatLng(loc.optDouble("lat"), loc.optDouble("lon"));
            bearing = loc.optDouble("bearing", Double.NaN);
            speedKmh = loc.optDouble("speed", 0) * 3.6;
        } else if (carFix != null) {
            at = new LatLng(carFix.getLatitude(), carFix.getLongitude());
            // The car's fix adds bearing and speed only when it has them.
            if (carFix.hasBearing()) bearing = carFix.getBearing();
            if (carFix.hasSpeed()) speedKmh = carFix.getSpeed() * 3.6;
        }
        // The route (service.items), taken again only when the phone sends another one.
        List items = s != null ? s.route : null;
        // Compared by identity: the same list object from the service skips the rebuild.
        if (items != mapMotion.points) {
            mapMotion.points = items;
            List<LatLng> route = new ArrayList<LatLng>();
            if (items != null) {
                for (Object p : items) {
                    // Entries that are not LatLng are skipped.
                    if (p instanceof LatLng) route.add((LatLng) p);
                }
            }
            // An empty route clears the drawn route.
            map.getRenderer().setRoute(route.isEmpty() ? null : route);
            // Route following: the route in local metres, which each glide frame snaps to.
            mapMotion.listener = route.size() >= 2 ? new RoutePath(route) : null;
        }
        // The glide follows the route only while guidance is active.
        mapMotion.running = nav != null && nav.optBoolean("active");
        if (at != null) {
            // A NaN bearing is passed as null.
            glideTo(at, Double.isNaN(bearing) ? null : Float.valueOf((float) bearing), speedKmh);
            hasFix = true;
        }
        // The pill shows only while the map pane is visible without a position.
        gpsPill.setVisibility(!hasFix && mapPane.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // Navigation bar: the instruction while guidance runs; the map ends above the bar.
        boolean active = nav != null && (nav.optBoolean("active") || nav.optString("instruction").length() > 0);
        // The instruction falls back to the nav block's "text".
        String instruction = nav != null ? nav.optString("instruction", nav.optString("text")) : "";
        String distance = nav != null ? nav.optString("distance") : "";
        // For 10 s after a reroute request the text says "Rerouting…".
        if (SystemClock.elapsedRealtime() - rerouteTime < 10000L) {
            instruction = "Rerouting…";
        }
        ((TextView) byTag("navText")).setText(distance.length() > 0 ? distance + "  " + instruction : instruction);
        // The bar shows while guidance is active or an instruction exists.
        navBar.setVisibility(active ? View.VISIBLE : View.GONE);
        // The start button shows for a ready route while guidance is not running.
        byTag("navStart").setVisibility(!active && nav != null && nav.optBoolean("route") ? View.VISIBLE : View.GONE);
        // Before the bar is laid out its top is 0, and the whole map counts as visible.
        Rect area = active && navBar.getTop() > 0 ? new Rect(0, 0, map.getWidth(), navBar.getTop()) : null;
        map.getRenderer().setVisibleArea(area);
        map.invalidate();
    }

    /**
     * Glides the drawn position from where it is now to a new fix over a second; each frame
     * (AdvanceTask 4) snaps it to the route, turns the map along the route and asks for the next.
     */
    private void glideTo(LatLng at, Float bearing, double speedKmh) {
        TileMapAnimator motion = mapMotion;
        // Bearing and speed are updated on every fix.
        motion.rotation = bearing;
        motion.speed = speedKmh;
        // A new target starts a glide from where the map is drawn now; the first fix has no start
        // point.
        if (!at.equals(motion.toPoint)) {
            long now = SystemClock.uptimeMillis();
            motion.fromPoint = motion.toPoint == null ? null : motion.pointAt(now);
            motion.toPoint = at;
            motion.startTime = now;
        }
        // Removes the pending frame before posting, so at most one frame callback waits at a time.
        map.removeCallbacks(motion.updater);
        map.postOnAnimation(motion.updater);
    }

    /** Redraws the OBD readings chosen for the map (DialogClickListener 0 after saving them). */
    public void applyMapObd() {
        // Called before buildMap has run, it does nothing.
        if (mapObdBox == null) {
            return;
        }
        mapObdBox.removeAllViews();
        ScreenService s = service;
        // Rebuilt from scratch each time, at most two lines.
        for (JSONObject t : buildTiles(s != null ? s.navState : null)) {
            TextView line = new TextView(this);
            line.setTextColor(t.optBoolean("breached") ? 0xFFFF8A80 : Color.WHITE);
            line.setTextSize(18f);
            line.setTypeface(Typeface.DEFAULT_BOLD);
            line.setText(t.optString("name") + "  " + formatValue(t) + " " + t.optString("unit"));
            mapObdBox.addView(line);
        }
        // Shown only with readings.
        mapObdBox.setVisibility(mapObdBox.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The compass gauge (CarPaneAction 10), made on first use. */
    public CompassGauge compass() {
        // Built once by CarPaneAction 10 and cached.
        if (compassGauge == null) {
            compassGauge = (CompassGauge) new CarPaneAction(this, 10).invoke();
        }
        return compassGauge;
    }

    private void renderCompass(JSONObject state) {
        if (compassGauge == null) {
            return;
        }
        JSONObject loc = state != null ? state.optJSONObject("location") : null;
        // Above 2 m/s (7.2 km/h) with a bearing, the GPS heading is applied and its time stamped.
        if (loc != null && loc.optDouble("speed", 0) > 2.0 && loc.has("bearing")) {
            // A moving GPS bearing wins over the sensor for 5 s.
            lastHeadingOverride = SystemClock.elapsedRealtime();
            heading = (float) loc.optDouble("bearing");
            compassGauge.setHeading(heading);
        }
        JSONObject obd = state != null ? state.optJSONObject("obd") : null;
        JSONArray tiles = obd != null ? obd.optJSONArray("tiles") : null;
        Integer speed = null;
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            JSONObject t = tiles.optJSONObject(i);
            // The last tile whose id contains SPEED with a numeric value wins; none gives null.
            if (t != null && t.optString("id").toUpperCase(Locale.ROOT).contains("SPEED") && t.opt("value") instanceof Number) {
                speed = ((Number) t.opt("value")).intValue();
            }
        }
        compassGauge.setObdSpeed(speed);
        double mileage = state != null ? state.optDouble("mileage", Double.NaN) : Double.NaN;
        // Mileage is rounded to a whole number, so 12.6 gives 13; a missing value gives null.
        compassGauge.setObdMileage(Double.isNaN(mileage) ? null : Integer.valueOf((int) Math.round(mileage)));
    }

    /** The rotation sensor feeds the compass only while the compass is on screen. */
    private void updateSensor() {
        if (rotationListener == null || sensorManager == null) {
            return;
        }
        // Registered only while the screen is in front and the gauge is on screen.
        boolean want = visible && compassGauge != null && compassGauge.isShown();
        if (want && !sensorRegistered) {
            // A failed registration leaves the flag false, so the next call tries again.
            sensorRegistered = sensorManager.registerListener(rotationListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        } else if (!want && sensorRegistered) {
            sensorManager.unregisterListener(rotationListener);
            sensorRegistered = false;
        }
    }

    public void updateVoiceButton() {
        ((TextView) byTag("navVoice")).setText(voiceOn ? "Voice on" : "Voice off");
    }

    // =======================================================================================
    // Media: music bar, tiles panel, volume
    // =======================================================================================

    private void renderMusic(JSONObject state) {
        JSONObject music = state != null ? state.optJSONObject("music") : null;
        JSONObject item = music != null ? music.optJSONObject("item") : null;
        String title = item != null ? item.optString("title") : "";
        // Artist falls back to the subtitle.
        String artist = item != null ? item.optString("artist", item.optString("subtitle")) : "";
        if (item == null) {
            // No item shows the nothing-playing text with an empty artist.
            title = getString(R.string.nothing_playing);
        }
        carViews.titleView.setText(title);
        carViews.artistView.setText(artist);
        ((TextView) byTag("musicTitle")).setText(title);
        ((TextView) byTag("musicArtist")).setText(artist);
        musicPlaying = music != null && music.optBoolean("playing");
        musicPositionMs = music != null ? music.optLong("positionMs") : 0L;
        // Item duration first, then the music block's; music is non-null whenever item is.
        musicDurationMs = item != null ? item.optLong("durationMs", music.optLong("durationMs")) : 0L;
        // The tick extrapolates the position from this time.
        musicStateAt = SystemClock.elapsedRealtime();
        if (!seekDragging) {
            // Max is at least 1 second so an unknown duration still gives a valid bar.
            carViews.seekBar.setMax((int) Math.max(1, musicDurationMs / 1000));
            carViews.seekBar.setProgress((int) (musicPositionMs / 1000));
            carViews.progressText.setText(formatTime((int) (musicPositionMs / 1000)));
            carViews.timeText.setText(musicDurationMs > 0 ? formatTime((int) (musicDurationMs / 1000)) : "");
        }
        // Seeking is off without a known duration.
        carViews.seekBar.setEnabled(musicDurationMs > 0);
        // The phone's volume is applied only when no drag runs and no local change happened in the
        // last 3 s.
        if (music != null && !volumeDragging && SystemClock.elapsedRealtime() - volumeChangedAt > 3000L) {
            // A missing volume keeps the slider's current value.
            int level = music.optInt("volume", volumeSeek.getProgress());
            volumeSeek.setProgress(level);
            volumeText.setText(getString(R.string.player_volume, level));
        }
    }

    /** One entry of the YouTube list; a tap plays it on the phone and closes the panel. */
    public View createListEntry(String display, String url, String id) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(rippleBackground());
        TextView title = new TextView(this);
        title.setText(display);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18f);
        title.setMaxLines(2);
        row.addView(title);
        // The second line appears only with a URL.
        if (url != null && url.length() > 0) {
            TextView sub = new TextView(this);
            sub.setText(url);
            sub.setTextColor(0xFF90A4AE);
            sub.setTextSize(14f);
            sub.setSingleLine();
            row.addView(sub);
        }
        // A tap goes to ClickHandler kind 1 with the entry's id.
        row.setOnClickListener(new ClickHandler(this, id, 1));
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** Header row of the YouTube list. */
    public View buildListHeader(String label, String value, Object extra) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(12), dp(6), dp(12), dp(6));
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(0xFFB0BEC5);
        labelView.setTextSize(15f);
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextColor(Color.WHITE);
        valueView.setTextSize(15f);
        row.addView(valueView);
        // extra becomes the row's click listener only if it is one.
        if (extra instanceof View.OnClickListener) {
            row.setOnClickListener((View.OnClickListener) extra);
        }
        return row;
    }

    /** Shows the volume panel; it hides 4 s after the last change. */
    public void showVolume() {
        volumePanel.setVisibility(View.VISIBLE);
        volumePanel.bringToFront();
        // The label uses the slider's current value.
        volumeText.setText(getString(R.string.player_volume, volumeSeek.getProgress()));
        scheduleVolumeHide();
    }

    public void scheduleVolumeHide() {
        handler.removeCallbacks(hideVolumeTask);
        // While dragging no hide is posted.
        if (!volumeDragging) {
            handler.postDelayed(hideVolumeTask, 4000L);
        }
    }

    /** Volume −10 / +10 (ControlClickListener 6 and 9). */
    public void adjustBy(int delta) {
        // Clamped to 0..100: 95 plus 10 gives 100, 5 minus 10 gives 0.
        int level = Math.max(0, Math.min(100, volumeSeek.getProgress() + delta));
        volumeSeek.setProgress(level);
        volumeText.setText(getString(R.string.player_volume, level));
        // Stamped so renderMusic does not overwrite the new level for 3 s.
        volumeChangedAt = SystemClock.elapsedRealtime();
        ScreenService s = service;
        if (s != null) {
            // Sent to the service with true as the second argument.
            s.setVolume(level, true);
        }
        // Shows the panel and restarts its 4 s hide.
        showVolume();
    }

    /** Floating prev/play/next over the full-screen layouts. */
    private void setControlsShown(boolean show) {
        controlsRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            // Hiding also cancels both pending hides.
            handler.removeCallbacks(hideControls);
            handler.removeCallbacks(hideRunnable);
        }
    }

    // =======================================================================================
    // Photos
    // =======================================================================================

    /** Starts the photos (phone carousel or web slideshow) while their pane is on screen. */
    private void updatePhotos() {
        // isShown also requires every ancestor to be visible, so a hidden card counts as off
        // screen.
        boolean shown = visible && photoFrame.isShown();
        photosStopped = !shown;
        ScreenService s = service;
        if (photos != null) {
            // With a link the carousel plays; otherwise it is stopped.
            if (shown && s != null && s.linked) photos.start();
            else photos.stop();
        }
        // Without a link the web slideshow loop runs instead.
        if (shown && s != null && !s.linked) {
            handler.removeCallbacks(photosLoop);
            handler.post(photosLoop);
        }
    }

    // =======================================================================================
    // Mirror
    // =======================================================================================

    /** Shows or hides the phone's picture in the mirror pane (CarActionTask 9). */
    public void setMirrorVisible(boolean show) {
        // INVISIBLE keeps the picture's space in the layout.
        mirrorScroll.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        restartMirror(this);
    }

    /** The mirror menu bar over the picture; it hides itself after 5 s. */
    public void showFabMenu(boolean show) {
        mirrorBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Any pending hide is cancelled, whether showing or hiding.
        handler.removeCallbacks(hideFabMenuTask);
        if (show) {
            mirrorBar.bringToFront();
            mirrorFab.bringToFront();
            // A shown menu hides itself after 5 s.
            handler.postDelayed(hideFabMenuTask, 5000L);
        }
    }

    /** Places the mirror button, kept inside the pane. */
    public void moveFab(int x, int y) {
        // The button stays inside the pane: with an 800 px pane and a 112 px button, x = 750
        // becomes 688 and x = -20 becomes 0.
        int maxX = Math.max(0, mirrorPane.getWidth() - fabSize);
        int maxY = Math.max(0, mirrorPane.getHeight() - fabSize);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mirrorFab.getLayoutParams();
        lp.leftMargin = Math.max(0, Math.min(maxX, x));
        lp.topMargin = Math.max(0, Math.min(maxY, y));
        mirrorFab.setLayoutParams(lp);
    }

    /** Keeps the phone's aspect ratio inside the pane, turned when the phone is upright. */
    private void fitMirror() {
        MirrorStream stream = mirrorStream;
        int w = mirrorPane.getWidth();
        int h = mirrorPane.getHeight();
        // Nothing to fit until the pane and the video have sizes.
        if (stream == null || w == 0 || h == 0 || stream.videoWidth == 0 || stream.videoHeight == 0) {
            return;
        }
        // Scales to fit the pane: a 1280 by 720 pane and a 1080 by 1920 picture give min(1.185,
        // 0.375) = 0.375 and a 405 by 720 view, centred.
        float scale = Math.min((float) w / stream.videoWidth, (float) h / stream.videoHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mirrorTexture.getLayoutParams();
        lp.width = (int) (stream.videoWidth * scale);
        lp.height = (int) (stream.videoHeight * scale);
        lp.gravity = Gravity.CENTER;
        mirrorTexture.setLayoutParams(lp);
        mirrorRotated = false;
    }

    // =======================================================================================
    // Phone link, PIN, start screen
    // =======================================================================================

    private void onLinked() {
        // The connect panel closes on link, unless the start screen still shows.
        if (panelOpen && startScreen.getVisibility() != View.VISIBLE) {
            setPanelOpen(false);
        }
        // Ends any PIN check and hides the pad.
        blinking = false;
        pinBox.setVisibility(View.GONE);
        pinKeys.setVisibility(View.GONE);
        statusText = "";
        // Shows "Phone linked" for 5 s.
        showMessage("Phone linked");
        // The start screen closes by itself a moment after the link is up.
        handler.removeCallbacks(autoArmTask);
        handler.postDelayed(autoArmTask, 1500L);
    }

    /** Lists the found phones in the connect panel; a tap picks one (CarActivityClickListener 1). */
    public void showServices(List list) {
        serviceList.removeAllViews();
        serviceList.setAlpha(1f);
        // A null list only clears the rows.
        if (list == null) {
            return;
        }
        for (Object o : list) {
            // Only DiscoveredService entries become rows.
            if (!(o instanceof DiscoveredService)) continue;
            DiscoveredService found = (DiscoveredService) o;
            TextView row = new TextView(this);
            row.setText(found.name + "   " + found.host);
            row.setTextColor(Color.WHITE);
            row.setTextSize(18f);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);
            row.setBackground(rippleBackground());
            // A tap hands the chosen entry to CarActivityClickListener kind 1.
            row.setOnClickListener(new CarActivityClickListener(this, found, 1));
            serviceList.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
        }
    }

    /** A phone was picked: the PIN pad opens; without a link after 20 s the list comes back. */
    public void onServiceChosen() {
        pinBox.setVisibility(View.VISIBLE);
        pinKeys.setVisibility(View.VISIBLE);
        // Clears the field for the new phone's PIN.
        pinField.setText("");
        statusText = "Enter the PIN the phone shows";
        handler.removeCallbacks(serviceListTask);
        // Cancels any earlier 20 s timer before posting a new one.
        handler.postDelayed(serviceListTask, 20000L);
        refreshStatus();
    }

    /** Starts or ends the PIN check state; the field pulses while it runs (CarTimerTask 4). */
    public void updatePanels(boolean checking) {
        blinking = checking;
        // The PIN field is the view that pulses.
        blinkView = pinField;
        if (checking) {
            pinKeys.setVisibility(View.GONE);
            statusText = "Checking the PIN…";
            handler.removeCallbacks(blinkLoop);
            // Starts the pulse loop, one copy at a time.
            handler.post(blinkLoop);
        } else {
            // Restores full opacity after the pulse.
            pinField.setAlpha(1f);
            ScreenService s = service;
            // Still unlinked with the PIN box open counts as a refused PIN, and the keys return.
            if (s != null && !s.linked && pinBox.getVisibility() == View.VISIBLE) {
                statusText = "The phone did not accept the PIN yet";
                pinKeys.setVisibility(View.VISIBLE);
            }
        }
        refreshStatus();
    }

    private void pinKey(String key) {
        // Keys do nothing while a check runs.
        if (blinking) {
            return;
        }
        String pin = pinField.getText().toString();
        if ("⌫".equals(key)) {
            // ⌫ removes the last digit; an empty field stays empty.
            if (pin.length() > 0) pinField.setText(pin.substring(0, pin.length() - 1));
            return;
        }
        if ("✓".equals(key)) {
            checkPin();
            return;
        }
        // Input stops at 8 digits.
        if (pin.length() < 8) {
            pinField.append(key);
        }
        // Eight digits are checked at once; a shorter PIN once the keys rest for 1.5 s.
        handler.removeCallbacks(pinAutoTask);
        // For example the fourth digit waits 1.5 s for more, while the eighth checks at once.
        if (pinField.getText().length() >= 8) {
            checkPin();
        } else if (pinField.getText().length() >= 4) {
            handler.postDelayed(pinAutoTask, 1500L);
        }
    }

    /** Saves the PIN for the chosen phone and wakes the service's link loop to try it. */
    private void checkPin() {
        // Cancels the pending automatic check so it cannot run a second time.
        handler.removeCallbacks(pinAutoTask);
        String pin = pinField.getText().toString().trim();
        ScreenService s = service;
        // Fewer than 4 digits, no service, or a check already running: nothing happens.
        if (pin.length() < 4 || s == null || blinking) {
            return;
        }
        PhoneLinkFinder finder = s.getPhoneLink();
        if (finder != null) {
            finder.savePin(pin);
            // Cleared together with saving the PIN; renderMap reads this field for its tile source
            // while linked.
            finder.gatewayUrl = null;
        }
        // offer adds Unit to the queue without blocking.
        s.commandQueue.offer(Unit.INSTANCE);
        updatePanels(true);
        handler.removeCallbacks(pinCheckTask);
        // pinCheckTask runs 8 s later, replacing any earlier post.
        handler.postDelayed(pinCheckTask, 8000L);
    }

    /** Scans the LAN for phones (PhoneLinkFinder.scanPhones) on a worker thread. */
    private void startPhoneScan() {
        final ScreenService s = service;
        // One scan at a time, and only with a service and its link finder.
        if (s == null || phoneScanRunning || s.phoneLink == null) {
            return;
        }
        phoneScanRunning = true;
        showingServices = true;
        // Captured so the thread uses this finder even if the field changes.
        final PhoneLinkFinder finder = s.phoneLink;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List found;
                try {
                    // A failed scan counts as finding nothing.
                    found = finder.scanPhones();
                } catch (Exception e) {
                    found = new ArrayList();
                }
                final List result = found;
                // Results go back to the main thread before any field or view is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        phoneScanRunning = false;
                        foundServices = result;
                        // The list is shown only while no phone pick is pending.
                        if (scanStartedAt == 0L && showingServices) {
                            showServices(result);
                        }
                        // An empty result replaces the panel message with a hint.
                        if (result.isEmpty()) {
                            statusText = "No phone found yet; is the KalaamsCar app open?";
                        }
                        refreshStatus();
                    }
                });
            }
        }, "phone-scan").start();
        // Shows the spinner at once.
        refreshStatus();
    }

    /** Closes the link menu (the 500 ms tick does it when the link is down). */
    public void closeLinkMenu() {
        linkMenu.setVisibility(View.GONE);
    }

    /**
     * Closes the start screen with a 900 ms fade. A manual close holds the layout on screen (the
     * phone's cycle stops); a close by itself (autoArm) leaves the phone's layout in charge.
     */
    private void closeStartScreen() {
        // Already closed: nothing to do.
        if (startScreen.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!autoArm) {
            ScreenService s = service;
            // A manual close holds the phone's layout while linked (both if the state has none)
            // and otherwise the layout on screen, written as "".
            layoutOverride = s != null && s.linked && s.navState != null ? s.navState.optString("layout", "both") : "";
            // The slideshow cannot be held, so cycle becomes "" and keeps the layout on screen.
            if ("cycle".equals(layoutOverride)) layoutOverride = "";
        }
        autoArm = false;
        startDot.hide();
        handler.removeCallbacks(autoArmTask);
        // The screen fades over 900 ms, then is hidden, reset to opaque and its slide dropped.
        startScreen.animate().alpha(0f).setDuration(900L).withEndAction(new Runnable() {
            @Override
            public void run() {
                startScreen.setVisibility(View.GONE);
                startScreen.setAlpha(1f);
                startSlide.setImageDrawable(null);
            }
        }).start();
        // Redraws at once with the new override.
        refresh();
    }

    /** The start screen shows the 12 start slides (files/startshow or the bundled ones) in turn. */
    private void startStartSlides() {
        // Removes any pending tick so a restart keeps one loop.
        handler.removeCallbacks(startSlideTask);
        handler.post(startSlideTask);
    }

    private final Runnable startSlideTask = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting while the start screen is hidden or the activity paused;
            // onResume starts it again.
            if (startScreen.getVisibility() != View.VISIBLE || !visible) {
                return;
            }
            // Slots cycle through 0..11: the fourteenth tick, index 13, loads slot 1.
            final int slot = startSlideIndex++ % 12;
            // At least 320 px wide, even before the root is measured.
            final int width = Math.max(320, rootView.getWidth());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs off the main thread.
                    final Bitmap bitmap = loadSlot(CarActivity.this, slot, width);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set only if a bitmap came back and the start screen still shows.
                            if (bitmap != null && startScreen.getVisibility() == View.VISIBLE) {
                                startSlide.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }, "start-slide").start();
            int seconds = getSharedPreferences("link", 0).getInt("photosInterval", 8);
            // Interval from prefs, default 8 s and at least 2 s, so a setting of 1 gives 2 s.
            handler.postDelayed(this, 1000L * Math.max(2, seconds));
        }
    };

    private static Bitmap loadSlot(CarActivity activity, int slot, int width) {
        try {
            // The service's photos (the photosUrl folder in direct mode, else the slot pictures).
            Object photo = new CarActionTask(activity, 1).invoke(slot, width);
            // The service's picture first; a non-bitmap result falls back to the slot picture.
            if (photo instanceof Bitmap) return (Bitmap) photo;
            String uri = b_2.slotPictureUri(activity, slot);
            // No URI gives null.
            return uri != null ? b_2.decodeSlotPicture(activity, uri, width) : null;
        } catch (Exception e) {
            // Any failure gives no picture.
            return null;
        }
    }

    // =======================================================================================
    // Alerts, notices
    // =======================================================================================

    /** The alarm frame that blinks (CarTimerTask 2). */
    public View alertView() {
        return findViewById(R.id.alert);
    }

    /** The alert banner (CarPaneAction 0), made on first use; its tag is the alert key. */
    public View getNoticeView() {
        // Built once, on first use.
        if (noticeView == null) {
            noticeView = (View) new CarPaneAction(this, 0).invoke();
            noticeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAlertAction();
                }
            });
            // Its ✕ snoozes the alert for 10 minutes.
            ViewGroup banner = (ViewGroup) noticeView;
            // The banner's last child is the ✕, bound to ControlClickListener 11.
            banner.getChildAt(banner.getChildCount() - 1).setOnClickListener(new ControlClickListener(this, 11));
        }
        return noticeView;
    }

    private void renderAlerts(JSONObject state) {
        JSONObject alert = state != null ? state.optJSONObject("alert") : null;
        if (alert == null) {
            // No alert hides the banner if it exists.
            if (noticeView != null) noticeView.setVisibility(View.GONE);
            return;
        }
        String title = alert.optString("title");
        String text = alert.optString("text");
        // The key is the alert's id, else its key, else title and text joined by "|".
        String key = alert.optString("id", alert.optString("key", title + "|" + text));
        Long until = snoozedNotices.get(key);
        View banner = getNoticeView();
        // Still snoozed: the banner stays hidden.
        if (until != null && SystemClock.elapsedRealtime() < until) {
            banner.setVisibility(View.GONE);
            return;
        }
        alertTitle.setText(title);
        alertText.setText(text);
        // The text line shows only when the alert has text.
        alertText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        alertAction = alert.optString("action");
        // The tag carries the key that a tap or the ✕ snoozes.
        banner.setTag(key);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(24));
        // Urgent alerts get a red background.
        bg.setColor(alert.optBoolean("urgent") ? 0xF2B71C1C : 0xF2263238);
        banner.setBackground(bg);
        banner.setVisibility(View.VISIBLE);
        banner.bringToFront();
    }

    /** A tap on the banner sends its action to the phone and hides it for 10 minutes. */
    private void sendAlertAction() {
        Object tag = getNoticeView().getTag();
        ScreenService s = service;
        // The action goes to the phone only with a service and a non-empty action.
        if (s != null && alertAction != null && alertAction.length() > 0) {
            try {
                ScreenService.post$default(s, "/cmd", new JSONObject().put("action", alertAction), null, 12);
            } catch (Exception e) {
                Log.w(TAG, "alert action not sent: " + e);
            }
        }
        if (tag instanceof String) {
            // 600 000 ms is 10 minutes from now.
            snoozedNotices.put((String) tag, SystemClock.elapsedRealtime() + 600000L);
        }
        getNoticeView().setVisibility(View.GONE);
    }

    /** The notice line: shown again for every new notice text until dismissed. */
    private void renderNotice(JSONObject state) {
        String notice = state != null ? state.optString("notice") : "";
        // A different non-empty notice makes the line visible again.
        if (notice.length() > 0 && !notice.equals(lastNotice)) {
            noticeVisible = true;
        }
        lastNotice = notice;
        noticeLine.setText(notice);
        // Shown only with text, while not dismissed and outside compact mode.
        noticeLine.setVisibility(noticeVisible && notice.length() > 0 && !compactMode ? View.VISIBLE : View.GONE);
    }

    private void updatePanelInfo() {
        ScreenService s = service;
        StringBuilder sb = new StringBuilder();
        // The status line's text opens the info, so refreshStatus must have run first.
        sb.append(((TextView) statusLine).getText());
        if (s != null) {
            JSONObject obd = s.navState != null ? s.navState.optJSONObject("obd") : null;
            if (obd != null && obd.optString("status").length() > 0) {
                sb.append("\nOBD: ").append(obd.optString("status"));
            }
            if (s.webServer != null && s.webServer.isRunning()) {
                sb.append("\nSharing on Wi-Fi");
            }
        }
        sb.append("\nLayout: ").append(currentLayout);
        synchronized (timingLog) {
            // Adds the latest transition entry.
            if (!timingLog.isEmpty()) sb.append("\n").append(timingLog.peekLast());
        }
        panelInfo.setText(sb.toString());
    }

    // =======================================================================================
    // Static helpers the callers use
    // =======================================================================================

    /** Labels of the five clock buttons and the design label (ClockSettingsClickListener). */
    public static void updateClockLabels(TextView hour, ClockView clock, TextView min, TextView sec, TextView day, TextView date, CarActivity activity) {
        hour.setText(clock.getWhite() ? "White ✓" : "White");
        min.setText(clock.getSmooth() ? "Smooth ✓" : "Smooth");
        List<String> names = ClockView.Companion.getNAMES();
        int design = clock.getDesign();
        // A design outside the names list shows its 1-based number: design 7 with 5 names shows
        // "8".
        String name = design >= 0 && design < names.size() ? names.get(design) : String.valueOf(design + 1);
        sec.setText("◷ " + name);
        day.setText(clock.getPlaying() ? "Play ✓" : "Play");
        date.setText(clock.getHud() ? "HUD ✓" : "HUD");
        ((TextView) activity.findViewById(R.id.clock_design_label)).setText("◷ " + name);
        ((ImageButton) activity.findViewById(R.id.lock_btn)).setImageResource(clock.getPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // The clock card's play button follows the clock's playing flag as well.
        if (activity.centerButton != null) {
            activity.centerButton.setImageResource(clock.getPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    /** Fills the web share note and QR code from the share address (WebShareSwitchListener). */
    public static void updateShareUi(ScreenService s, TextView note, CarActivity activity, ImageView qr, float scale, String url) {
        boolean running = s.webServer != null && s.webServer.isRunning();
        String link = url;
        // A running share with no given address asks the service for one.
        if (link == null && running) {
            link = s.setWebShare(true);
        }
        // Off: hint and no code. On without an address: a note and no code. Otherwise the address
        // and its QR code.
        if (!running) {
            note.setText("Switch on to show the OBD dashboard in the browser of a phone on the car's Wi-Fi.");
            qr.setImageDrawable(null);
            qr.setVisibility(View.GONE);
        } else if (link == null) {
            note.setText("The dashboard is shared, but this unit has no Wi-Fi address.");
            qr.setImageDrawable(null);
            qr.setVisibility(View.GONE);
        } else {
            note.setText("Open " + link + " in a browser on the car's Wi-Fi, or scan the code.");
            // The QR side is 200 times scale in pixels.
            qr.setImageBitmap(Qr.bitmap(link, (int) (200 * scale)));
            qr.setVisibility(View.VISIBLE);
        }
        // Updates the share label in the link menu.
        activity.refreshControls();
    }

    /**
     * Reloads one start slide cell: thumbnail of files/startshow/slot<i>.jpg (or the bundled
     * default), a "+" mark when the slot has no picture of its own.
     */
    public static void renderSlideCell(int slot, ViewGroup root, FrameLayout page, CarActivity activity, ArrayList notes, ArrayList images, Bitmap[] thumbs) {
        // Slots outside the thumbnail array are ignored.
        if (slot < 0 || slot >= thumbs.length) {
            return;
        }
        ImageView image = null;
        TextView mark = null;
        // Each list may hold the slot's image or its mark; the view's type decides which it is.
        for (ArrayList list : new ArrayList[]{notes, images}) {
            Object o = list != null && slot < list.size() ? list.get(slot) : null;
            if (o instanceof ImageView) image = (ImageView) o;
            else if (o instanceof TextView) mark = (TextView) o;
        }
        // Loads at least 160 px wide, a quarter of the root's width; the load runs on the calling
        // thread.
        int width = Math.max(160, root.getWidth() / 4);
        Bitmap bitmap = loadSlot(activity, slot, width);
        Bitmap old = thumbs[slot];
        thumbs[slot] = bitmap;
        if (image != null) {
            image.setImageBitmap(bitmap);
        }
        // The old thumbnail is recycled only after the ImageView holds the new one.
        if (old != null && old != bitmap) {
            old.recycle();
        }
        if (mark != null) {
            boolean own = b_2.slotPictureFile(activity, slot).exists();
            // No picture shows "+", an own file shows nothing, and a bundled one "·".
            mark.setText(bitmap == null ? "+" : own ? "" : "·");
        }
    }

    /** After a card button's action: its icon follows the playing state, and it fades later. */
    public static void updateCardButton(ImageButton button, Function0 confirm) {
        Object playing = confirm.invoke();
        // Anything other than Boolean true counts as not playing.
        boolean on = playing instanceof Boolean && (Boolean) playing;
        button.setImageResource(on ? R.drawable.ic_pause : R.drawable.ic_play);
        button.setContentDescription(on ? "Pause" : "Play");
        button.animate().cancel();
        button.setAlpha(1f);
        // Only a button inside a CarActivity restarts the fade.
        if (button.getContext() instanceof CarActivity) {
            CarActivity activity = (CarActivity) button.getContext();
            activity.handler.removeCallbacks(activity.fadeCardButtonsTask);
            activity.handler.postDelayed(activity.fadeCardButtonsTask, 3000L);
        }
    }

    /** Label of the OBD HUD toggle. */
    public static void updateHudLabel(TextView label, CarActivity activity) {
        label.setText(activity.obdHud ? "HUD (mirrored): on" : "HUD (mirrored): off");
    }

    /**
     * A round icon button of the layouts popup. The action gets the button (a one-argument
     * function such as CarActionTask or DismissPopupAction) or runs without it.
     */
    public static ImageButton createIconButton(CarActivity activity, float density, int iconRes, int tint, String label, final Object action) {
        final ImageButton button = new ImageButton(activity);
        button.setImageResource(iconRes);
        button.setColorFilter(tint);
        button.setContentDescription(label);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding of 14 dp in pixels, from the given density.
        int pad = (int) (14 * density);
        button.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF232A33);
        button.setBackground(bg);
        // A Kotlin lambda of one argument gets the button through CarActivityClickListener; any
        // other action goes through runFunction with the button.
        if (action instanceof Lambda && action instanceof Function1) {
            button.setOnClickListener(new CarActivityClickListener((Function1) action, button));
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFunction(action, button);
                }
            });
        }
        return button;
    }

    /** Whether the "Only compass" layout is offered: a rotation sensor or a GPS bearing. */
    public static boolean hasCompass(JSONObject navState) {
        // A rotation sensor alone is enough; otherwise the state's location needs a bearing.
        if (sensorAvailable) {
            return true;
        }
        JSONObject loc = navState != null ? navState.optJSONObject("location") : null;
        return loc != null && loc.has("bearing");
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatTime(int progress) {
        // Negative seconds count as 0; 125 gives "2:05" and 3725 gives "1:02:05".
        int s = Math.max(0, progress);
        if (s >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Removes a transition picture and frees its bitmap; null is allowed. */
    public static void removePicture(ImageView iv, CarActivity activity) {
        if (iv == null) {
            return;
        }
        // Removed from its parent first; the bitmap is recycled once the ImageView no longer holds
        // it.
        ViewGroup parent = (ViewGroup) iv.getParent();
        if (parent != null) {
            parent.removeView(iv);
        }
        Drawable d = iv.getDrawable();
        iv.setImageDrawable(null);
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            ((BitmapDrawable) d).getBitmap().recycle();
        }
    }

    /** Starts mirroring on the current surface while the mirror layout shows, else stops it. */
    public static void restartMirror(CarActivity activity) {
        ScreenService s = activity.service;
        // Streams only while the screen is in front, a surface exists, the phone is linked through
        // a finder, the mirror layout shows and its picture is visible.
        boolean want = activity.visible && activity.surface != null && s != null && s.linked && s.phoneLink != null
                && "mirror".equals(activity.currentLayout) && activity.mirrorScroll.getVisibility() == View.VISIBLE;
        if (want) {
            // The stream is created once and reused.
            if (activity.mirrorStream == null) {
                final KeypadCallback status = new KeypadCallback(activity, s);
                // The status line shows the stream's error (KeypadCallback 1); the dot turns amber
                // with it and green again with the first picture shown.
                ActionTask sink = new ActionTask(new Function1<Object, Object>() {
                    @Override
                    public Object invoke(Object message) {
                        // A null message marks the stream as fine, any other as failing.
                        activity.mirrorDot.setStatus(message == null);
                        return status.invoke(message);
                    }
                });
                activity.mirrorStream = new MirrorStream(activity, s.phoneLink, new CarActionTask(activity), sink);
                // A new video size refits the picture.
                activity.mirrorStream.sizeListener = new kotlin.jvm.functions.Function2<Integer, Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer w, Integer h) {
                        activity.fitMirror();
                        return Unit.INSTANCE;
                    }
                };
            }
            // Hands the current surface to the stream.
            activity.mirrorStream.updateSurface(true, activity.surface);
        } else if (activity.mirrorStream != null) {
            // Otherwise the stream gives up its surface but is kept.
            activity.mirrorStream.updateSurface(false, null);
        }
        if (activity.mirrorDot != null) {
            // On the mirror layout the dot shows streaming without a status message; elsewhere it
            // hides.
            if ("mirror".equals(activity.currentLayout) && s != null) activity.mirrorDot.setStatus(want && activity.mirrorStatus.getVisibility() != View.VISIBLE);
            else activity.mirrorDot.hide();
        }
    }

    /** Adds one touch point, as fractions of the view and ms since the finger went down. */
    public static void addTouchPoint(CarActivity activity, float w, float h, boolean rotated, float x, float y, long t) {
        JSONArray points = activity.touchPoints;
        // Without a list the point is dropped.
        if (points == null) {
            return;
        }
        // Positions become fractions clamped to 0..1: x = 1300 in a 1280 px view gives 1.
        float fx = Math.max(0f, Math.min(1f, x / w));
        float fy = Math.max(0f, Math.min(1f, y / h));
        try {
            JSONObject p = new JSONObject();
            // Turned picture: the phone's x runs down the screen.
            p.put("x", rotated ? fy : fx);
            // Turned: for example fx 0.25 and fy 0.75 become x 0.75 and y 0.75.
            p.put("y", rotated ? 1f - fx : fy);
            // Time since touchStartTime, in the same unit as t.
            p.put("t", t - activity.touchStartTime);
            points.put(p);
        } catch (Exception ignored) {
        }
    }

    /** A fallback slide picture: a bundled start slide asset or a "file:" path, decoded to size. */
    public static Bitmap loadFallbackBitmap(CarActivity activity, String name, int sizePx) {
        try {
            // Any decoding failure gives null.
            return b_2.decodeSlotPicture(activity, name, sizePx);
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows a caption as the 5-second message (KeypadCallback kind 3). */
    public static Object showCaption(CarActivity activity, String label, int labelRes) {
        String text = label;
        // A resource id formats the label into that string; a failure keeps the plain label.
        if (labelRes != 0) {
            try {
                text = activity.getString(labelRes, label);
            } catch (Exception ignored) {
            }
        }
        activity.showMessage(text);
        return Unit.INSTANCE;
    }

    /** Wires a button to an action (DispatchTask kind 10). */
    public static void bindButton(final ImageButton button, final Object action) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument makes runFunction prefer a Function0.
                runFunction(action, null);
            }
        });
    }

    /**
     * Puts a play/pause button on a pane (the clock or photos card): a tap runs toggle and shows
     * isPlaying on the button (ViewClickListener kind 1, updateCardButton).
     */
    public static View wrapPane(CarActivity activity, View pane, Function0 isPlaying, Function0 toggle) {
        ImageButton button = new ImageButton(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = (int) (10 * activity.density);
        button.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x99000000);
        button.setBackground(bg);
        // The first icon follows isPlaying now.
        Object playing = isPlaying.invoke();
        button.setImageResource(playing instanceof Boolean && (Boolean) playing ? R.drawable.ic_pause : R.drawable.ic_play);
        button.setOnClickListener(new ViewClickListener(toggle, button, isPlaying));
        int size = (int) (52 * activity.density);
        // A 52 dp round button in the bottom-end corner, 12 dp in.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        lp.rightMargin = (int) (12 * activity.density);
        lp.bottomMargin = (int) (12 * activity.density);
        ((ViewGroup) pane).addView(button, lp);
        // The clock pane's button is kept as centerButton, any other as photosPlayButton.
        if (pane == activity.clockPaneView) {
            activity.centerButton = button;
        } else {
            activity.photosPlayButton = button;
        }
        return pane;
    }

    public ImageButton getCenterButton() {
        return centerButton;
    }

    /** Runs a Kotlin function of no or one argument, or any object with an invoke method. */
    private static Object runFunction(Object action, Object arg) {
        // Order: Function1 with an argument, Function0, Function1 with null, Runnable, then
        // reflection. An object that is both Function0 and Function1 gets the argument when there
        // is one.
        if (action instanceof Function1 && arg != null) {
            return ((Function1) action).invoke(arg);
        }
        if (action instanceof Function0) {
            return ((Function0) action).invoke();
        }
        if (action instanceof Function1) {
            return ((Function1) action).invoke(arg);
        }
        if (action instanceof Runnable) {
            ((Runnable) action).run();
            // Runnables return Unit so callers get one result type.
            return Unit.INSTANCE;
        }
        if (action != null) {
            try {
                for (Method m : action.getClass().getMethods()) {
                    // Reflection takes the first public invoke method with no parameters.
                    if ("invoke".equals(m.getName()) && m.getParameterTypes().length == 0) {
                        return m.invoke(action);
                    }
                }
            } catch (Exception e) {
                // A reflective failure is logged and null returned.
                Log.w(TAG, "action failed: " + e);
            }
        }
        return null;
    }

    /** A click of a pane's own; on the dashboard the tap selects the card instead. */
    private static final class OffDash implements View.OnClickListener {
        private final CarActivity activity;
        private final View.OnClickListener inner;

        OffDash(CarActivity activity, View.OnClickListener inner) {
            this.activity = activity;
            this.inner = inner;
        }

        @Override
        public void onClick(View v) {
            // Runs the inner listener only off the dashboard.
            if (!"dash".equals(activity.currentLayout)) {
                inner.onClick(v);
            }
        }
    }

    /** The layouts popup's dismiss: PopupDismissListener's job, plus clearing all its names. */
    private static final class LayoutPopupDismiss implements PopupWindow.OnDismissListener {
        private final PopupDismissListener inner;
        private final CarActivity activity;

        LayoutPopupDismiss(CarActivity activity, View anchor) {
            this.activity = activity;
            this.inner = new PopupDismissListener(activity, anchor);
        }

        @Override
        public void onDismiss() {
            // Runs the common dismiss first, then cancels both popup timers and forgets every
            // popup name.
            inner.onDismiss();
            activity.handler.removeCallbacks(activity.hidePopupRunnable);
            activity.handler.removeCallbacks(activity.hideRunnableAlt);
            activity.clearLayoutPopup();
        }
    }

    /** QR code of the web share address, drawn by ZXing's QRCodeWriter. */
    private static final class Qr {
        static Bitmap bitmap(String text, int sizePx) {
            try {
                // encode throws WriterException for text it cannot encode, which gives null.
                BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
                int w = m.getWidth(), h = m.getHeight();
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++) {
                    // Each module becomes one black or white pixel, row by row.
                    for (int x = 0; x < w; x++) pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
                return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            } catch (WriterException e) {
                return null;
            }
        }
    }
}
