/*
 * Defines the values that can be polled: SENSORS holds the standard Mode-01 PIDs with null-safe
 * decoders, and ALL is the catalogue that byId searches. Most catalogue entries are built with
 * param() and then passed through or(), which replaces their PID and decoder with those of the
 * matching SENSORS entry and fills any empty id, name or unit. Object properties initialise in
 * declaration order, so SENSORS must stay above every or() call. The mileage, dial and battery
 * entries are built directly with no decoder, and the mileage and dial entries list recipes
 * instead.
 */
package com.obtevan.myandroidauto.obd

object ObdParams {
    /**
     * Returns the first data byte, or null when the response is empty, so sensor decoders give
     * null instead of throwing; example: a coolant byte of 90 decodes as 90 − 40 = 50 °C.
     */
    private fun A(b: List<Int>) = b.getOrNull(0)

    // Two-byte big-endian value (A * 256 + B).
    private fun word(b: List<Int>): Double? = if (b.size >= 2) (b[0] * 256 + b[1]).toDouble() else null

    /** Standard Mode-01 sensors. */
    val SENSORS: List<ObdParam> = listOf(
        ObdParam("engine_load", "Engine load", "%", 1, 0x04, decode = { A(it)?.times(100.0)?.div(255) }),
        ObdParam("coolant", "Coolant temp", "°C", 0, 0x05, decode = { A(it)?.minus(40)?.toDouble() }),
        ObdParam("map", "Intake pressure (MAP)", "kPa", 0, 0x0B, decode = { A(it)?.toDouble() }),
        ObdParam("rpm", "Engine speed", "rpm", 0, 0x0C, decode = { word(it)?.let { x -> x / 4.0 } }),
        ObdParam("speed", "Vehicle speed", "km/h", 0, 0x0D, decode = { A(it)?.toDouble() }),
        ObdParam("iat", "Intake air temp", "°C", 0, 0x0F, decode = { A(it)?.minus(40)?.toDouble() }),
        ObdParam("maf", "Air flow (MAF)", "g/s", 2, 0x10, decode = { word(it)?.let { x -> x / 100.0 } }),
        ObdParam("throttle", "Throttle position", "%", 1, 0x11, decode = { A(it)?.times(100.0)?.div(255) }),
        ObdParam("stft_b1", "Bank 1 Short Term FT", "%", 1, 0x06,
            decode = { A(it)?.let { a -> (a - 128) * 100.0 / 128 } }),
        ObdParam("ltft_b1", "Bank 1 Long Term FT", "%", 1, 0x07, decode = { A(it)?.let { a -> (a - 128) * 100.0 / 128 } }),
        ObdParam("timing", "Timing advance", "°", 1, 0x0E, decode = { A(it)?.let { a -> a / 2.0 - 64 } }),
        ObdParam("runtime", "Run time since start", "s", 0, 0x1F, decode = { word(it) }),
        ObdParam("dist_mil", "Distance with MIL on", "km", 0, 0x21, decode = { word(it) }),
        ObdParam("fuel_level", "Fuel level", "%", 1, 0x2F, decode = { A(it)?.times(100.0)?.div(255) }),
        ObdParam("dist_cleared", "Distance since codes cleared", "km", 0, 0x31, decode = { word(it) }),
        ObdParam("baro", "Barometric pressure", "kPa", 0, 0x33, decode = { A(it)?.toDouble() }),
        ObdParam("voltage", "Control module voltage", "V", 2, 0x42, decode = { word(it)?.let { x -> x / 1000.0 } }),
        ObdParam("ambient", "Ambient air temp", "°C", 0, 0x46, decode = { A(it)?.minus(40)?.toDouble() }),
        ObdParam("oil_temp", "Engine oil temp", "°C", 0, 0x5C, decode = { A(it)?.minus(40)?.toDouble() }),
        ObdParam("fuel_rate", "Fuel rate", "L/h", 2, 0x5E, decode = { word(it)?.let { x -> x / 20.0 } }),
        ObdParam("odometer", "Odometer", "km", 1, 0xA6, decode = {
            if (it.size >= 4) ((it[0].toLong() shl 24) + (it[1] shl 16) + (it[2] shl 8) + it[3]) / 10.0 else null
        }),
    )

    /**
     * The UI catalogue below (ALL, by the ids the dashboard, the web page and the preferences use)
     * names most gauges by their Mode-01 sensor. For those, or(sensorId) takes the PID and the
     * null-safe decoder from SENSORS and fills an empty id, name or unit from it; the catalogue's
     * own id, name, unit and decimals stay where it has them.
     */
    private fun ObdParam.or(sensorId: String): ObdParam {
        // first() throws NoSuchElementException for an unknown id, and since these calls run while
        // the object initialises, a bad id stops the whole object from loading.
        val s = SENSORS.first { it.id == sensorId }
        // The PID and decoder always come from SENSORS, so the lambda passed to param() is never
        // used after this; needs and recipes are kept from the receiver.
        return ObdParam(id.ifEmpty { s.id }, name.ifEmpty { s.name }, unit.ifEmpty { s.unit }, decimals,
            s.pid, s.decode, needs, recipes)
    }

    /**
     * Both id and name are empty here, so the entry becomes id rpm, name Engine speed and unit
     * rpm; bytes 0x1A 0xF8 decode as 6904 / 4 = 1726 rpm.
     */
    val RPM = param("", "", "", 0) { data -> word(data)?.div(4) }.or("rpm")
    val SPEED = param("", "Speed", "", 0) { data -> data[0].toDouble() }.or("speed")
    /**
     * The hex id 05 is kept, so byId finds this entry under 05 rather than coolant, while the unit
     * °C comes from the sensor.
     */
    val COOLANT = param("05", "Coolant", "", 0) { data -> data[0] - 40.0 }.or("coolant")

    /**
     * The id is read as hexadecimal for the PID, so 42 gives 0x42; a non-hex or empty id gives
     * null.
     */
    private fun param(
        id: String, name: String, unit: String, decimals: Int,
        decode: (List<Int>) -> Double?
    ): ObdParam = ObdParam(id, name, unit, decimals, id.toIntOrNull(16), decode)

    // 16-bit values from the first two data bytes (high byte first) come from word() above.

    // Optional gauges (by PID id)
    val FUEL_LEVEL = param("", "Fuel level", "%", 0) { it[0] * 100.0 / 255.0 }.or("fuel_level")
    /**
     * Keeps the id 21 and its catalogue name but takes the unit km and the decoder from the
     * dist_mil sensor.
     */
    private val MIL_DIST = param("21", "Distance with warning light", "", 0) {
        word(it)
    }.or("dist_mil")
    // SAE PID 0x31 distance travelled since codes were cleared
    private val CLR_DIST = param("31", "Distance since reset", "", 0) {
        word(it)
    }.or("dist_cleared")
    // SAE PID 0x33 atmospheric (barometric) pressure
    val BARO = param("33", "Barometer", "", 0) { it[0].toDouble() }.or("baro")
    // SAE PID 0x42 control-module (ECU) supply voltage
    val ECU_VOLTAGE = param("42", "ECU voltage", "", 1) {
        // This decoder is replaced by the sensor's, which gives the same result: bytes 0x35 0x20
        // give 13600 / 1000 = 13.6 V.
        word(it)?.div(1000.0)
    }.or("voltage")
    // SAE PID 0x46 ambient (outside) air temperature
    val AMBIENT_AIR_TEMP = param("46", "Ambient air", "", 0) { it[0] - 40.0 }.or("ambient")

    /**
     * Built without param() or or(), so its PID is null and its decoder is the default that
     * returns null.
     */
    val BATTERY = ObdParam("ATRV", "Battery", "", 1)

    private val FUEL_RATE = param("", "Fuel rate", "", 1) { word(it)?.div(20.0) }.or("fuel_rate")

    // Ids that derived mileage values are computed from.
    private val MILEAGE_RECIPES = listOf("", "", "10", "", "", "")

    /**
     * Derived entries have no PID and no decoder; they carry only the ids listed in recipes.
     */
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

    /**
     * Keeps the catalogue id 04 and the name Engine load; through the sensor decoder, a byte of
     * 255 gives 100 %.
     */
    private val ENGINE_LOAD = param("04", "Engine load", "%", 0) { it[0] * 100.0 / 255.0 }.or("engine_load")

    /**
     * Entries appear in catalogue order. Only one param() entry skips or(), so it keeps its own
     * decoder and has a null PID. Through the sensor decoders, fuel trims give 0 % for a byte of
     * 128 and −100 % for 0, and timing gives 0° for 128.
     */
    val ALL: List<ObdParam> = listOf(
        RPM, RPM_DIAL, SPEED, SPEED_DIAL, COOLANT, BATTERY,
        MILEAGE, SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE,
        param("11", "Throttle", "%", 0) { it[0] * 100.0 / 255.0 }.or("throttle"),
        ENGINE_LOAD,
        param("", "Intake air", "", 0) { it[0] - 40.0 }.or("iat"),
        param("", "", "", 0) { it[0] * it[0] * 508 / 1000.0 },
        param("", "Intake pressure", "", 0) { it[0].toDouble() }.or("map"),
        param("10", "", "", 1) { data -> word(data)?.div(100.0) }.or("maf"),
        FUEL_LEVEL,
        FUEL_RATE,
        param("", "Odometer", "", 0) { (it[0] * 256 + it[1]).plus(it[2] * 10).plus(it[3] / 10).toDouble() }.or("odometer"),
        CLR_DIST,
        MIL_DIST,
        ECU_VOLTAGE,
        param("", "Timing advance", "", 1) { it[0] / 2.0 - 64.0 }.or("timing"),
        param("06", "Short fuel trim", "%", 1) { 100.0 * (it[0] - 128.0) / 128.0 }.or("stft_b1"),
        param("07", "Long fuel trim", "%", 1) { 100.0 * (it[0] - 128.0) / 128.0 }.or("ltft_b1"),
        AMBIENT_AIR_TEMP,
        BARO,
        param("", "Run time", "", 0) { word(it) }.or("runtime"),
    )

    /**
     * Returns the first entry in ALL order with that id, or null when none matches.
     */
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
