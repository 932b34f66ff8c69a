/*
 * Adds to NestedScrollingParent a scroll callback that also receives a consumed array.
 */
package app.compat;

import android.view.View;

public interface NestedScrollingParentExtended extends NestedScrollingParent {

    void onNestedScrollConsumed(final View target, final int dxConsumed, final int dyConsumed,
            final int dxUnconsumed, final int dyUnconsumed, final int type,
            final int[] consumed);
}
