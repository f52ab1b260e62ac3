/*
 * Turns the data bytes of an OBD answer into a value, with one shared instance per decoding rule,
 * each fixed by its kind in the static block. invoke switches on kind. Kind 0 takes a single
 * number and returns its two-digit uppercase hex text, and kind 1 always returns null. Every other
 * kind takes a list of byte values and returns a Double, or a PidTable.decodeTwoBytes result, or
 * null when the bytes it needs are not obtained.
 */
package obd;


import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ObdPidDecoder extends Lambda implements Function1 {
    public static final ObdPidDecoder coolantTemp;
    public static final ObdPidDecoder discard;
    public static final ObdPidDecoder hexText;
    public static final ObdPidDecoder halfMinus64;
    public static final ObdPidDecoder intakeTemp;
    public static final ObdPidDecoder percent;
    public static final ObdPidDecoder percent2;
    public static final ObdPidDecoder percent3;
    public static final ObdPidDecoder quadTenths;
    public static final ObdPidDecoder rawInt;
    public static final ObdPidDecoder rawInt2;
    public static final ObdPidDecoder rawInteger;
    public static final ObdPidDecoder rawSum;
    public static final ObdPidDecoder rawSum2;
    public static final ObdPidDecoder rawSum3;
    public static final ObdPidDecoder scaled100;
    public static final ObdPidDecoder scaled1000;
    public static final ObdPidDecoder scaled20;
    public static final ObdPidDecoder scaled4;
    public static final ObdPidDecoder signedPercent;
    public static final ObdPidDecoder signedPercent2;
    public static final ObdPidDecoder temperature40;
    public static final ObdPidDecoder temperature40b;
    /**
     * Selects the branch in invoke; values 0 to 21 have their own case, and anything else, 22
     * here, takes the default.
     */
    public final int kind;

    static {
        // Each instance is built with arity 1 and a distinct kind from 0 to 22; the kind, not the
        // field name, chooses the formula.
        hexText = new ObdPidDecoder(1, 0);
        discard = new ObdPidDecoder(1, 1);
        coolantTemp = new ObdPidDecoder(1, 2);
        rawInteger = new ObdPidDecoder(1, 3);
        intakeTemp = new ObdPidDecoder(1, 4);
        rawSum = new ObdPidDecoder(1, 5);
        rawSum2 = new ObdPidDecoder(1, 6);
        scaled1000 = new ObdPidDecoder(1, 7);
        percent = new ObdPidDecoder(1, 8);
        scaled20 = new ObdPidDecoder(1, 9);
        temperature40 = new ObdPidDecoder(1, 10);
        percent2 = new ObdPidDecoder(1, 11);
        signedPercent = new ObdPidDecoder(1, 12);
        scaled100 = new ObdPidDecoder(1, 13);
        rawInt = new ObdPidDecoder(1, 14);
        quadTenths = new ObdPidDecoder(1, 15);
        temperature40b = new ObdPidDecoder(1, 16);
        scaled4 = new ObdPidDecoder(1, 17);
        rawSum3 = new ObdPidDecoder(1, 18);
        rawInt2 = new ObdPidDecoder(1, 19);
        signedPercent2 = new ObdPidDecoder(1, 20);
        percent3 = new ObdPidDecoder(1, 21);
        halfMinus64 = new ObdPidDecoder(1, 22);
    }

    public ObdPidDecoder(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Input here is a single Number, not a list: 26 gives "1A" and 5 gives "05".
                return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) obj).intValue())}, 1));
            case 1:
                List list = (List) obj;
                Intrinsics.checkNotNullParameter(list, "it");
                // Ignores the bytes and always yields null; ObdParam uses this as its default
                // decode.
                return null;
            case 2:
                List list3 = (List) obj;
                Intrinsics.checkNotNullParameter(list3, "d");
                // Reads only the first byte and returns null when none is obtained; 130 gives 90.0
                // and 0 gives -40.0. Kinds 4, 10 and 16 repeat this rule.
                Integer num2 = (Integer) CollectionsKt.getOrNull(list3, 0);
                if (num2 != null) {
                    return Double.valueOf(num2.intValue() - 40.0d);
                }
                return null;
            case 3:
                List list4 = (List) obj;
                Intrinsics.checkNotNullParameter(list4, "d");
                Integer num3 = (Integer) CollectionsKt.getOrNull(list4, 0);
                // First byte unchanged as a Double, so 87 gives 87.0; kinds 14 and 19 do the same.
                if (num3 != null) {
                    return Double.valueOf(num3.intValue());
                }
                return null;
            case 4:
                List list5 = (List) obj;
                Intrinsics.checkNotNullParameter(list5, "d");
                Integer num4 = (Integer) CollectionsKt.getOrNull(list5, 0);
                if (num4 != null) {
                    return Double.valueOf(num4.intValue() - 40.0d);
                }
                return null;
            case 5:
                List list6 = (List) obj;
                Intrinsics.checkNotNullParameter(list6, "d");
                // Passes the PidTable.decodeTwoBytes result through unscaled, null included; kinds
                // 6 and 18 match this.
                return PidTable.decodeTwoBytes(list6);
            case 6:
                List list7 = (List) obj;
                Intrinsics.checkNotNullParameter(list7, "d");
                return PidTable.decodeTwoBytes(list7);
            case 7:
                List list8 = (List) obj;
                Intrinsics.checkNotNullParameter(list8, "d");
                Number decodeTwoBytes = PidTable.decodeTwoBytes(list8);
                if (decodeTwoBytes != null) {
                    // Two-byte value divided by 1000, so a decoded 12500 gives 12.5.
                    return Double.valueOf(decodeTwoBytes.doubleValue() / 1000);
                }
                return null;
            case 8:
                List list9 = (List) obj;
                Intrinsics.checkNotNullParameter(list9, "d");
                Integer num5 = (Integer) CollectionsKt.getOrNull(list9, 0);
                if (num5 != null) {
                    // Scales 0..255 onto 0..100: 255 gives 100.0 and 128 gives about 50.2; kinds
                    // 11 and 21 share this rule.
                    return Double.valueOf((num5.intValue() * 100.0d) / 255);
                }
                return null;
            case 9:
                List list10 = (List) obj;
                Intrinsics.checkNotNullParameter(list10, "d");
                Number decodeTwoBytes2 = PidTable.decodeTwoBytes(list10);
                if (decodeTwoBytes2 != null) {
                    // Two-byte value divided by 20, so 400 gives 20.0.
                    return Double.valueOf(decodeTwoBytes2.doubleValue() / 20);
                }
                return null;
            case 10:
                List list11 = (List) obj;
                Intrinsics.checkNotNullParameter(list11, "d");
                Integer num6 = (Integer) CollectionsKt.getOrNull(list11, 0);
                if (num6 != null) {
                    return Double.valueOf(num6.intValue() - 40.0d);
                }
                return null;
            case 11:
                List list12 = (List) obj;
                Intrinsics.checkNotNullParameter(list12, "d");
                Integer num7 = (Integer) CollectionsKt.getOrNull(list12, 0);
                if (num7 != null) {
                    return Double.valueOf((num7.intValue() * 100.0d) / 255);
                }
                return null;
            case 12:
                List list13 = (List) obj;
                Intrinsics.checkNotNullParameter(list13, "d");
                Integer num8 = (Integer) CollectionsKt.getOrNull(list13, 0);
                if (num8 != null) {
                    // Centers the byte on 128: 0 gives -100.0, 128 gives 0.0 and 255 gives about
                    // 99.2; kind 20 is the same.
                    return Double.valueOf(((num8.intValue() - 128) * 100.0d) / 128);
                }
                return null;
            case 13:
                List list14 = (List) obj;
                Intrinsics.checkNotNullParameter(list14, "d");
                Number decodeTwoBytes3 = PidTable.decodeTwoBytes(list14);
                if (decodeTwoBytes3 != null) {
                    // Two-byte value divided by 100, so 1234 gives 12.34.
                    return Double.valueOf(decodeTwoBytes3.doubleValue() / 100);
                }
                return null;
            case 14:
                List list15 = (List) obj;
                Intrinsics.checkNotNullParameter(list15, "d");
                Integer num9 = (Integer) CollectionsKt.getOrNull(list15, 0);
                if (num9 != null) {
                    return Double.valueOf(num9.intValue());
                }
                return null;
            case 15:
                List list16 = (List) obj;
                Intrinsics.checkNotNullParameter(list16, "d");
                // Needs at least four bytes, otherwise it returns null. It joins them big-endian
                // and divides by 10, so [0, 0, 1, 0] gives 256 / 10 = 25.6. The first byte is
                // shifted as a long, so a value above 127 does not turn negative after the 24-bit
                // shift.
                return list16.size() >= 4 ? Double.valueOf((((((Number) list16.get(0)).longValue() << 24) + (((Number) list16.get(1)).intValue() << 16) + (((Number) list16.get(2)).intValue() << 8) + ((Number) list16.get(3)).longValue()) / 10.0d)) : null;
            case 16:
                List list17 = (List) obj;
                Intrinsics.checkNotNullParameter(list17, "d");
                Integer num10 = (Integer) CollectionsKt.getOrNull(list17, 0);
                if (num10 != null) {
                    return Double.valueOf(num10.intValue() - 40.0d);
                }
                return null;
            case 17:
                List list18 = (List) obj;
                Intrinsics.checkNotNullParameter(list18, "d");
                Number decodeTwoBytes4 = PidTable.decodeTwoBytes(list18);
                if (decodeTwoBytes4 != null) {
                    // Two-byte value divided by 4, so 3000 gives 750.0.
                    return Double.valueOf(decodeTwoBytes4.doubleValue() / 4);
                }
                return null;
            case 18:
                List list19 = (List) obj;
                Intrinsics.checkNotNullParameter(list19, "d");
                return PidTable.decodeTwoBytes(list19);
            case 19:
                List list20 = (List) obj;
                Intrinsics.checkNotNullParameter(list20, "d");
                Integer num11 = (Integer) CollectionsKt.getOrNull(list20, 0);
                if (num11 != null) {
                    return Double.valueOf(num11.intValue());
                }
                return null;
            case 20:
                List list21 = (List) obj;
                Intrinsics.checkNotNullParameter(list21, "d");
                Integer num12 = (Integer) CollectionsKt.getOrNull(list21, 0);
                if (num12 != null) {
                    return Double.valueOf(((num12.intValue() - 128) * 100.0d) / 128);
                }
                return null;
            case 21:
                List list22 = (List) obj;
                Intrinsics.checkNotNullParameter(list22, "d");
                Integer num13 = (Integer) CollectionsKt.getOrNull(list22, 0);
                if (num13 != null) {
                    return Double.valueOf((num13.intValue() * 100.0d) / 255);
                }
                return null;
            default:
                List list23 = (List) obj;
                Intrinsics.checkNotNullParameter(list23, "d");
                Integer num14 = (Integer) CollectionsKt.getOrNull(list23, 0);
                if (num14 != null) {
                    // Halves the byte and subtracts 64: 200 gives 36.0 and 0 gives -64.0.
                    return Double.valueOf((num14.intValue() / 2.0d) - 64);
                }
                return null;
        }
    }
}
