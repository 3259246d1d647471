/*
 * Builds a GlFilterGroup from six newly constructed image filters: grayscale, contrast, sepia,
 * hue, saturation and brightness, passed in that order.
 */
package com.selvalio.live.internal.encoder.beauty;

import android.content.Context;

import com.selvalio.live.internal.media.video.display.filter.gl.GlFilterGroup;
import com.selvalio.live.internal.media.video.display.filter.gl.image.BrightnessFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.ContrastFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.GrayscaleFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.HueFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.SaturationFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.SepiaFilter;

import java.util.ArrayList;
import java.util.Arrays;

public final class BeautyFilterGroup extends GlFilterGroup {
    public BeautyFilterGroup(Context context) {
        // Copied into an ArrayList because Arrays.asList alone returns a fixed-size view backed by
        // the array.
        super(context, new ArrayList<>(Arrays.asList(
                new GrayscaleFilter(context),
                new ContrastFilter(context),
                new SepiaFilter(context),
                new HueFilter(context),
                new SaturationFilter(context),
                new BrightnessFilter(context)))
        );
    }
}
