/*
 * Builds a fixed registry of OBD parameters once, in the static initializer. Each parameter with a
 * hex id goes through createParam, which parses the id as a number and attaches a decoder.
 * Parameters with non-hex ids, or ones that depend on other parameter ids, are built directly with
 * no code or decoder. allParams fixes the lookup order used by findById. supportedIds and
 * mileageIds list subsets of ids, and decodeTwoBytes combines two response bytes into one value.
 */
package obd;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;

public final class PidTable {

    public static final ObdParam batteryPid;
    public static final ObdParam rpmPid;
    public static final ObdParam coolantPid;
    public static final ObdParam fuelLevelPid;
    public static final ObdParam mileage5sPid;
    public static final ObdParam mileagePid;
    public static final ObdParam rpmAnalogPid;
    public static final ObdParam speedAnalogPid;
    public static final ObdParam speedPid;
    public static final ObdParam fuelUsePid;
    public static final ObdParam avgMileagePid;
    public static final List supportedIds;
    public static final List allParams;
    public static final Set mileageIds;

    static {
        rpmPid = createParam("", "", "", 0, ObdPidDecoder.decoderScaled4);
        speedPid = createParam("", "Speed", "", 0, ObdPidDecoder.decoderRawInt2);
        coolantPid = createParam("05", "Coolant", "", 0, ObdPidDecoder.decoderIntakeTemp);
        fuelLevelPid = createParam("", "Fuel level", "%", 0, ObdPidDecoder.decoderPercent);
        // Built without createParam because "ATRV" is not a hex number, and Integer.parseInt with
        // radix 16 would throw NumberFormatException. The same applies to "SPDA" and "RPMA" below.
        batteryPid = new ObdParam("ATRV", "Battery", "", 1, null, null, null, 112);
        // The same list object is passed to the mileage, fuel-use and average-mileage entries as
        // the ids they depend on.
        List defaultNeeds = ArraysKt.asList(new String[]{"", "", "10", "", "", ""});
        mileagePid = new ObdParam("", "Mileage", "", 0, null, null, defaultNeeds, 48);
        mileage5sPid = new ObdParam("", "Mileage (5 s)", "", 0, null, null, defaultNeeds, 48);
        speedAnalogPid = new ObdParam("SPDA", "Speed Analog", "", 0, null, null, CollectionsKt.listOf(""), 48);
        rpmAnalogPid = new ObdParam("RPMA", "RPM Analog", "", 0, null, null, CollectionsKt.listOf(""), 48);
        fuelUsePid = new ObdParam("", "Fuel use", "", 1, null, null, defaultNeeds, 48);
        avgMileagePid = new ObdParam("", "Avg mileage", "", 0, null, null, defaultNeeds, 48);
        // Kept in a local variable so that allParams and supportedIds refer to the same instance
        // and read the same id.
        ObdParam engineLoadPid = createParam(
                "04",
                "Engine load",
                "%",
                0,
                ObdPidDecoder.decoderPercent2
        );
        // The order here is the search order for findById, so an earlier entry wins over a later
        // one with an equal id.
        allParams = ArraysKt.asList(
                new ObdParam[]{
                        rpmPid,
                        rpmAnalogPid,
                        speedPid,
                        speedAnalogPid,
                        coolantPid,
                        batteryPid,
                        mileagePid,
                        mileage5sPid,
                        fuelUsePid,
                        avgMileagePid,
                        createParam(
                                "11",
                                "Throttle",
                                "%",
                                0,
                                ObdPidDecoder.decoderPercent3
                        ),
                        engineLoadPid,
                        createParam("", "Intake air", "", 0, ObdPidDecoder.decoderTemp40),
                        createParam("", "", "", 0, ObdPidDecoder.decoderBlank),
                        createParam("", "Intake pressure", "", 0, ObdPidDecoder.decoderRawInt),
                        createParam("10", "", "", 1, ObdPidDecoder.decoderScaled100),
                        fuelLevelPid,
                        createParam("", "Fuel rate", "", 1, ObdPidDecoder.decoderScaled20),
                        createParam("", "Odometer", "", 0, ObdPidDecoder.decoderQuadTenths),
                        createParam(
                                "31",
                                "Distance since reset",
                                "",
                                0,
                                ObdPidDecoder.decoderRawSum2
                        ),
                        createParam(
                                "21",
                                "Distance with warning light",
                                "",
                                0,
                                ObdPidDecoder.decoderRawSum
                        ),
                        createParam(
                                "42",
                                "ECU voltage",
                                "",
                                1,
                                ObdPidDecoder.decoderScaled1000
                        ),
                        createParam(
                                "",
                                "Timing advance",
                                "",
                                1,
                                ObdPidDecoder.decoderHalfMinus64
                        ),
                        createParam(
                                "06",
                                "Short fuel trim",
                                "%",
                                1,
                                ObdPidDecoder.decoderSignedPercent2
                        ),
                        createParam(
                                "07",
                                "Long fuel trim",
                                "%",
                                1,
                                ObdPidDecoder.decoderSignedPercent
                        ),
                        createParam(
                                "46",
                                "Ambient air",
                                "",
                                0,
                                ObdPidDecoder.decoderCoolantTemp
                        ),
                        createParam(
                                "33",
                                "Barometer",
                                "",
                                0,
                                ObdPidDecoder.decoderRawInteger
                        ),
                        createParam("", "Run time", "", 0, ObdPidDecoder.decoderRawSum3)
                }
        );
        // Holds plain id strings copied from the chosen parameters, not the parameter objects
        // themselves.
        supportedIds = ArraysKt.asList(
                new String[]{
                        speedPid.id,
                        rpmPid.id,
                        coolantPid.id,
                        "",
                        engineLoadPid.id,
                        "ATRV"
                }
        );
        mileageIds = SetsKt.setOf(
                new String[]{"", "", ""}
        );
        // Named display colors as ARGB values; the built map is not kept.
        CollectionsKt.listOf(
                new Pair[]{
                        new Pair("Green", -16718432),
                        new Pair("Red", -44462),
                        new Pair("White", -1),
                        new Pair("Yellow", -5317),
                        new Pair("Orange", -26624),
                        new Pair("Cyan", -16718337),
                        new Pair("Blue", -12285185),
                        new Pair("Pink", -49023)
                }
        );
    }

    /**
     * Treats the first part as the high byte: [26, 248] gives 26 × 256 + 248 = 6904.0. Parts after
     * the second are ignored, and fewer than two parts give null.
     */
    public static final Double decodeTwoBytes(List parts) {
        if (parts.size() >= 2) {
            return (double) (
                    ((Number) parts.get(0)).intValue() * 256
                            + ((Number) parts.get(1)).intValue()
                    );
        }
        return null;
    }

    /**
     * Scans allParams in order and returns the first entry whose id equals the argument. The match
     * is case-sensitive, and an unknown or null id returns null.
     */
    public static ObdParam findById(String id) {
        Iterator it = allParams.iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            ObdParam param = (ObdParam) next;
            if (param.id.equals(id)) {
                break;
            }
        }
        return (ObdParam) next;
    }

    public static ObdParam createParam(
            String id,
            String label,
            String unit,
            int decimals,
            Function1 decoder
    ) {
        // Radix 16 is always within the allowed 2 to 36 range, so this check always passes.
        CharsKt.checkRadix(16);
        return new ObdParam(
                id,
                label,
                unit,
                decimals,
                Integer.parseInt(id, 16),
                decoder,
                null,
                64
        );
    }
}
