/*
 * Builds the wallpaper's settings screen in code: three sliders and two selectors stacked in a
 * vertical column inside a dark scrolling container. Each slider starts at a value from a single
 * WallpaperSettings.read and writes every progress change straight back through its setter, so
 * nothing waits for a save step. Ad placeholders are prepared before any view is made, and the
 * banner is attached after the selectors, so it sits at the bottom of the column.
 */
package com.lanveren.galaxyportallivewallpaper.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.lanveren.galaxyportallivewallpaper.settings.WallpaperSettings

/**
 * Built in code, like the selectors; the wallpaper picks up each stored change on its next
 * settings read.
 */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdMobPlaceholders.prepareForFutureIntegration(this)
        // Read once, so the sliders show the stored values only as they were when the screen
        // opened.
        val settings = WallpaperSettings.read(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 48)
        }
        // Inside each lambda, this is the activity, used as the Context for storing. The slider
        // order here is the order the tests rely on when they take the first three SeekBars.
        column.addSlider("Portal intensity", settings.portalIntensity) { WallpaperSettings.setPortalIntensity(this, it) }
        column.addSlider("Spin speed", settings.spinSpeed) { WallpaperSettings.setSpinSpeed(this, it) }
        column.addSlider("Star density", settings.starDensity) { WallpaperSettings.setStarDensity(this, it) }
        column.addView(label("Background"))
        column.addView(BackgroundSelector.create(this))
        column.addView(label("Glow colour"))
        column.addView(GlowColorSelector.create(this))
        // Added last, so the banner sits below the colour selector.
        AdMobPlaceholders.attachFutureBanner(column)
        setContentView(
            ScrollView(this).apply {
                // A dark backdrop keeps the white labels readable.
                setBackgroundColor(Color.rgb(8, 6, 22))
                addView(column)
            }
        )
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTextColor(Color.WHITE)
        // The 32-pixel top padding separates each group from the widget above it.
        setPadding(0, 32, 0, 8)
    }

    /**
     * A 0..100 slider that starts at value and stores each move.
     */
    private fun LinearLayout.addSlider(title: String, value: Int, store: (Int) -> Unit) {
        addView(label(title))
        addView(
            SeekBar(context).apply {
                max = 100
                // Progress is set before the listener is attached, so showing the stored value
                // does not store it again. SeekBar keeps progress within 0..max.
                progress = value
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // fromUser is ignored, so changes made in code are stored as well as drags.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = store(progress)

                    // Nothing to do here: each step of a drag is already stored as it happens.
                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
            }
        )
    }
}
