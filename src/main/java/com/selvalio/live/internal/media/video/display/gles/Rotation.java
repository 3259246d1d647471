package com.selvalio.live.internal.media.video.display.gles;

/**
 * Quarter turns of the camera image, as TextureCoords.getRotatedCoords takes them.
 */
public final class Rotation {
    public static final int NORMAL = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private Rotation() {
    }

    /** 0, 90, 180 or 270 degrees (any multiple of 90, negative too) to its quarter turn. */
    public static int fromDegrees(int degrees) {
        return ((degrees % 360 + 360) % 360) / 90;
    }
}
