package com.syviria.fans.util;

import android.content.res.Resources;

public class DimensionUtil {

    /**
     * Converts dp to pixels with the system display density, so no Context is needed.
     */
    public static int dpToPx(int dp) {
        // Rounds rather than truncates: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
