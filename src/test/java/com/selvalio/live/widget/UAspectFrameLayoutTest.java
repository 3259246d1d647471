/*
 * Checks how UAspectFrameLayout measures itself. In the default mode it covers the screen at the
 * given ratio, while ORIGIN mode keeps the parent's size whatever the padding. A size already
 * within 1% of the ratio passes straight through to FrameLayout, and a negative ratio throws.
 */
package com.selvalio.live.widget;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * These qualifiers make the screen 1080×1920 at mdpi, so dp equal pixels, and the expected sizes
 * depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class UAspectFrameLayoutTest {
    private static int[] measure(UAspectFrameLayout layout, int width, int height) {
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[]{layout.getMeasuredWidth(), layout.getMeasuredHeight()};
    }

    @Test
    public void fullCoversTheScreenAtTheRatioAndOriginKeepsTheParentSize() {
        UAspectFrameLayout layout = new UAspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setAspectRatio(0.5f);
        // screen height 1920 gives 960 wide, narrower than the screen, so 1080 wide and 1080 / 0.5 high
        assertEquals(1080, measure(layout, 1000, 1000)[0]);
        assertEquals(2160, measure(layout, 1000, 1000)[1]);

        layout.setAspectRatio(0.75f);
        layout.setShowMode(UAspectFrameLayout.Mode.ORIGIN);
        layout.setPadding(10, 0, 10, 0);
        // The 10 px side padding does not change the result: ORIGIN returns the 500×400 it was
        // given.
        int[] origin = measure(layout, 500, 400);
        assertEquals(500, origin[0]);
        assertEquals(400, origin[1]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void nearRatiosPassThroughAndANegativeRatioIsRefused() {
        UAspectFrameLayout layout = new UAspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setAspectRatio(0.752f);
        // 300 / 400 = 0.75 is within 1% of the target: the AT_MOST specs pass through to FrameLayout
        int[] size = measure(layout, 300, 400);
        // After a passthrough, the empty FrameLayout measures 0×0 under AT_MOST.
        assertEquals(0, size[0]);
        assertEquals(0, size[1]);
        // The expected exception must come from this line, so every assertion above it has to pass
        // first.
        layout.setAspectRatio(-1f);
    }
}
