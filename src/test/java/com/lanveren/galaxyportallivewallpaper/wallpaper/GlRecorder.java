/*
 * Replaces the GLES20 and GLUtils calls whose effects the tests check, recording them in static
 * fields instead of reaching a GPU. Texture names come from a counter, and uniform locations are
 * indexes into a list of names in first-seen order. Draw calls, the last bound texture, uniform
 * values and the first pixel of each upload are kept for the tests to read after a frame. reset
 * clears the draw count, uniforms and uploads between tests.
 */
package com.lanveren.galaxyportallivewallpaper.wallpaper;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of GLES20 that records what a frame draws; the GPU is not here. */
@Implements(GLES20.class)
public class GlRecorder {
    /**
     * Counts glDrawArrays calls since the tests last set it to zero.
     */
    static int draws;
    static int boundTexture;
    /**
     * Keyed by uniform name. The latest value wins, and only 2f and 4f calls are recorded.
     */
    static final Map<String, float[]> uniforms = new HashMap<>();
    /** First pixel of the bitmap uploaded into each texture. */
    static final Map<Integer, Integer> uploads = new HashMap<>();
    /**
     * A uniform's location is its index here, independent of the program, so one name asked for by
     * two programs shares one slot.
     */
    private static final List<String> uniformNames = new ArrayList<>();
    private static int textureCount;

    static void reset() {
        draws = 0;
        uniforms.clear();
        uploads.clear();
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        // Names start at 1 and keep counting across tests, so no two uploads share a key.
        for (int i = 0; i < n; i++) textures[offset + i] = ++textureCount;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTexture = texture;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // The first name asked for gets 0, the next new name gets 1, and a repeated name gets its
        // earlier index.
        if (!uniformNames.contains(name)) uniformNames.add(name);
        return uniformNames.indexOf(name);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        // The location must be one that glGetUniformLocation here returned, or the lookup throws.
        uniforms.put(uniformNames.get(location), new float[] {x, y});
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        uniforms.put(uniformNames.get(location), new float[] {x, y, z, w});
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws++;
    }

    @Implements(GLUtils.class)
    public static class Uploads {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Keyed by the texture bound at upload time, so a bind has to come first, as it does
            // in AssetLoader.loadTexture.
            uploads.put(boundTexture, bitmap.getPixel(0, 0));
        }
    }
}
