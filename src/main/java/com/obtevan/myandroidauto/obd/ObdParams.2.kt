package com.obtevan.myandroidauto.obd

object ObdParams {

    val RPM = p("", "", "", 0) { d -> word(d)?.div(4) }
    val SPEED = p("", "Speed", "", 0) { d -> d[0].toDouble() }
    val COOLANT = p("05", "Coolant", "", 0) { d -> d[0] - 40.0 }

    private fun p(
        id: String, name: String, unit: String, d: Int,
        conv: (List<Int>) -> Double?
    ): ObdParam = ObdParam(id, name, unit, d, id.toInt(16), conv)

    // 16-bit value from the first two data bytes (high byte first), or null if fewer than two.
    private fun word(d: List<Int>): Double? =
        if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null

    // Optional gauges (by PID id)
    val FUEL_LEVEL = p("", "Fuel level", "%", 0) { it[0] * 100.0 / 255.0 }
    private val MIL_DIST = p("21", "Distance with warning light", "", 0) {
        word(it)
    }
    // SAE PID 0x31 distance travelled since codes were cleared
    private val CLR_DIST = p("31", "Distance since reset", "", 0) {
        word(it)
    }
    // SAE PID 0x33 atmospheric (barometric) pressure
    val BARO = p("33", "Barometer", "", 0) { it[0].toDouble() }
    // SAE PID 0x42 control-module (ECU) supply voltage
    val ECU_VOLTAGE = p("42", "ECU voltage", "", 1) {
        word(it)?.div(1000.0)
    }
    // SAE PID 0x46 ambient (outside) air temperature
    val AMBIENT_AIR_TEMP = p("46", "Ambient air", "", 0) { it[0] - 40.0 }

    val BATTERY = ObdParam("ATRV", "Battery", "", 1)

    private val FUEL_RATE = p("", "Fuel rate", "", 1) { word(it)?.div(20.0) }

    // Ids that derived mileage values are computed from.
    private val MILEAGE_RECIPES = listOf("", "", "10", "", "", "")

    val MILEAGE = ObdParam("", "Mileage", "", 0, recipes = MILEAGE_RECIPES)
    val SMOOTH_MILEAGE = ObdParam(
        "", "Mileage (5 s)", "", 0, recipes = MILEAGE_RECIPES
    )

    val SPEED_DIAL = ObdParam("SPDA", "Speed Analog", "", 0, recipes = listOf(""))
    val RPM_DIAL = ObdParam("RPMA", "RPM Analog", "", 0, recipes = listOf(""))
    val FUEL_PER_100 = ObdParam("", "Fuel use", "", 1, recipes = MILEAGE_RECIPES)
    val AVG_MILEAGE = ObdParam(
        "", "Avg mileage", "", 0, recipes = MILEAGE_RECIPES
    )
    val MILEAGE_IDS = setOf("", "", "")

    private val ENGINE_LOAD = p("04", "Engine load", "%", 0) { it[0] * 100.0 / 255.0 }

    val ALL: List<ObdParam> = listOf(
        RPM, RPM_DIAL, SPEED, SPEED_DIAL, COOLANT, BATTERY,
        MILEAGE, SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE,
        p("11", "Throttle", "%", 0) { it[0] * 100.0 / 255.0 },
        ENGINE_LOAD,
        p("", "Intake air", "", 0) { it[0] - 40.0 },
        p("", "", "", 0) { it[0] * it[0] * 508 / 1000.0 },
        p("", "Intake pressure", "", 0) { it[0].toDouble() },
        p("10", "", "", 1) { d -> word(d)?.div(100.0) },
        FUEL_LEVEL,
        FUEL_RATE,
        p("", "Odometer", "", 0) { (it[0] * 256 + it[1]).plus(it[2] * 10).plus(it[3] / 10).toDouble() },
        CLR_DIST,
        MIL_DIST,
        ECU_VOLTAGE,
        p("", "Timing advance", "", 1) { it[0] / 2.0 - 64.0 },
        p("06", "Short fuel trim", "%", 1) { 100.0 * (it[0] - 128.0) / 128.0 },
        p("07", "Long fuel trim", "%", 1) { 100.0 * (it[0] - 128.0) / 128.0 },
        AMBIENT_AIR_TEMP,
        BARO,
        p("", "Run time", "", 0) { word(it) },
    )

    fun byId(id: String) = ALL.find { it.id == id }

    // Parameter ids monitored by default.
    val DEFAULT_MONITOR: List<String> =
        listOf(SPEED.id, RPM.id, COOLANT.id, FUEL_LEVEL.id, ENGINE_LOAD.id, BATTERY.id)

    // Colour choices by name (ARGB).
    val COLORS: List<Pair<String, Int>> = listOf(
        "Green" to 0xFF00E5A0.toInt(),
        "Red" to 0xFFFF5252.toInt(),
        "White" to 0xFFFFFFFF.toInt(),
        "Yellow" to 0xFFFFEB3B.toInt(),
        "Orange" to 0xFFFF9800.toInt(),
        "Cyan" to 0xFF00E5FF.toInt(),
        "Blue" to 0xFF448AFF.toInt(),
        "Pink" to 0xFFFF4081.toInt(),
    )
}
