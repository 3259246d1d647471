/*
 * Stretches or flattens colour differences around mid-grey 0.5 with one contrast factor, keeping
 * alpha.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Scales each channel away from mid-grey by the contrast factor.
 */
public final class ContrastFilter extends FilterBase {
    public ContrastFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform lowp float contrast;\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    gl_FragColor = vec4((color.rgb - vec3(0.5)) * contrast + vec3(0.5), color.a);\n"
                + "}");
    }

    @Override
    protected void onInitialized() {
        // Starts at 1.2, so values spread out: a channel at 0.75 becomes (0.75 - 0.5) * 1.2 + 0.5
        // = 0.8, while 0.5 stays put; a factor of 1.0 would leave the image unchanged.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "contrast"), 1.2f);
    }
}
