package com.elratec.djdangdutviral2021;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Reads the width that a default column count is laid out for: the display's narrower side.
 */
final class DisplayHelper {
    private DisplayHelper() {
    }

    static boolean hasExpectedWidth(Context context) {
        return getExpectedWidth(context) > 0;
    }

    /**
     * @return the narrower side of the display in pixels, or 0 when the display reports none
     */
    static int getExpectedWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in either orientation. For example,
        // 1080x1920 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
