package com.selvalio.live.internal.media.video.display.filter.util;

import javax.microedition.khronos.opengles.GL10;

public final class GlHelper {
    private GlHelper() {
    }

    /** Fixed state of the preview surface: tightly packed pixel rows, fastest hints. */
    public static void setup(GL10 gl) {
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    }
}
