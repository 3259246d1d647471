/*
 * Samples the camera's OES texture at coordinates transformed by mvpMatrix, either straight onto
 * the current surface through onDraw or into a frame buffer through renderToTexture. The frame
 * buffer has the preview size, and renderToTexture switches the viewport to that size and back to
 * the surface size around each draw. setSurfaceSize and setPreviewSize must therefore be called
 * before rendering.
 */
package com.selvalio.live.internal.media.video.display.filter.gl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.live.internal.media.video.display.gles.TextureCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external (OES) texture, transformed by mvpMatrix (the SurfaceTexture's
 * transform), on the current surface, or into a frame buffer of the preview size for a filter to
 * read (renderToTexture).
 */
public final class OffscreenRenderer extends FilterBase {
    /**
     * Positions pass through unchanged; only the texture coordinates are multiplied by
     * textureTransform.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 textureTransform;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}";
    /**
     * The external sampler needs the OES extension line first, because a plain sampler2D cannot
     * read an external texture.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Starts as the identity and is uploaded as textureTransform before each draw; it is public so
     * callers can write a transform into it.
     */
    public float[] mvpMatrix = new float[16];
    private int transformHandle;
    private int surfaceWidth;
    private int surfaceHeight;
    private int previewWidth;
    private int previewHeight;
    private int[] frameBuffer;
    private final FloatBuffer vertexBuffer = floatBuffer(TextureCoords.VERTEX_COORDS);
    private final FloatBuffer textureBuffer = floatBuffer(TextureCoords.TEXTURE_COORDS);

    public OffscreenRenderer(Context context) {
        super(context, VERTEX_SHADER, FRAGMENT_SHADER);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Looked up once after the program is linked and used on every draw by onDrawArraysPre.
        transformHandle = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
    }

    @Override
    protected int getTextureTarget() {
        // Tells FilterBase that the input is an external OES texture rather than a 2D one.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(transformHandle, 1, false, mvpMatrix, 0);
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void setPreviewSize(int width, int height) {
        // A new size frees the frame buffer, so the next renderToTexture makes one at that size.
        // Going from 1280 by 720 to 640 by 480 rebuilds it, while the same size keeps it.
        if (width != previewWidth || height != previewHeight) {
            stop();
        }
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Draws the camera texture into this renderer's frame buffer and returns the frame buffer's
     * texture.
     */
    public int renderToTexture(int textureId) {
        if (frameBuffer == null) {
            // Created lazily on first use at the current preview size.
            frameBuffer = createFrameBuffer(previewWidth, previewHeight);
        }
        GLES20.glViewport(0, 0, previewWidth, previewHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        onDraw(textureId, vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Restores the surface viewport so later screen draws cover the whole surface; both values
        // stay 0 until setSurfaceSize is called.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // Element 1 is the texture attached to the frame buffer, which a filter then samples.
        return frameBuffer[1];
    }

    /** Frees the frame buffer; the next renderToTexture makes a new one. */
    public void stop() {
        deleteFrameBuffer(frameBuffer);
        frameBuffer = null;
    }

    @Override
    protected void onDestroy() {
        stop();
    }

    static FloatBuffer floatBuffer(float[] values) {
        // Uses four bytes per float, a direct buffer and native byte order, and resets the
        // position to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
