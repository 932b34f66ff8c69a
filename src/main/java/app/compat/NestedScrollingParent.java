/*
 * Declares the callbacks a view parent receives during a nested scroll. Each callback carries a
 * type argument along with the target view.
 */
package app.compat;

import android.view.View;

public interface NestedScrollingParent {

    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    void onNestedScroll(View target, int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);

    boolean onStartNestedScroll(View child, View target, int axes, int type);

    void onStopNestedScroll(View target, int type);
}
