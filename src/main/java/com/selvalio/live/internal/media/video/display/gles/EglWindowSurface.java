package com.selvalio.live.internal.media.video.display.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over a Surface (the encoder's input). With releaseSurface the owner of the
 * window surface releases the Surface too.
 */
public final class EglWindowSurface {
    public Surface surface;
    public boolean releaseSurface;
    private EglCore eglCore;
    private EGLSurface eglSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nanoseconds) {
        eglCore.setPresentationTime(eglSurface, nanoseconds);
    }

    public void releaseEglSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /** A new window surface on the same Surface, for a new EglCore. */
    public void recreate(EglCore newEglCore) {
        eglCore = newEglCore;
        eglSurface = eglCore.createWindowSurface(surface);
    }
}
