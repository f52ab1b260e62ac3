package com.obtevan.myandroidauto.nav

/**
 * A map point (lat, lon in degrees): app.map.LatLng under the name the nav views use, so the
 * renderer, the route follower and the Java map code (TileMapAnimator, AdvanceTask) share one type.
 */
typealias LatLng = app.map.LatLng
