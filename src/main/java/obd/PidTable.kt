package obd

import com.obtevan.myandroidauto.obd.ObdParam
import com.obtevan.myandroidauto.obd.ObdParams

/**
 * The OBD catalogue as the Java screens read it: each member hands on to ObdParams, which holds the
 * table (its entries carry the ids the link and the saved tile choices use).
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
