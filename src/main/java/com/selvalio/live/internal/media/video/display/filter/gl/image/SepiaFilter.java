/*
 * Tones the image sepia by computing a brown-tinted colour from fixed channel weights and blending
 * it with the original by intensity; alpha is kept.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Mixes each pixel with its sepia tone by the intensity.
 */
public final class SepiaFilter extends FilterBase {
    /**
     * A weight row can sum above 1: white gives red 0.393 + 0.769 + 0.189 = 1.351, which a
     * normalized colour buffer clamps to 1.
     */
    public SepiaFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform lowp float intensity;\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    lowp vec3 sepia = vec3(dot(color.rgb, vec3(0.393, 0.769, 0.189)),\n"
                + "            dot(color.rgb, vec3(0.349, 0.686, 0.168)), dot(color.rgb, vec3(0.272, 0.534, 0.131)));\n"
                + "    gl_FragColor = vec4(mix(color.rgb, sepia, intensity), color.a);\n"
                + "}");
    }

    @Override
    protected void onInitialized() {
        // Starts at 1, so the output is fully sepia; 0 would return the input.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "intensity"), 1.0f);
    }
}
