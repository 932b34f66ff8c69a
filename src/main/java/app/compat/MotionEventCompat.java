/*
 * Tests whether a MotionEvent's source bits include every bit of a given source mask.
 */
package app.compat;

import android.view.MotionEvent;

public final class MotionEventCompat {

    public static boolean isFromSource(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }
}
