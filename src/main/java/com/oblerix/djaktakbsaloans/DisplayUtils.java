/*
 * Reads the current orientation and screen width from a Context's resources; both helpers keep no
 * state.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenSize(final Context context) {
        // Measured in the current orientation, so the value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
