/*
 * Renders an animated OpenGL ES 2.0 scene through GLSurfaceView.Renderer: a textured background, a
 * full-screen swirling portal drawn in a shader, orbiting stars and short-lived touch rings, drawn
 * in that order each frame with alpha blending. onDrawFrame advances a clamped time step and
 * re-reads the settings snapshot at most twice a second. When settings change it reloads the
 * background texture and resizes the star list, then it moves stars and ages rings before drawing.
 * onTouch turns screen pixels into device coordinates, spawns rings (interpolated along a drag
 * when asked to connect) and raises a decaying bend that shifts the portal. Every quad reuses one
 * vertex buffer, so putQuad must be called before bindQuad for each draw.
 */
package com.lanveren.galaxyportallivewallpaper.wallpaper

import android.content.Context
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.lanveren.galaxyportallivewallpaper.settings.PortalColorChoice
import com.lanveren.galaxyportallivewallpaper.settings.WallpaperSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class GalaxyPortalRenderer(private val context: Context) : GLSurfaceView.Renderer {

    /**
     * A star is placed in polar form around the screen centre, with radius measured in device
     * units of screen height, and it spirals inward as radius shrinks.
     */
    data class Star(
        var radius: Float,
        var angle: Float,
        var inwardSpeed: Float,
        var angularSpeed: Float,
        var size: Float,
        var alpha: Float,
        var twinkle: Float,
        var twinkleSpeed: Float,
    ) {
        /**
         * Copies every field into this instance, so a star can be respawned inside stars.forEach
         * without adding or removing list entries during iteration.
         */
        fun resetFrom(other: Star) {
            radius = other.radius
            angle = other.angle
            inwardSpeed = other.inwardSpeed
            angularSpeed = other.angularSpeed
            size = other.size
            alpha = other.alpha
            twinkle = other.twinkle
            twinkleSpeed = other.twinkleSpeed
        }
    }

    /**
     * x and y are device coordinates, age and life are seconds, and seed is the starting angle in
     * radians of the ring's dots.
     */
    data class EnergyRing(
        var x: Float,
        var y: Float,
        var age: Float,
        val life: Float,
        val seed: Float,
    )

    /**
     * Holds 4 vertices × 4 floats × 4 bytes = 64 bytes, interleaved as x, y, u, v, and is
     * overwritten before every draw call.
     */
    private val quadBuffer: FloatBuffer =
        ByteBuffer.allocateDirect(4 * 4 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    private val stars = ArrayList<Star>(320)
    /**
     * spawnRing keeps this list at no more than 96 entries.
     */
    private val rings = ArrayList<EnergyRing>(36)

    private var texturedProgram = 0
    private var portalProgram = 0
    private var circleProgram = 0
    private var backgroundTexture = 0
    private var activeBackgroundRes = 0

    /**
     * Width and height start at 1 and stay at least 1, so the aspect ratio divisions never divide
     * by zero.
     */
    private var width = 1
    private var height = 1
    private var elapsed = 0f
    private var lastFrameNanos = 0L
    private var lastSettingsRead = 0L
    /**
     * Read once here, then replaced by refreshSettings at most every half second.
     */
    private var settings: WallpaperSettings.Snapshot = WallpaperSettings.read(context)

    /**
     * bendX and bendY are in texture space (0..1), and bendStrength stays in 0..1, rising on touch
     * and falling in onDrawFrame.
     */
    private var bendX = 0.5f
    private var bendY = 0.5f
    private var bendStrength = 0f
    /**
     * Last touch in device coordinates; null means the next touch cannot connect to a previous
     * point.
     */
    private var lastTouchX: Float? = null
    private var lastTouchY: Float? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0.018f, 1f)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard alpha blending, so each later draw (portal, stars, rings) is composited over
        // the earlier ones.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        texturedProgram = createProgram(VERTEX_SHADER, TEXTURE_SHADER)
        portalProgram = createProgram(VERTEX_SHADER, PORTAL_SHADER)
        circleProgram = createProgram(VERTEX_SHADER, CIRCLE_SHADER)
        // force reloads even if activeBackgroundRes already matches, because a new surface needs
        // its own texture.
        loadBackgroundIfNeeded(force = true)
        ensureStars()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        this.width = width.coerceAtLeast(1)
        this.height = height.coerceAtLeast(1)
        GLES20.glViewport(0, 0, this.width, this.height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = System.nanoTime()
        // The first frame assumes 16 ms; later steps are clamped to 1..50 ms, so a 200 ms stall
        // advances the animation by only 0.05 s.
        val dt = if (lastFrameNanos == 0L) 0.016f else ((now - lastFrameNanos) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
        lastFrameNanos = now
        elapsed += dt
        // Decays at 0.42 per second, so a full bend of 1 fades to 0 in about 2.4 s.
        bendStrength = (bendStrength - dt * 0.42f).coerceAtLeast(0f)

        // Settings are refreshed first so the texture reload and star count below act on the
        // newest snapshot.
        refreshSettings(now)
        loadBackgroundIfNeeded(force = false)
        ensureStars()
        updateStars(dt)
        updateRings(dt)

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        drawBackground()
        drawPortal()
        drawStars()
        drawRings()
    }

    fun onTouch(x: Float, y: Float, connectFromPrevious: Boolean) {
        // Clamping keeps touches outside the surface on its edge; y runs down from 0 at the top.
        val nx = (x / width).coerceIn(0f, 1f)
        val ny = (y / height).coerceIn(0f, 1f)
        // Touch position in normalized device coordinates
        val deviceX = nx * 2f - 1f
        val deviceY = 1f - ny * 2f
        val prevX = lastTouchX
        val prevY = lastTouchY

        if (connectFromPrevious && prevX != null && prevY != null) {
            val distance = hypot(deviceX - prevX, deviceY - prevY)
            // Ring count grows with drag length: a jump of 0.3 gives 6.67, truncated to 6, then
            // clamped into 2..18.
            val steps = (distance / 0.045f).toInt().coerceIn(2, 18)
            for (i in 1..steps) {
                // t runs from 1/steps to 1, so the last ring lands on the current touch and none
                // is placed on the previous point again.
                val t = i.toFloat() / steps
                spawnRing(prevX + (deviceX - prevX) * t, prevY + (deviceY - prevY) * t)
            }
        } else {
            spawnRing(deviceX, deviceY)
        }

        bendX = nx
        // bendY is kept in texture space with 0 at the top, as putQuad lays out v. This matches
        // vTexCoord in PORTAL_SHADER, which subtracts the same 0.54 centre.
        bendY = ny
        // Each touch adds 0.22, so five quick touches reach the cap of 1.
        bendStrength = min(1f, bendStrength + 0.22f)
        lastTouchX = deviceX
        lastTouchY = deviceY
    }

    /**
     * After this the next onTouch spawns a single ring even if connectFromPrevious is true.
     */
    fun clearTouchTrail() {
        lastTouchX = null
        lastTouchY = null
    }

    private fun refreshSettings(now: Long) {
        // 500_000_000 ns is 0.5 s between settings reads.
        if (now - lastSettingsRead > 500_000_000L) {
            settings = WallpaperSettings.read(context)
            lastSettingsRead = now
        }
    }

    private fun loadBackgroundIfNeeded(force: Boolean) {
        val targetRes = settings.background.drawableRes
        // Nothing is done when the resource is unchanged and a texture already exists.
        if (!force && targetRes == activeBackgroundRes && backgroundTexture != 0) return

        if (backgroundTexture != 0) {
            // The old texture is deleted before the new one is loaded.
            GLES20.glDeleteTextures(1, intArrayOf(backgroundTexture), 0)
        }
        backgroundTexture = AssetLoader(context).loadTexture(targetRes)
        activeBackgroundRes = targetRes
    }

    private fun ensureStars() {
        // Grows with fresh random stars or trims from the end until the list size equals
        // settings.starCount.
        while (stars.size < settings.starCount) stars.add(createStar())
        while (stars.size > settings.starCount) stars.removeAt(stars.lastIndex)
    }

    private fun createStar(spawnFarAway: Boolean = false): Star {
        // Respawned stars start at radius 0.92..1.37, near or past the screen edge; initial stars
        // fill 0.08..1.30.
        val radius = if (spawnFarAway) 0.92f + Random.nextFloat() * 0.45f else 0.08f + Random.nextFloat() * 1.22f
        return Star(
            radius = radius,
            angle = Random.nextFloat() * TAU,
            inwardSpeed = 0.018f + Random.nextFloat() * 0.045f,
            angularSpeed = 0.16f + Random.nextFloat() * 0.54f,
            size = 0.004f + Random.nextFloat() * 0.012f,
            alpha = 0.28f + Random.nextFloat() * 0.72f,
            twinkle = Random.nextFloat() * TAU,
            twinkleSpeed = 1.6f + Random.nextFloat() * 4.4f,
        )
    }

    private fun updateStars(dt: Float) {
        // spinMultiplier scales orbit and inward drift but not the twinkle rate.
        val speed = settings.spinMultiplier
        stars.forEach { star ->
            star.angle += star.angularSpeed * (dt * speed)
            star.radius -= star.inwardSpeed * (dt * speed)
            star.twinkle += star.twinkleSpeed * dt
            // A star that reaches the centre is reused as a new star far out, which keeps the
            // count constant.
            if (star.radius < 0.03f) {
                star.resetFrom(createStar(spawnFarAway = true))
            }
        }
    }

    private fun updateRings(dt: Float) {
        val iterator = rings.iterator()
        while (iterator.hasNext()) {
            val ring = iterator.next()
            ring.age += dt
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            if (ring.age > ring.life) iterator.remove()
        }
    }

    private fun spawnRing(x: Float, y: Float) {
        // At 96 rings the oldest is dropped before the new one is added.
        if (rings.size >= 96) rings.removeAt(0)
        rings.add(EnergyRing(x = x, y = y, age = 0f, life = 1.85f + Random.nextFloat() * 0.65f, seed = Random.nextFloat() * TAU))
    }

    private fun drawBackground() {
        GLES20.glUseProgram(texturedProgram)
        // Covers the whole viewport; texture v is 0 at the top, so the image appears upright.
        putQuad(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        bindQuad(texturedProgram)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(texturedProgram, "uTexture"), 0)
        GLES20.glUniform4f(GLES20.glGetUniformLocation(texturedProgram, "uTint"), 1f, 1f, 1f, 1f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun drawPortal() {
        GLES20.glUseProgram(portalProgram)
        val tint = tintFor(settings.portalColor, alpha = 1f, phase = elapsed)
        putQuad(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        bindQuad(portalProgram)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(portalProgram, "uTime"), elapsed)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(portalProgram, "uAspect"), width.toFloat() / height.toFloat())
        GLES20.glUniform1f(GLES20.glGetUniformLocation(portalProgram, "uSpin"), settings.spinMultiplier)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(portalProgram, "uIntensity"), settings.portalAlpha)
        // Touch bend adds up to 0.32 on top of the configured distortion.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(portalProgram, "uDistortion"), settings.distortion + bendStrength * 0.32f)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(portalProgram, "uBend"), bendX, bendY)
        GLES20.glUniform4f(GLES20.glGetUniformLocation(portalProgram, "uColor"), tint[0], tint[1], tint[2], tint[3])
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun drawStars() {
        GLES20.glUseProgram(circleProgram)
        val tint = tintFor(settings.portalColor, alpha = 1f, phase = elapsed)
        val aspect = width.toFloat() / height.toFloat()
        stars.forEach { star ->
            val twinkle = sin(star.twinkle) * 0.48f + 0.52f
            // The twinkle factor spans 0.04..1.0, so this multiplier ranges from about 0.227 to
            // 0.88 of star.alpha.
            val alpha = (twinkle * 0.68f + 0.2f) * star.alpha
            // Dividing x by aspect keeps orbits and star sprites circular on non-square screens.
            val cx = cos(star.angle) * star.radius / aspect
            val cy = sin(star.angle) * star.radius
            val sx = star.size / aspect
            val sy = star.size
            putQuad(cx - sx, cy - sy, cx + sx, cy - sy, cx - sx, cy + sy, cx + sx, cy + sy)
            bindQuad(circleProgram)
            GLES20.glUniform4f(GLES20.glGetUniformLocation(circleProgram, "uColor"), tint[0], tint[1], tint[2], alpha)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(circleProgram, "uMode"), 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
    }

    private fun drawRings() {
        GLES20.glUseProgram(circleProgram)
        val tint = tintFor(settings.portalColor, alpha = 1f, phase = elapsed)
        val aspect = width.toFloat() / height.toFloat()
        rings.forEach { ring ->
            val life = ring.age / ring.life
            // life is progress from 0 to 1; fade runs from 1 to 0, and its square drives alpha.
            val fade = 1f - life
            // Ring radius expands from 0.025 to 0.305 over its life.
            val radius = 0.025f + life * 0.28f
            val alpha = fade * fade * settings.portalAlpha
            for (i in 0 until 10) {
                // Ten dots about 0.628 rad (roughly 2π/10) apart, with the whole ring turning 7.4
                // rad over its life.
                val a = ring.seed + 0.628f * i + 7.4f * life
                // Subtracting 34% of the spawn point by the end of life pulls the ring toward the
                // screen centre.
                val cx = ring.x + cos(a) * radius / aspect - ring.x * (0.34f * life)
                val cy = ring.y + sin(a) * radius - ring.y * (0.34f * life)
                // Dots shrink as the ring fades, and later dots are larger (factor 0.55 up to
                // 1.045).
                val s = (0.008f + fade * 0.018f) * (0.55f + i * 0.055f)
                val sx = s / aspect
                val sy = s
                putQuad(cx - sx, cy - sy, cx + sx, cy - sy, cx - sx, cy + sy, cx + sx, cy + sy)
                bindQuad(circleProgram)
                // Later dots are also more opaque, from 0.55 up to 1.0 times the ring alpha.
                GLES20.glUniform4f(GLES20.glGetUniformLocation(circleProgram, "uColor"), tint[0], tint[1], tint[2], alpha * (0.55f + i * 0.05f))
                GLES20.glUniform1f(GLES20.glGetUniformLocation(circleProgram, "uMode"), 0f)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            }
        }
    }

    /**
     * Corners are expected in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right); the first two get v = 1 and the last two v = 0.
     */
    private fun putQuad(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        quadBuffer.clear()
        quadBuffer.put(
            floatArrayOf(
                x0, y0, 0f, 1f,
                x1, y1, 1f, 1f,
                x2, y2, 0f, 0f,
                x3, y3, 1f, 0f,
            )
        )
        // Rewinds after put so bindQuad reads from the first float.
        quadBuffer.position(0)
    }

    private fun bindQuad(program: Int) {
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        // Stride 16 bytes is one vertex; moving to position 2 makes the texCoord pointer start at
        // each vertex's u.
        quadBuffer.position(0)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quadBuffer)
        quadBuffer.position(2)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quadBuffer)
    }

    private fun tintFor(choice: PortalColorChoice, alpha: Float, phase: Float): FloatArray {
        if (choice != PortalColorChoice.RAINBOW) {
            return floatArrayOf(choice.rgb[0], choice.rgb[1], choice.rgb[2], alpha)
        }
        // Hue advances 52 degrees per second, so the rainbow cycles about every 6.9 s.
        val hue = (phase * 52f) % 360f
        val color = Color.HSVToColor(floatArrayOf(hue, 0.76f, 1f))
        return floatArrayOf(
            Color.red(color) / 255f,
            Color.green(color) / 255f,
            Color.blue(color) / 255f,
            alpha,
        )
    }

    private fun createProgram(vertexCode: String, fragmentCode: String): Int {
        val vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexCode)
        val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode)
        return GLES20.glCreateProgram().also { program ->
            GLES20.glAttachShader(program, vertex)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
        }
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        return GLES20.glCreateShader(type).also { shader ->
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)
        }
    }

    companion object {
        /**
         * One full turn in radians, used for random angles and twinkle phases.
         */
        private const val TAU = Math.PI.toFloat() * 2f

        /**
         * Passes quad positions through unchanged as clip coordinates and forwards texture
         * coordinates.
         */
        private const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                vTexCoord = aTexCoord;
                gl_Position = vec4(aPosition, 0.0, 1.0);
            }
        """

        private const val TEXTURE_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            uniform vec4 uTint;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord) * uTint;
            }
        """

        /**
         * Centres the portal at texture (0.5, 0.54), stretches x by aspect so it stays round, and
         * shifts it by the bend scaled by distortion. Alpha sums a bright core, a band between r ≈
         * 0.28 and 0.78, an edge peak near r = 0.39, spiral arms and sparkles. The sum is scaled
         * by uIntensity and capped at 0.95 so the background always shows through. Core and edge
         * pull the colour toward white.
         */
        private const val PORTAL_SHADER = """
            precision highp float;
            uniform float uTime;
            uniform float uAspect;
            uniform float uSpin;
            uniform float uIntensity;
            uniform float uDistortion;
            uniform vec2 uBend;
            uniform vec4 uColor;
            varying vec2 vTexCoord;

            void main() {
                vec2 uv = vTexCoord;
                vec2 center = vec2(0.5, 0.54);
                vec2 p = uv - center;
                p.x *= uAspect;
                vec2 bend = vec2((uBend.x - 0.5) * uAspect, uBend.y - 0.54);
                p += bend * uDistortion * 0.12;
                float r = length(p);
                float a = atan(p.y, p.x);
                float t = uTime * uSpin;
                float swirl = a * 4.0 - r * 18.0 + t * 3.2 + sin(a * 3.0 + t) * 0.65;
                float spiral = 0.5 + 0.5 * sin(swirl);
                float core = 1.0 - smoothstep(0.00, 0.26, r);
                float ring = smoothstep(0.42, 0.28, r) * (1.0 - smoothstep(0.60, 0.78, r));
                float edge = smoothstep(0.31, 0.21, abs(r - 0.39));
                float arms = pow(max(0.0, spiral), 3.2) * smoothstep(0.72, 0.08, r);
                float sparks = pow(max(0.0, sin(a * 13.0 + t * 5.0) * sin(r * 44.0 - t * 4.0)), 5.0);
                float alpha = (core * 0.55 + ring * 0.50 + edge * 0.72 + arms * 0.82 + sparks * 0.22) * uIntensity;
                vec3 hot = mix(uColor.rgb, vec3(1.0), core * 0.65 + edge * 0.35);
                vec3 color = hot + uColor.rgb * arms * 0.75;
                gl_FragColor = vec4(color, clamp(alpha, 0.0, 0.95));
            }
        """

        /**
         * d is 0 at the quad centre and 1 at its inscribed circle. Mode 0 gives a soft dot with
         * alpha (1 − smoothstep(0, 1, d))², and modes above 0.5 give a thin ring band near d =
         * 0.78..1.0 over a faint glow.
         */
        private const val CIRCLE_SHADER = """
            precision mediump float;
            uniform vec4 uColor;
            uniform float uMode;
            varying vec2 vTexCoord;
            void main() {
                vec2 p = vTexCoord - vec2(0.5);
                float d = length(p) * 2.0;
                float alpha;
                if (uMode > 0.5) {
                    float ring = smoothstep(0.78, 0.86, d) * (1.0 - smoothstep(0.92, 1.0, d));
                    float glow = (1.0 - smoothstep(0.0, 1.0, d)) * 0.16;
                    alpha = ring + glow;
                } else {
                    alpha = 1.0 - smoothstep(0.0, 1.0, d);
                    alpha *= alpha;
                }
                gl_FragColor = vec4(uColor.rgb, alpha * uColor.a);
            }
        """
    }
}
