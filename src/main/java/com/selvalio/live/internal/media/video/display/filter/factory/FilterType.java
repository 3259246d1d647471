/*
 * Filter choices that FilterFactory turns into filter objects.
 */
package com.selvalio.live.internal.media.video.display.filter.factory;

public enum FilterType {
    NONE,
    BEAUTY
}
