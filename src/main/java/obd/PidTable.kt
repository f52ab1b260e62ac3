package obd

import com.obtevan.myandroidauto.obd.ObdParam
import com.obtevan.myandroidauto.obd.ObdParams

/**
 * The OBD catalogue under the name the Java callers use (obd.PidTable), handing on to its twin
 * ObdParams. obd/PidTable.java stays in the tree, out of the build: its ids were blanked, and
 * ObdParams.kt holds the same table whole (the same 28 entries in the same order, with the ids the
 * link and the saved tile choices use). Only the members callers use are here.
 */
object PidTable {
    /** The first catalogue entry, engine speed (ObdParams.RPM). */
    @JvmField
    val rpmPid: ObdParam = ObdParams.RPM

    @JvmField
    val speedPid: ObdParam = ObdParams.SPEED

    @JvmField
    val speedAnalogPid: ObdParam = ObdParams.SPEED_DIAL

    /** The derived mileage ids, coloured against the minimum mileage (ObdParams.MILEAGE_IDS). */
    @JvmField
    val mileageIds: Set<String> = ObdParams.MILEAGE_IDS

    /** The catalogue entry with this id, or null (ObdParams.byId). */
    @JvmStatic
    fun findById(id: String): ObdParam? = ObdParams.byId(id)
}
