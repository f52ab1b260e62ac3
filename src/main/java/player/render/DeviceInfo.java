/*
 * The OBD display settings under the names the Java screens use; each reads or writes the same
 * "obd" preference as the OBD link's own accessors (obd.ObdLink), and
 * ObdLink.Companion / ObdLink.deviceInfo is the one instance. Several settings have two names
 * (maxSpeed / getMaxSpeed, colourOk / getColourOk, ...); they are the same value.
 */
package player.render;

import android.content.Context;

import java.util.List;

import obd.ObdLink;

public final class DeviceInfo {
    public DeviceInfo() {
    }

    public static String dialStyle(Context c) {
        return ObdLink.dialStyle(c);
    }

    public static String getDialStyle(Context c) {
        return ObdLink.dialStyle(c);
    }

    /** The chosen gauge style id, as the style picker marks it. */
    public static String currentId(Context c) {
        return ObdLink.dialStyle(c);
    }

    public static int maxSpeed(Context c) {
        return ObdLink.maxSpeed(c);
    }

    public static int getMaxSpeed(Context c) {
        return ObdLink.maxSpeed(c);
    }

    public static int speedOk(Context c) {
        return ObdLink.speedOkColour(c);
    }

    public static int getSpeedOkColour(Context c) {
        return ObdLink.speedOkColour(c);
    }

    public static int speedBad(Context c) {
        return ObdLink.speedBadColour(c);
    }

    public static int getSpeedBadColour(Context c) {
        return ObdLink.speedBadColour(c);
    }

    public static int minMileage(Context c) {
        return ObdLink.minMileage(c);
    }

    public static int getMinMileage(Context c) {
        return ObdLink.minMileage(c);
    }

    public static int colourOk(Context c) {
        return ObdLink.mileageOkColour(c);
    }

    public static int getColourOk(Context c) {
        return ObdLink.mileageOkColour(c);
    }

    public static int colourBad(Context c) {
        return ObdLink.mileageBadColour(c);
    }

    public static int getColourBad(Context c) {
        return ObdLink.mileageBadColour(c);
    }

    /** The mileage colour for a rounded mileage: 0 (none) unless a minimum is set. */
    public static int colourForValue(Context c, int mileage) {
        return ObdLink.mileageColour(c, mileage);
    }

    public static boolean steady(Context c) {
        return ObdLink.steadyMileage(c);
    }

    public static boolean isSteady(Context c) {
        return ObdLink.steadyMileage(c);
    }

    public static boolean beep(Context c) {
        return ObdLink.beep(c);
    }

    public static boolean isBeepEnabled(Context c) {
        return ObdLink.beep(c);
    }

    /** Engine size in litres (used to estimate fuel use from intake pressure). */
    public static float litres(Context c) {
        return ObdLink.engineLitres(c);
    }

    public static float isLitres(Context c) {
        return ObdLink.engineLitres(c);
    }

    /** The ids of the OBD tiles to show, in order. */
    public static List<String> getTileIds(Context c) {
        return ObdLink.monitorIds(c);
    }

    public static void saveTiles(Context c, List<String> ids) {
        ObdLink.setMonitorIds(c, ids);
    }

    public static void saveSelection(Context c, List<String> ids) {
        ObdLink.setMonitorIds(c, ids);
    }

    /** The chosen adapter (usb:VVVV:PPPP or bt:MAC), "" when none is chosen. */
    public static String getAdapterName(Context c) {
        return ObdLink.target(c);
    }

    public static void savePairing(Context c, String target, String label) {
        ObdLink.setTarget(c, target, label);
    }
}
