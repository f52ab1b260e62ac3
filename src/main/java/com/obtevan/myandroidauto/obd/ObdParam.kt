package com.obtevan.myandroidauto.obd

/** A live value to poll; [decode] turns the response data bytes into a number. */
data class ObdParam(
    val id: String,
    val name: String,
    val unit: String,
    val decimals: Int,
    /** Sensor PID, or null. */
    val pid: Int? = null,
    val decode: (List<Int>) -> Double? = { null },
    val needs: List<Int> = emptyList(),
    /** Ids of the values a derived entry is computed from (mileage, the analogue dials). */
    val recipes: List<String> = emptyList(),
)
