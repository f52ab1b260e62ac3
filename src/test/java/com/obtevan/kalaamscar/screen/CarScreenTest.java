package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.car.ui.CrashLog;
import com.obtevan.kalaamscar.Host;
import com.obtevan.kalaamscar.R;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The car screen and its service linked to the stand-in phone (stubs/phone). */
public class CarScreenTest extends LinkedScreen {
    /**
     * A tag that no view carries makes findViewWithTag return null, and the call then throws.
     */
    private String text(String tag) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void linkDrawsThePhoneStateOnTheScreen() throws Exception {
        start();
        JSONObject item = new JSONObject(Host.phone("GET", "/state", null)).getJSONObject("music").getJSONObject("item");
        assertTrue(Host.runUntil(5, () -> text("barTitle").equals(item.optString("title"))));
        assertEquals(item.optString("artist"), text("barArtist"));
        assertTrue(Host.runUntil(5, () -> text("statusLine").equals("Stand-in phone linked")));
        // A logged /state request shows the car fetched the state itself rather than the screen
        // showing defaults.
        assertFalse(Host.phoneRequests("/state").isEmpty());
        // The probe before the link carries no PIN: none was saved for that address.
        assertTrue(Host.phoneRequests("/ping").get(0).isNull("pin"));
    }

    @Test
    public void layoutPickedInPopupReachesPhoneAndChangesScreen() throws Exception {
        start();
        activity.findViewById(R.id.mirrorSwitch).performClick();
        // The layout choices are found in the popup by content description, since the mirror
        // switch only opens that popup.
        View onlyMap = Host.find(activity.popup.getContentView(), v -> v instanceof ImageButton
                && "Only map".contentEquals(String.valueOf(v.getContentDescription())));
        onlyMap.performClick();
        assertTrue(Host.runUntil(5, () -> {
            // A failed call counts as not yet, so only the 5-second limit can fail this wait.
            try {
                return "map".equals(new JSONObject(Host.phone("GET", "/state", null)).optString("layout"));
            } catch (Exception e) {
                return false;
            }
        }));
        List<JSONObject> posts = Host.phoneRequests("/layout");
        // The phone logs every /layout request, so the last one is the one the popup sent.
        assertEquals("map", new JSONObject(posts.get(posts.size() - 1).getString("body")).getString("layout"));
        View decor = activity.getWindow().getDecorView();
        // Passes once the music bar is GONE or INVISIBLE.
        assertTrue(Host.runUntil(5, () -> decor.findViewWithTag("musicBar").getVisibility() != View.VISIBLE));
        assertEquals(View.VISIBLE, decor.findViewWithTag("mapPane").getVisibility());
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        // This PIN differs from Host.PIN, and it is committed before the service and screen exist,
        // so the first link attempt already carries it.
        RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit().putString("pin", "9999").commit();
        service = Host.bindableService();
        activity = Robolectric.buildActivity(CarActivity.class).setup().get();
        assertTrue(Host.runUntil(20, () -> service.statusText != null && service.statusText.contains("PIN") && service.pinRefusedAt > 0));
        assertFalse(service.linked);
        // Only requests that carried the wrong PIN must be marked refused; others, such as a probe
        // without a PIN, are not checked.
        for (JSONObject request : Host.phoneRequests("/state")) {
            if ("9999".equals(request.optString("pin"))) assertTrue(request.getBoolean("refused"));
        }
    }

    @Test
    public void phoneThatStopsIsSeenAsLost() throws Exception {
        start();
        Host.phone("POST", "/_standin/offline", null);
        assertTrue(Host.runUntil(20, () -> service.phoneLost));
        String lost = activity.getString(R.string.error_phone_offline);
        // Once the 5-second "linked" message is over, the status line says the phone is lost.
        assertTrue(Host.runUntil(10, () -> text("statusLine").equals(lost)));
        assertFalse(service.linked);
    }

    @Test
    public void serviceStoppedWhileWifiIsDownEndsItsPoll() throws Exception {
        // Set before start so the first state already has it; the wait uses a default of 3 when
        // the key is missing, so it cannot pass before the config arrives.
        Host.phone("POST", "/_standin/state", "{\"heartbeatMisses\":0}");
        start();
        assertTrue(Host.runUntil(5, () -> service.getConfig().optInt("heartbeatMisses", 3) == 0));
        // The poll thread is taken by name while it runs; get() throws if no StatePoll thread
        // exists.
        Thread poll = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("StatePoll")).findFirst().get();
        // Wi-Fi goes and the phone with it: the next failed poll drops the phone and waits 3 s.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        Host.phone("POST", "/_standin/offline", null);
        assertTrue(Host.runUntil(5, () -> service.phoneLink.gatewayUrl == null));
        // The service is destroyed directly, and the poll thread must end within 5 s without
        // logging an error in the crash report.
        service.onDestroy();
        service = null;
        poll.join(5000);
        assertFalse(poll.isAlive());
        String report = CrashLog.buildLogReport(activity);
        assertFalse(report, report.contains("handled in StatePoll"));
    }

    @Test
    public void alertBannerSnoozesForTenMinutes() throws Exception {
        start();
        Host.phone("POST", "/_standin/state", "{\"alert\":{\"id\":\"fuel\",\"title\":\"Low fuel\",\"text\":\"20 km left\"}}");
        assertTrue(Host.runUntil(10, () -> activity.getNoticeView().getVisibility() == View.VISIBLE));
        ViewGroup banner = (ViewGroup) activity.getNoticeView();
        // The banner's last child is clicked to dismiss it.
        banner.getChildAt(banner.getChildCount() - 1).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Later states with the same alert leave it hidden until ten minutes have passed.
        Host.runUntil(3, () -> false);
        assertEquals(View.GONE, banner.getVisibility());
        // Moves the looper's clock ten minutes at once; real time then lets a fresh state show the
        // banner again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(Host.runUntil(10, () -> banner.getVisibility() == View.VISIBLE));
    }
}
