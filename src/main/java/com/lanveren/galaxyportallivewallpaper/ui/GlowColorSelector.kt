/*
 * Builds a vertical radio list of glow colours, checking the saved one. Each selection is written
 * to settings immediately by the group's single change listener.
 */
package com.lanveren.galaxyportallivewallpaper.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.lanveren.galaxyportallivewallpaper.settings.PortalColorChoice
import com.lanveren.galaxyportallivewallpaper.settings.WallpaperSettings

object GlowColorSelector {
    fun create(context: Context): RadioGroup {
        val snapshot = WallpaperSettings.read(context)
        return RadioGroup(context).apply {
            orientation = RadioGroup.VERTICAL
            PortalColorChoice.entries.forEachIndexed { index, choice ->
                addView(
                    RadioButton(context).apply {
                        // The listener looks up the checked button by this generated id.
                        id = View.generateViewId()
                        // Stores the colour's id so a checked button can be turned back into a
                        // PortalColorChoice.
                        tag = choice.id
                        text = choice.label
                        textSize = 16f
                        setTextColor(Color.WHITE)
                        isChecked = choice == snapshot.portalColor
                    }
                )
                // Setting the listener only on the first pass avoids replacing it once per colour.
                if (index == 0) {
                    setOnCheckedChangeListener { group, checkedId ->
                        val selectedId = group.findViewById<RadioButton>(checkedId)?.tag as? String
                        val selected = PortalColorChoice.entries.firstOrNull { it.id == selectedId }
                        selected?.let { WallpaperSettings.setPortalColor(context, it) }
                    }
                }
            }
        }
    }
}
