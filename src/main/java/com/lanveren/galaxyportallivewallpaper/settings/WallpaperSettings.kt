/*
 * Persists three 0..100 slider values and two enum choices in a private SharedPreferences file,
 * and returns them together as a Snapshot. Each setter stores one value and writes it
 * asynchronously with apply(). read() supplies defaults for absent keys and maps stored id strings
 * back to enum entries. Snapshot derives rendering numbers from the raw values.
 */
package com.lanveren.galaxyportallivewallpaper.settings

import android.content.Context

object WallpaperSettings {
    private const val PREFS = "galaxy_portal_settings"
    private const val KEY_PORTAL_INTENSITY = "portal_intensity"
    private const val KEY_SPIN_SPEED = "spin_speed"
    private const val KEY_STAR_DENSITY = "star_density"
    private const val KEY_BACKGROUND = "background"
    private const val KEY_PORTAL_COLOR = "portal_color"

    private const val DEFAULT_PORTAL_INTENSITY = 62
    private const val DEFAULT_SPIN_SPEED = 46
    private const val DEFAULT_STAR_DENSITY = 54

    /**
     * Holds the raw values as stored; the derived properties below are recomputed on every get,
     * not cached.
     */
    data class Snapshot(
        val portalIntensity: Int,
        val spinSpeed: Int,
        val starDensity: Int,
        val background: BackgroundChoice,
        val portalColor: PortalColorChoice
    ) {
        /**
         * The default 46 gives 0.18 + 46/70 ≈ 0.84; 100 gives about 1.61, which is clamped to 1.6.
         */
        val spinMultiplier: Float
            get() = (0.18f + spinSpeed / 70f).coerceIn(0.18f, 1.6f)

        /**
         * The default 62 gives 0.28 + 62/115 ≈ 0.82; any intensity of 83 or more reaches the 1.0
         * cap.
         */
        val portalAlpha: Float
            get() = (0.28f + portalIntensity / 115f).coerceIn(0.28f, 1.0f)

        val distortion: Float
            get() = (0.08f + portalIntensity / 180f).coerceIn(0.08f, 0.64f)

        /**
         * The default 54 gives 36 + 162 = 198 stars; any density above 88 hits the 300 cap.
         */
        val starCount: Int
            get() = (36 + starDensity * 3).coerceIn(36, 300)
    }

    fun read(context: Context): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The elvis covers getString's nullable result; an id that matches no entry falls back to
        // PORTAL or CYAN below.
        val backgroundId = prefs.getString(KEY_BACKGROUND, BackgroundChoice.PORTAL.id)
            ?: BackgroundChoice.PORTAL.id
        val portalColorId = prefs.getString(KEY_PORTAL_COLOR, PortalColorChoice.CYAN.id)
            ?: PortalColorChoice.CYAN.id
        return Snapshot(
            portalIntensity = prefs.getInt(KEY_PORTAL_INTENSITY, DEFAULT_PORTAL_INTENSITY),
            spinSpeed = prefs.getInt(KEY_SPIN_SPEED, DEFAULT_SPIN_SPEED),
            starDensity = prefs.getInt(KEY_STAR_DENSITY, DEFAULT_STAR_DENSITY),
            background = BackgroundChoice.entries.firstOrNull { it.id == backgroundId }
                ?: BackgroundChoice.PORTAL,
            portalColor = PortalColorChoice.entries.firstOrNull { it.id == portalColorId }
                ?: PortalColorChoice.CYAN
        )
    }

    /**
     * Clamps to 0..100 before storing, since read() applies no clamp to the ints it loads.
     */
    fun setPortalIntensity(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PORTAL_INTENSITY, value.coerceIn(0, 100))
            .apply()
    }

    fun setSpinSpeed(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SPIN_SPEED, value.coerceIn(0, 100))
            .apply()
    }

    fun setStarDensity(context: Context, value: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_STAR_DENSITY, value.coerceIn(0, 100))
            .apply()
    }

    fun setBackground(context: Context, choice: BackgroundChoice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BACKGROUND, choice.id)
            .apply()
    }

    fun setPortalColor(context: Context, choice: PortalColorChoice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PORTAL_COLOR, choice.id)
            .apply()
    }
}
