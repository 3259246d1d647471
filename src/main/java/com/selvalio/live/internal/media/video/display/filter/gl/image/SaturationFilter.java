/*
 * Raises or lowers colour saturation by blending each pixel between its grey luminance and its own
 * colour, keeping alpha.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Mixes each pixel with its grey by the saturation factor.
 */
public final class SaturationFilter extends FilterBase {
    /**
     * mix uses saturation as the weight of the original colour: 0 gives pure grey, 1 the input,
     * and values above 1 push colours further from grey.
     */
    public SaturationFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform lowp float saturation;\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    lowp float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "    gl_FragColor = vec4(mix(vec3(luminance), color.rgb, saturation), color.a);\n"
                + "}");
    }

    @Override
    protected void onInitialized() {
        // Starts at 1, leaving the image unchanged.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "saturation"), 1.0f);
    }
}
