package com.obtevan.myandroidauto.music

data class LiveTrack(
    val id: String,
    val title: String,
    val performedBy: String,
    val fileUrl: String,
    val thumbUrl: String?,
    val durationSec: Int,
    val positionMs: Long,   // where playback would be right now, if we joined
) : radio.RadioLink
