/*
 * Opens SettingsActivity under Robolectric, changes every widget, and checks both the stored
 * snapshot and a freshly opened screen. Widgets are found by walking the whole view tree and are
 * told apart only by where they appear: three SeekBars, then two RadioGroups.
 */
package com.lanveren.galaxyportallivewallpaper.ui

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.lanveren.galaxyportallivewallpaper.settings.BackgroundChoice
import com.lanveren.galaxyportallivewallpaper.settings.PortalColorChoice
import com.lanveren.galaxyportallivewallpaper.settings.WallpaperSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun openScreen(): List<View> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return flatten(activity.window.decorView)
    }

    /**
     * Pre-order walk: a view comes before its children, and children come in index order, so the
     * list follows the column's top-to-bottom order.
     */
    private fun flatten(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { flatten(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the checked button's tag, or null when no button is checked.
     */
    private fun RadioGroup.checkedId() = findViewById<RadioButton>(checkedRadioButtonId)?.tag

    @Test
    fun eachChangeIsStoredAndTheScreenReopensOnIt() {
        val screen = openScreen()
        val (intensity, spin, density) = screen.filterIsInstance<SeekBar>()
        // Setting progress in code still stores it, because the activity's listener ignores
        // fromUser.
        intensity.progress = 90
        spin.progress = 15
        density.progress = 70
        val (backgrounds, colours) = screen.filterIsInstance<RadioGroup>()
        // The third background button and the eighth colour button. The assertion expects these to
        // be STAR_TUNNEL and RAINBOW.
        backgrounds.check(backgrounds.getChildAt(2).id)
        colours.check(colours.getChildAt(7).id)

        assertEquals(
            WallpaperSettings.Snapshot(90, 15, 70, BackgroundChoice.STAR_TUNNEL, PortalColorChoice.RAINBOW),
            WallpaperSettings.read(RuntimeEnvironment.getApplication())
        )
        // The second activity runs in the same application and reads the same preferences, so it
        // must open on the stored values.
        val reopened = openScreen()
        assertEquals(listOf(90, 15, 70), reopened.filterIsInstance<SeekBar>().map { it.progress })
        // Every slider keeps the 0..100 range, not only its value.
        assertEquals(listOf(100, 100, 100), reopened.filterIsInstance<SeekBar>().map { it.max })
        assertEquals(listOf("star_tunnel", "rainbow"), reopened.filterIsInstance<RadioGroup>().map { it.checkedId() })
    }
}
