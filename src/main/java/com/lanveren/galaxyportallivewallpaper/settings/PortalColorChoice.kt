/*
 * Lists the selectable portal glow colours, each pairing a stored id and a display label with an
 * RGB triple.
 */
package com.lanveren.galaxyportallivewallpaper.settings

enum class PortalColorChoice(
    val id: String,
    val label: String,
    val rgb: FloatArray
) {
    /**
     * Each rgb array holds red, green and blue as floats in 0..1; RAINBOW carries the same triple
     * as WHITE, so rgb alone cannot tell them apart.
     */
    CYAN("cyan", "Cyan", floatArrayOf(0.24f, 0.90f, 1.00f)),
    MAGENTA("magenta", "Magenta", floatArrayOf(1.00f, 0.24f, 0.86f)),
    PURPLE("purple", "Purple", floatArrayOf(0.68f, 0.38f, 1.00f)),
    BLUE("blue", "Blue", floatArrayOf(0.28f, 0.48f, 1.00f)),
    GREEN("green", "Green", floatArrayOf(0.24f, 1.00f, 0.62f)),
    GOLD("gold", "Gold", floatArrayOf(1.00f, 0.74f, 0.22f)),
    WHITE("white", "White", floatArrayOf(1.00f, 1.00f, 1.00f)),
    RAINBOW("rainbow", "Rainbow", floatArrayOf(1.00f, 1.00f, 1.00f))
}
