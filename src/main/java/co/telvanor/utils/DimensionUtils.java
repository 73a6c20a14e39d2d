/*
 * Converts dp to px with the system display density; at density 1.5, 5 dp is 7.5 and rounds up to
 * 8 px.
 */
package co.telvanor.utils;

import android.content.res.Resources;

public class DimensionUtils {

    /**
     * Density-independent pixels to pixels on the device's screen, rounded up.
     */
    public static int dpToPx(int dp) {
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * dp);
    }
}
