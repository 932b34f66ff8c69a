/*
 * Static pass-throughs that read and write the start and end margins of MarginLayoutParams
 * directly, with no API-level check or fallback.
 */
package app.compat;

import android.view.ViewGroup;

public final class MarginLayoutParamsCompat {

    /**
     * Start and end follow the layout direction, unlike left and right.
     */
    public static int getMarginEnd(ViewGroup.MarginLayoutParams params) {
        return params.getMarginEnd();
    }

    public static int getMarginStart(ViewGroup.MarginLayoutParams params) {
        return params.getMarginStart();
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams params, int end) {
        params.setMarginEnd(end);
    }

    public static void setMarginStart(ViewGroup.MarginLayoutParams params, int start) {
        params.setMarginStart(start);
    }
}
