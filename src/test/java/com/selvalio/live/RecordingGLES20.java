/*
 * Replaces GLES20.glUniform4fv so that every vec4 uniform array drawn with is kept in a static
 * list, which tests clear and then search.
 */
package com.selvalio.live;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's GLES20 shadow, keeping the vec4 uniforms drawn with (named in robolectric.properties). */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    public static final List<float[]> UNIFORM_VEC4 = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void glUniform4fv(int location, int count, FloatBuffer values) {
        float[] copy = new float[4 * count];
        // Reads through a duplicate so the caller's buffer position is untouched; count vec4s make
        // 4*count floats.
        values.duplicate().get(copy);
        UNIFORM_VEC4.add(copy);
    }
}
