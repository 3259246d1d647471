/*
 * Chains several FilterBase filters into one. Init, size changes and destroy pass to every filter,
 * and onDraw runs the filters in list order, handing each one's frame-buffer texture to the next.
 * The frame buffers are made in onOutputSizeChanged, so any draw before the first size change
 * returns -1.
 */
package com.selvalio.live.internal.media.video.display.filter.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.live.internal.media.video.display.gles.TextureCoords;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws its filters in turn: each but the last into a frame buffer that the next one reads; the
 * last draws on the current surface.
 */
public class GlFilterGroup extends FilterBase {
    private final List<FilterBase> filters;
    /**
     * One frame buffer for each filter except the last; element 0 is the frame buffer id and
     * element 1 is its texture.
     */
    private int[][] frameBuffers;
    /**
     * Full-frame coordinates used by every filter after the first, whose input is an intermediate
     * frame-buffer texture.
     */
    private final FloatBuffer vertexBuffer = OffscreenRenderer.floatBuffer(TextureCoords.VERTEX_COORDS);
    private final FloatBuffer textureBuffer = OffscreenRenderer.floatBuffer(TextureCoords.TEXTURE_COORDS);

    public GlFilterGroup(Context context, List<FilterBase> filters) {
        super(context, NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        this.filters = filters;
    }

    @Override
    protected void onInit() {
        super.onInit();
        for (FilterBase filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        deleteFrameBuffers();
        // Old buffers are freed first and new ones made at the new size; three filters give two
        // frame buffers.
        frameBuffers = new int[filters.size() - 1][];
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = createFrameBuffer(width, height);
        }
        for (FilterBase filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width, height);
        for (FilterBase filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (!isInitialized() || frameBuffers == null) {
            return -1;
        }
        int texture = textureId;
        for (int i = 0; i < filters.size(); i++) {
            boolean last = i == filters.size() - 1;
            if (!last) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i][0]);
                GLES20.glClearColor(0, 0, 0, 0);
            }
            // Only the first filter gets the caller's vertex and texture buffers, so their
            // transform is applied once; the rest draw the whole intermediate frame.
            filters.get(i).onDraw(texture, i == 0 ? vertexBuffer : this.vertexBuffer,
                    i == 0 ? textureBuffer : this.textureBuffer);
            if (!last) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // The next filter reads the texture this filter has just drawn into.
                texture = frameBuffers[i][1];
            }
        }
        // Returns 1 after a full pass and -1 when the group is not ready.
        return 1;
    }

    @Override
    protected void onDestroy() {
        // The filters are destroyed before the group frees its own frame buffers.
        for (FilterBase filter : filters) {
            filter.destroy();
        }
        deleteFrameBuffers();
    }

    private void deleteFrameBuffers() {
        if (frameBuffers != null) {
            for (int[] frameBuffer : frameBuffers) {
                deleteFrameBuffer(frameBuffer);
            }
            frameBuffers = null;
        }
    }
}
