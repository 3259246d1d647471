package com.selvalio.live.internal.media.video.display.gles;

/**
 * The quad drawn for each frame (triangle strip, x,y pairs) and the texture coordinates that map
 * the image onto it, turned and flipped.
 */
public final class TextureCoords {
    public static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    public static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[][] ROTATED_COORDS = {
            TEXTURE_COORDS,
            {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f},
            {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f},
            {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f},
    };

    private TextureCoords() {
    }

    /** Texture coordinates for a Rotation, flipped across x and/or y after turning. */
    public static float[] getRotatedCoords(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = ROTATED_COORDS[rotation].clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
