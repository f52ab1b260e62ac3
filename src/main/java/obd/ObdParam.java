/*
 * Describes one readable parameter: its id, display name, unit, decimal places, optional mode 01
 * PID, a decode function over the answer bytes, and a list of needs. The constructor applies the
 * default-mask bits before storing anything. equals and hashCode cover all seven fields, so two
 * entries built alike match.
 */
package obd;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ObdParam {
    public final String id;
    public final String name;
    public final String unit;
    public final int decimals;
    public final Integer pid;
    public final Function1 decode;
    public final List needs;

    // Bits 16, 32 and 64 of defaults replace pid, decode and needs by their default values.
    public ObdParam(String id, String name, String unit, int decimals, Integer pid, Function1 decode, List needs, int defaults) {
        // For example, defaults 48 sets bits 16 and 32, which gives a null pid and the discard
        // decoder while the passed needs are kept.
        if ((defaults & 16) != 0) {
            pid = null;
        }
        if ((defaults & 32) != 0) {
            decode = ObdPidDecoder.discard;
        }
        List list = (defaults & 64) != 0 ? CollectionsKt.emptyList() : needs;
        // Runs after defaulting, so a null decode is accepted whenever bit 32 is set.
        Intrinsics.checkNotNullParameter(decode, "decode");
        this.id = id;
        this.name = name;
        this.unit = unit;
        this.decimals = decimals;
        this.pid = pid;
        this.decode = decode;
        this.needs = list;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObdParam)) {
            return false;
        }
        ObdParam obdParam = (ObdParam) obj;
        // pid is compared null-aware because it may be null; decode is compared with its own
        // equals.
        return this.id.equals(obdParam.id) && this.name.equals(obdParam.name) && this.unit.equals(obdParam.unit) && this.decimals == obdParam.decimals && Intrinsics.areEqual(this.pid, obdParam.pid) && this.decode.equals(obdParam.decode) && this.needs.equals(obdParam.needs);
    }

    public final int hashCode() {
        int iHashCode = ((((((this.id.hashCode() * 31) + this.name.hashCode()) * 31) + this.unit.hashCode()) * 31) + Integer.hashCode(this.decimals)) * 31;
        Integer num = this.pid;
        return ((this.decode.hashCode() + ((iHashCode + (num == null ? 0 : num.hashCode())) * 31)) * 31) + this.needs.hashCode();
    }

    public final String toString() {
        return "ObdParam(id=" + this.id + ", name=" + this.name + ", unit=" + this.unit + ", decimals=" + this.decimals + ", pid=" + this.pid + ", decode=" + this.decode + ", needs=" + this.needs + ')';
    }
}
