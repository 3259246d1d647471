/*
 * Rotates each pixel's hue by the hueAdjust angle in radians while keeping its luma and colour
 * strength.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Turns the hue by hueAdjust radians in YIQ space.
 */
public final class HueFilter extends FilterBase {
    public HueFilter(Context context) {
        super(context, NO_FILTER_VERTEX_SHADER, ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform mediump float hueAdjust;\n"
                + "const highp mat3 toYiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);\n"
                + "const highp mat3 toRgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703);\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    highp vec3 yiq = toYiq * color.rgb;\n"
                + "    highp float hue = atan(yiq.z, yiq.y) + hueAdjust;\n"
                + "    highp float chroma = length(yiq.yz);\n"
                + "    gl_FragColor = vec4(toRgb * vec3(yiq.x, chroma * cos(hue), chroma * sin(hue)), color.a);\n"
                + "}");
    }

    @Override
    protected void onInitialized() {
        // Starts at 0, which keeps every hue where it is; pi would turn each hue to the opposite
        // side.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "hueAdjust"), 0.0f);
    }
}
