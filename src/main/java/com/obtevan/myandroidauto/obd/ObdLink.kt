package com.obtevan.myandroidauto.obd

/**
 * The OBD link (connect/reconnect loop, live readings, mileage, adapter health and the OBD settings
 * in the "obd" preferences): obd.Prefs under the name the Kotlin screens use, so CarObd's link and
 * the Java service code (DispatchTask kind 26, ServiceTicker, ObdController) share one class.
 */
typealias ObdLink = obd.Prefs
