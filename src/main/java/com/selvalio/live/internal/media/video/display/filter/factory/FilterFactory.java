/*
 * Maps a FilterType to a new filter instance, or to none.
 */
package com.selvalio.live.internal.media.video.display.filter.factory;

import android.content.Context;

import com.selvalio.live.internal.encoder.beauty.BeautyFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;

public final class FilterFactory {
    private FilterFactory() {
    }

    /** NONE gives no filter (null), BEAUTY a new BeautyFilter; it is not initialised yet. */
    public static FilterBase createFilter(Context context, FilterType type) {
        // A returned filter still needs init before drawing, as GlFilterGroup.onInit does for its
        // filters.
        switch (type) {
            case BEAUTY:
                return new BeautyFilter(context);
            case NONE:
            default:
                return null;
        }
    }
}
