/*
 * Runs the wallpaper as an OpenGL ES 2 engine whose GLSurfaceView draws onto the engine's own
 * surface rather than a window. Visibility changes pause and resume the view's GL thread. Touches
 * are copied and queued onto that thread for the renderer. Destroying the engine ends the GL
 * thread before the engine itself is torn down.
 */
package com.lanveren.galaxyportallivewallpaper.wallpaper

import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder

class GalaxyPortalWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = PortalEngine()

    inner class PortalEngine : Engine() {
        private lateinit var renderer: GalaxyPortalRenderer
        private lateinit var view: EngineSurfaceView

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Without this, onTouchEvent receives no events.
            setTouchEventsEnabled(true)
            renderer = GalaxyPortalRenderer(this@GalaxyPortalWallpaperService)
            view = EngineSurfaceView().apply {
                // The client version has to be set before setRenderer, which starts the GL thread.
                setEGLContextClientVersion(2)
                setRenderer(renderer)
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) view.onResume() else view.onPause()
        }

        /**
         * The renderer's touch state is read while drawing, so touches run on the GL thread too.
         */
        override fun onTouchEvent(event: MotionEvent) {
            // Coordinates are copied now, because the queued blocks run later on the GL thread,
            // after this call has returned.
            val x = event.x
            val y = event.y
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> view.queueEvent { renderer.onTouch(x, y, false) }
                MotionEvent.ACTION_MOVE -> view.queueEvent { renderer.onTouch(x, y, true) }
                // A lift or a cancel ends the trail. Any other action is ignored.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.queueEvent { renderer.clearTouchTrail() }
            }
        }

        override fun onDestroy() {
            // GLSurfaceView stops its GL thread when it is detached from a window. This view has
            // no window, so it is detached by hand.
            view.endGlThread()
            super.onDestroy()
        }

        /**
         * Draws on the engine's surface instead of a window's.
         */
        private inner class EngineSurfaceView : GLSurfaceView(this@GalaxyPortalWallpaperService) {
            /**
             * GLSurfaceView registers its surface callbacks on this holder, which makes it follow
             * the engine's surface.
             */
            override fun getHolder(): SurfaceHolder = surfaceHolder

            fun endGlThread() = onDetachedFromWindow()
        }
    }
}
