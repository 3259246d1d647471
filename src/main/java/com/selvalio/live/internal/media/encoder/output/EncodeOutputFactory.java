/*
 * Builds an EncodeOutput and prepares it in one call.
 */
package com.selvalio.live.internal.media.encoder.output;

import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.preview.BasePreview;

public final class EncodeOutputFactory {
    private EncodeOutputFactory() {
    }

    /** An EncodeOutput prepared on the session's publish target (options.outputUrl). */
    public static EncodeOutput create(AVOptions options, BasePreview.EventListener listener) {
        // prepare runs before the return, so the listener has already heard onStart or onStop. The
        // output is returned even when prepare failed, and its writes are then dropped.
        EncodeOutput output = new EncodeOutput(options, listener);
        output.prepare();
        return output;
    }
}
