/*
 * Lists the selectable wallpaper backgrounds, each pairing the id string that settings store with
 * a display label and a drawable resource.
 */
package com.lanveren.galaxyportallivewallpaper.settings

import androidx.annotation.DrawableRes
import com.lanveren.galaxyportallivewallpaper.R

enum class BackgroundChoice(
    val id: String,
    val label: String,
    @DrawableRes val drawableRes: Int
) {
    PORTAL("portal", "Galaxy Portal", R.drawable.bg_galaxy_portal),
    NEBULA_GATE("nebula_gate", "Nebula Gate", R.drawable.bg_nebula_gate),
    STAR_TUNNEL("star_tunnel", "Star Tunnel", R.drawable.bg_star_tunnel)
}
