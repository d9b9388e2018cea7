/*
 * Runs the wallpaper end to end under Robolectric, with GLES20 and GLUtils replaced by GlRecorder,
 * so draw calls, uniform values and texture uploads are counted rather than rendered. Each test
 * calls startEngine, then drives frame and touch, and reads its results back from GlRecorder's
 * static fields. Ring counts are inferred from draw counts, which assumes the background and the
 * portal are one draw each and each star is one draw.
 */
package com.lanveren.galaxyportallivewallpaper.wallpaper

import android.app.Application
import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import com.android.internal.view.BaseSurfaceHolder
import com.lanveren.galaxyportallivewallpaper.R
import com.lanveren.galaxyportallivewallpaper.settings.BackgroundChoice
import com.lanveren.galaxyportallivewallpaper.settings.PortalColorChoice
import com.lanveren.galaxyportallivewallpaper.settings.WallpaperSettings
import com.lanveren.galaxyportallivewallpaper.ui.SettingsActivity
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the system: binds the service, creates its engine, shows it, and drives the renderer's
 * surface and frame callbacks on the engine's GL thread, where its touches run too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class, GlRecorder.Uploads::class])
class GalaxyPortalWallpaperServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var engine: WallpaperService.Engine
    private lateinit var view: GLSurfaceView
    private lateinit var renderer: GLSurfaceView.Renderer

    /**
     * GlRecorder's fields are static and outlive a test, so counts and recorded values are cleared
     * first.
     */
    @Before
    fun setUp() = GlRecorder.reset()

    private fun startEngine() {
        val service = Robolectric.buildService(GalaxyPortalWallpaperService::class.java).create().bind().get()
        // Called directly, as the system would when it shows the wallpaper.
        engine = service.onCreateEngine()
        engine.onCreate(engine.surfaceHolder)
        // The engine's GLSurfaceView listens to the engine's surface holder.
        view = (engine.surfaceHolder as BaseSurfaceHolder).callbacks.single() as GLSurfaceView
        // Read by reflection, because the engine keeps its renderer private.
        renderer = ReflectionHelpers.getField(view, "mRenderer")
        // Resumes the GL thread before any work is queued onto it.
        engine.onVisibilityChanged(true)
        onGlThread {
            renderer.onSurfaceCreated(null, null)
            // A 1000 by 1000 surface, so a touch at 250 pixels is a quarter of the width.
            renderer.onSurfaceChanged(null, 1000, 1000)
        }
    }

    /**
     * Runs the block on the GL thread and waits up to five seconds. A failure in the block comes
     * back from get wrapped in ExecutionException, and a stall raises TimeoutException.
     */
    private fun onGlThread(block: () -> Unit) {
        val task = FutureTask(block, Unit)
        view.queueEvent(task)
        task.get(5, TimeUnit.SECONDS)
    }

    /** Draws one frame and returns how many shapes it drew. */
    private fun frame(): Int {
        // Cleared so the count covers this frame only.
        GlRecorder.draws = 0
        onGlThread { renderer.onDrawFrame(null) }
        return GlRecorder.draws
    }

    /** Each ring is ten dots, drawn after the background, the portal and the stars. */
    private fun ringsIn(shapes: Int) = (shapes - 2 - WallpaperSettings.read(app).starCount) / 10

    private fun touch(action: Int, x: Float, y: Float) =
        engine.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

    /**
     * The first pixel of whatever was uploaded into the texture bound last. The tests treat that
     * texture as the background's.
     */
    private fun backgroundPixel() = GlRecorder.uploads[GlRecorder.boundTexture]

    /**
     * Decodes the same drawable, so first pixels can be compared with the upload.
     */
    private fun pixelOf(choice: BackgroundChoice) =
        BitmapFactory.decodeResource(app.resources, choice.drawableRes).getPixel(0, 0)

    /** The start command: the wallpaper runs, is touched, hidden and destroyed; then its settings open. */
    @Test
    fun start() {
        // single() fails unless exactly one wallpaper service answers the intent.
        val found = app.packageManager.queryIntentServices(
            Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA
        ).single()
        val picked = WallpaperInfo(app, found)
        assertEquals(GalaxyPortalWallpaperService::class.java.name, picked.serviceName)
        assertEquals(app.getString(R.string.wallpaper_description), picked.loadDescription(app.packageManager))
        assertNotNull(picked.loadThumbnail(app.packageManager))
        startEngine()
        val stars = WallpaperSettings.read(app).starCount
        val shapes = frame()
        // A tap at the centre, then a 150-pixel drag: one ring for the tap plus six for the drag
        // gives the 7 checked below.
        touch(MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(MotionEvent.ACTION_MOVE, 650f, 500f)
        touch(MotionEvent.ACTION_UP, 650f, 500f)
        val touched = frame()
        engine.onVisibilityChanged(false)
        // The GL thread's identity is captured on that thread, so the test can wait for it to end.
        lateinit var glThread: Thread
        onGlThread { glThread = Thread.currentThread() }
        engine.onDestroy()
        // Waits up to a second for the thread to finish after onDestroy.
        glThread.join(1000)
        // Opens the settings screen by the class name in the wallpaper's metadata, as a wallpaper
        // picker would.
        val settings = Robolectric.buildActivity(
            SettingsActivity::class.java, Intent().setClassName(app, picked.settingsActivity)
        ).setup().get()
        println(
            "${picked.loadLabel(app.packageManager)}: a frame drew $shapes shapes (background, portal, $stars stars); " +
                "after a tap, a drag and a lift ${ringsIn(touched)} rings; " +
                "GL thread ended: ${!glThread.isAlive}; settings screen '${settings.title}' opened"
        )
        // With no touches, a frame draws only the background, the portal and the stars.
        assertEquals(2 + stars, shapes)
        assertEquals(7, ringsIn(touched))
        assertEquals(SettingsActivity::class.java.name, picked.settingsActivity)
        assertFalse(glThread.isAlive)
    }

    @Test
    fun touchesSpawnRingsBendThePortalAndALiftEndsTheTrail() {
        startEngine()
        touch(MotionEvent.ACTION_DOWN, 250f, 750f)
        assertEquals(1, ringsIn(frame()))
        // The bend sits at the tap in the portal's texture space, where v is 0 at the top.
        assertArrayEquals(floatArrayOf(0.25f, 0.75f), GlRecorder.uniforms["uBend"], 1e-6f)
        // 0.3 device units from the tap: six rings joined to it.
        touch(MotionEvent.ACTION_MOVE, 400f, 750f)
        assertEquals(7, ringsIn(frame()))
        // After the lift, the next move starts a new trail with one ring, so nothing links it to
        // the previous trail.
        touch(MotionEvent.ACTION_UP, 400f, 750f)
        touch(MotionEvent.ACTION_MOVE, 550f, 750f)
        assertEquals(8, ringsIn(frame()))
        // Long drags spawn at most 18 rings a move, and only the newest 96 rings stay.
        touch(MotionEvent.ACTION_MOVE, 0f, 750f)
        assertEquals(26, ringsIn(frame()))
        // Five moves of 750 to 1000 pixels each, at up to 18 rings a move, would take the 26 rings
        // past 96, so the count stops at the cap.
        repeat(5) { touch(MotionEvent.ACTION_MOVE, 1000f * (it % 2), 0f) }
        assertEquals(96, ringsIn(frame()))
    }

    @Test
    fun rainbowCyclesTheGlowHue() {
        WallpaperSettings.setPortalColor(app, PortalColorChoice.RAINBOW)
        startEngine()
        frame()
        // Only the first three components are compared.
        val first = GlRecorder.uniforms["uColor"]!!.copyOf(3)
        // The hue changes over time, so the second frame needs a later clock.
        Thread.sleep(50)
        frame()
        assertFalse(first.contentEquals(GlRecorder.uniforms["uColor"]!!.copyOf(3)))
        // Rainbow draws a computed hue, not its own stored rgb.
        assertFalse(first.contentEquals(PortalColorChoice.RAINBOW.rgb))
    }

    @Test
    fun storedSettingsReachTheDrawingAfterTheReread() {
        WallpaperSettings.setBackground(app, BackgroundChoice.NEBULA_GATE)
        WallpaperSettings.setStarDensity(app, 100)
        startEngine()
        // Density 100 gives 300 stars.
        assertEquals(2 + 300, frame())
        assertEquals(pixelOf(BackgroundChoice.NEBULA_GATE), backgroundPixel())

        WallpaperSettings.setBackground(app, BackgroundChoice.STAR_TUNNEL)
        WallpaperSettings.setStarDensity(app, 10)
        WallpaperSettings.setPortalColor(app, PortalColorChoice.MAGENTA)
        // Gives the renderer time to read the stored settings again. The next frame must then show
        // all three changes.
        Thread.sleep(600)
        // Density 10 gives 66 stars.
        assertEquals(2 + 66, frame())
        // Without this, the background check below could pass with the old image.
        assertNotEquals(pixelOf(BackgroundChoice.NEBULA_GATE), pixelOf(BackgroundChoice.STAR_TUNNEL))
        assertEquals(pixelOf(BackgroundChoice.STAR_TUNNEL), backgroundPixel())
        assertArrayEquals(PortalColorChoice.MAGENTA.rgb, GlRecorder.uniforms["uColor"]!!.copyOf(3), 0f)
    }
}
