package com.obtevan.myandroidauto.obd

/**
 * Decoders read the response data bytes as A, B, …; a response that is too short decodes to null.
 * Worked numbers: rpm 0x1A 0xF8 gives 6904 / 4 = 1726. Percentages map A=255 to 100. Temperatures
 * subtract 40, so A=0 is −40 °C. Fuel trims centre on 128 = 0 %, and timing A=128 gives 0°. The
 * odometer widens the first byte to Long before the 24-bit shift, so a top byte of 0x80 or more
 * can't make the sum negative.
 */
object ObdParams {
    /**
     * First data byte, or null on an empty list, so single-byte decoders return null instead of
     * throwing.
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
}
