/*
 * Turns each pixel grey by writing the weighted sum of its red, green and blue to all three
 * channels, keeping alpha.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;

/**
 * Replaces each pixel by its luminance.
 */
public final class GrayscaleFilter extends FilterBase {
    /**
     * The weights add up to 1.0, so white stays white and black stays black.
     */
    public GrayscaleFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "    gl_FragColor = vec4(vec3(luminance), color.a);\n"
                + "}");
    }
}
