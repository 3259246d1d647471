/*
 * Image filter whose shader takes a per-pixel step offset and four adjustment levels; both shader
 * source strings passed to FilterBase are entries 0 and 1 of the array returned by
 * DrmUtil.native_get_string. After FilterBase builds the program, onInit looks up the two
 * uniforms, onOutputSizeChanged sets the step from the size, and setParams passes levels given as
 * percentages. onInitialized applies defaults, then notifies the callback, which can replace them.
 */
package com.selvalio.live.internal.encoder.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.player.internal.DrmUtil;

public final class BeautyFilter extends FilterBase {
    private int singleStepOffsetHandle;
    private int paramsHandle;

    public BeautyFilter(Context context) {
        super(context, DrmUtil.native_get_string()[0].toString(),
                DrmUtil.native_get_string()[1].toString());
    }

    @Override
    protected final void onInit() {
        super.onInit();

        singleStepOffsetHandle = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        paramsHandle = GLES20.glGetUniformLocation(getProgram(), "params");
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // For a 720 by 1280 output the offset is about 0.00278 and 0.00156, two pixels in texture
        // coordinates.
        setFloatVec2(singleStepOffsetHandle, new float[]{2.0f / width, 2.0f / height});
    }

    public final void setParams(float beautify, float brighten, float denoise, float sharpen) {
        // Inputs are percentages, so 60 becomes 0.6.
        setFloatVec4(paramsHandle, new float[]{beautify / 100, brighten / 100, denoise / 100, sharpen / 100});
    }

    @Override
    protected final void onInitialized() {
        // These defaults match row 1 of VideoEncoder's level table; the callback that follows can
        // override them.
        setParams(80.0f, 90.0f, 20.0f, 20.0f);
        if (filterCallback != null) {
            filterCallback.onFilterInited(this);
        }
    }
}
