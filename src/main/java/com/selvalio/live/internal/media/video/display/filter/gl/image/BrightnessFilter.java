/*
 * Brightens or darkens an image by adding one offset to its red, green and blue channels, while
 * alpha passes through unchanged.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Adds the brightness to each channel.
 */
public final class BrightnessFilter extends FilterBase {
    public BrightnessFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform lowp float brightness;\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    gl_FragColor = vec4(color.rgb + vec3(brightness), color.a);\n"
                + "}");
    }

    @Override
    protected void onInitialized() {
        // Queues the starting offset of 0, which leaves colours as they are; it reaches the shader
        // only at the next onDraw, after the program is in use.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "brightness"), 0.0f);
    }
}
