package com.obtevan.myandroidauto.obd

/**
 * The adapter-reply stream of the Bluetooth LE link: obd.QueueInputStream (bytes queued by the
 * GATT callback, read by the ELM327 session; closed ends it) under the name these classes use.
 */
typealias QueueInputStream = obd.QueueInputStream

/** Queues bytes that arrived from the adapter for the session to read. */
fun obd.QueueInputStream.push(bytes: ByteArray) = enqueue(bytes)
