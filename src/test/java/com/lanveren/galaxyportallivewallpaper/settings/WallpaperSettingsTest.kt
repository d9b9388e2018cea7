/*
 * Checks WallpaperSettings in a Robolectric application. Setters clamp values outside 0..100,
 * stored ids that match no choice read back as the defaults, and derived rendering values hit
 * their expected end points.
 */
package com.lanveren.galaxyportallivewallpaper.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WallpaperSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settersClampAndUnknownIdsFallBack() {
        // 150 and 101 both clamp to 100, and -5 clamps to 0.
        WallpaperSettings.setPortalIntensity(app, 150)
        WallpaperSettings.setSpinSpeed(app, -5)
        WallpaperSettings.setStarDensity(app, 101)
        // Writes to the preferences file directly, because no setter can store an id that matches
        // no choice.
        app.getSharedPreferences("galaxy_portal_settings", Context.MODE_PRIVATE).edit()
            .putString("background", "retired")
            .putString("portal_color", "retired")
            .apply()

        assertEquals(
            WallpaperSettings.Snapshot(100, 0, 100, BackgroundChoice.PORTAL, PortalColorChoice.CYAN),
            WallpaperSettings.read(app)
        )
    }

    @Test
    fun derivedValuesStayWithinTheirCaps() {
        val top = WallpaperSettings.Snapshot(100, 100, 100, BackgroundChoice.PORTAL, PortalColorChoice.CYAN)
        val bottom = top.copy(portalIntensity = 0, spinSpeed = 0, starDensity = 0)
        // At 100, spin is 1.6, alpha is 1.0, and distortion is 0.08 plus 100/180, about 0.636.
        assertEquals(listOf(1.6f, 1.0f, 0.08f + 100 / 180f), listOf(top.spinMultiplier, top.portalAlpha, top.distortion))
        assertEquals(listOf(0.18f, 0.28f, 0.08f), listOf(bottom.spinMultiplier, bottom.portalAlpha, bottom.distortion))
        // Star count runs from 36 at density 0 to 300 at density 100.
        assertEquals(300, top.starCount)
        assertEquals(36, bottom.starCount)
    }
}
