/*
 * Sizes a FrameLayout to a target width-to-height ratio. setAspectRatio stores the ratio and asks
 * for a new layout, and onMeasure then either keeps the parent's measure specs or replaces them
 * with exact sizes chosen by the current Mode. In FULL and SCALE the box is built from the screen
 * size, so it can be larger than the parent and cover the screen. The two z-order flags are only
 * stored and read back here.
 */
package com.selvalio.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;

public class UAspectFrameLayout extends FrameLayout {
    /**
     * Tag passed to the logger for every message in this class.
     */
    private static final String logTag = "UEasyStreaming";

    /**
     * Target width divided by height. The initial -1 and a value of 0 both fail the positive check
     * in onMeasure, so the layout then measures as a plain FrameLayout.
     */
    private float aspectRatio = -1f;
    /**
     * Chooses how onMeasure resizes when the parent's shape does not match the ratio. It is read
     * on the next measure pass only, because this setter does not request a layout.
     */
    private Mode showMode = Mode.FULL;

    public void setShowMode(Mode showMode) {
        this.showMode = showMode;
    }

    /**
     * Stored and returned through the accessors below; nothing in this class reads these flags.
     */
    private boolean zOrderOnTop;
    private boolean zOrderMediaOverlay;

    public enum Mode {
        FULL,  //铺满屏幕
        @Deprecated
        SCALE,
        ORIGIN //原始尺寸显示
    }

    public UAspectFrameLayout(Context context) {
        super(context);
    }

    public UAspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative ratios are rejected with an exception. A layout is requested only when the value
     * changes, so setting the same ratio again only logs.
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        L.d(logTag, "onSurfaceChanged Setting aspect ratio to " + aspectRatio + " (was " + this.aspectRatio + ")");
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * With a positive ratio, padding is removed from the offered size before it is compared with
     * the target. Specs that match within 1% are passed on unchanged; otherwise both specs become
     * EXACTLY with sizes chosen by showMode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        L.d(logTag, "onMeasure target=" + aspectRatio
                + " width=[" + MeasureSpec.toString(widthMeasureSpec) + "]"
                + " height=[" + MeasureSpec.toString(heightMeasureSpec) + "]");
        // Screen size is read on every measure pass because FULL and SCALE size the box from the
        // screen rather than from the parent's specs.
        float screenW = DeviceUtils.getScreenWidth(getContext());
        float screenH = DeviceUtils.getScreenHeight(getContext());
        L.d(logTag, "lifecycle->screen->size: " + screenW + "x" + screenH);
        if (aspectRatio > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            L.d(logTag, "onSurfaceChanged UAspectFrameLayout size = " + initialWidth + "x" + initialHeight + ", UAspectFrameLayout aspect = " + (float) initialWidth / (float) initialHeight + ", target = " + aspectRatio);

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            // Padding is taken off so the comparison uses the content area, not the outer box.
            initialHeight -= verticalPadding;
            initialWidth -= horizontalPadding;

            double viewAspectRatio = (double) initialWidth / initialHeight;
            // Relative difference between target and available ratio. For example, target 1.778
            // against a 1.5 area gives 0.185, which is outside the 1% window.
            double aspectDifference = aspectRatio / viewAspectRatio - 1d;
            if (Math.abs(aspectDifference) < 0.01) {
                L.d(logTag, "onSurfaceChanged aspect ratio is good (target=" + aspectRatio + ", view=" + initialWidth + "x"
                        + initialHeight + ")");
            } else {
                // ORIGIN puts the padding back and forces exactly the size the parent offered,
                // turning AT_MOST or UNSPECIFIED specs into EXACTLY.
                if (showMode == Mode.ORIGIN) {
                    initialWidth += horizontalPadding;
                    initialHeight += verticalPadding;
                    L.d(logTag, "new size=" + initialWidth + "x" + initialHeight + " + padding " + horizontalPadding + "x"
                            + verticalPadding);
                } else if (showMode == Mode.SCALE || showMode == Mode.FULL) {
                    // Height is set to the full screen height first, and width follows from the
                    // ratio. On a 1080x1920 screen with ratio 1.778 this gives 3413x1920, wider
                    // than the screen.
                    initialHeight = (int) screenH;
                    initialWidth = (int) ((initialHeight) * aspectRatio);
                    // When the width comes out narrower than the screen, width is set to the
                    // screen width and height is derived from it instead. With ratio 0.5 on
                    // 1080x1920, 960 is too narrow, so the size becomes 1080x2160. Either way the
                    // box covers the whole screen. Padding is not subtracted in this branch.
                    if (initialWidth < screenW) {
                        initialWidth = (int) screenW;
                        if (aspectRatio != 0) {
                            initialHeight = (int) (screenW / aspectRatio);
                        }
                    }
                    L.d(logTag, "Size UAspectFrameLayout size = " + initialWidth + "x" + initialHeight + ", UAspectFrameLayout aspect = " + (float) initialWidth / (float) initialHeight + ", target = " + aspectRatio);
                }
                // EXACTLY makes the FrameLayout and its children take these sizes as given.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
            }
        }

        // Runs with either the original specs or the replaced ones.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setZOrderOnTop(boolean onTop) {
        this.zOrderOnTop = onTop;
    }

    public boolean isZOrderOnTop() {
        return zOrderOnTop;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        this.zOrderMediaOverlay = isMediaOverlay;
    }

    public boolean isZOrderMediaOverlay() {
        return zOrderMediaOverlay;
    }

}
