package com.obtevan.kalaamscar.screen

/** Builds a tile URL from zoom and tile coordinates. */
class TileUrlBuilder(private val night: Boolean, private val base: String) : (Int, Int, Int) -> String {

    override fun invoke(z: Int, x: Int, y: Int): String {
        val suffix = if (night) "?s=night" else ""
        // E.g. z 3, x 4, y 2 at night gives base/tile/3/4/2.png?s=night; base needs no trailing
        // slash.
        return "$base/tile/$z/$x/$y.png$suffix"
    }
}
