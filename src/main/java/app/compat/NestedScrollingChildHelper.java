/*
 * Tracks which ancestor accepted a nested scroll from one child view and forwards scroll,
 * pre-scroll and fling events to it through ViewParentCompat. Parents are stored per type: 0
 * selects the touch parent, 1 the non-touch parent, and any other type maps to none.
 * startNestedScrollForType walks up the hierarchy and stores the first parent that accepts. The
 * dispatch calls reach only that stored parent, and stopNestedScrollForType notifies it and clears
 * its slot. The dispatch methods send nothing while nested scrolling is disabled.
 */
package app.compat;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

public class NestedScrollingChildHelper {

    /**
     * Parent that accepted a type-1 session, or null when no such session is active.
     */
    private ViewParent nonTouchParent;
    /**
     * Parent that accepted a type-0 session. Flings are sent only to this parent.
     */
    private ViewParent touchParent;
    private final View view;
    /**
     * Starts false, so a new helper forwards nothing until setNestedScrollingEnabled(true) is
     * called.
     */
    private boolean nestedScrollingEnabled;
    /**
     * Scratch array, allocated lazily and reused whenever a caller passes no consumed array. The
     * scroll and pre-scroll paths share it.
     */
    private int[] tempConsumed;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Returns true only when scrolling is enabled, a parent is stored for the type and at least
     * one delta is nonzero. It returns true even if the parent consumed nothing.
     */
    private boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        int consumedX;
        int consumedY;
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                if (offsetInWindow != null) {
                    View view = this.view;
                    // Records the view's window position before the parent reacts, so the shift
                    // the parent causes can be measured afterwards.
                    view.getLocationInWindow(offsetInWindow);
                    consumedX = offsetInWindow[0];
                    consumedY = offsetInWindow[1];
                } else {
                    consumedX = 0;
                    consumedY = 0;
                }
                // Only the scratch array is zeroed here. A consumed array supplied by the caller
                // goes to the parent as given.
                if (consumed == null) {
                    consumed = getTempConsumed();
                    consumed[0] = 0;
                    consumed[1] = 0;
                }
                ViewParentCompat.onNestedScroll(parent, this.view, dxConsumed, dyConsumed,
                        dxUnconsumed, dyUnconsumed, type, consumed);
                // Example: if the view sat at y=300 and the parent's scroll moved it to y=260,
                // offsetInWindow[1] ends as -40.
                if (offsetInWindow != null) {
                    View view = this.view;
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - consumedX;
                    offsetInWindow[1] = offsetInWindow[1] - consumedY;
                }
                return true;
            }
            // With all four deltas zero the parent is not called, and the offset output is set to
            // zero so the caller reads no shift.
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Any type other than 0 or 1 yields null, which makes every dispatch for that type return
     * false.
     */
    private ViewParent getParentForType(int type) {
        switch (type) {
            case 0:
                return touchParent;
            case 1:
                return nonTouchParent;
            default:
                return null;
        }
    }

    private int[] getTempConsumed() {
        if (tempConsumed == null) {
            tempConsumed = new int[2];
        }
        return tempConsumed;
    }

    /**
     * Types other than 0 and 1 are ignored. A parent that accepts such a type is notified by
     * startNestedScrollForType but is not stored.
     */
    private void setParentForType(int type, ViewParent parent) {
        switch (type) {
            case 0:
                touchParent = parent;
                break;
            case 1:
                nonTouchParent = parent;
                break;
        }
    }

    /**
     * Always uses type 0, so the non-touch parent never receives flings.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent viewParentParent = getParentForType(0);
            if (viewParentParent != null) {
                return ViewParentCompat.onNestedFling(viewParentParent, this.view,
                        velocityX, velocityY, consumed);
            }
        }
        return false;
    }

    /**
     * Like dispatchNestedFling, this reaches only the touch parent, and only while scrolling is
     * enabled.
     */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent viewParentParent = getParentForType(0);
            if (viewParentParent != null) {
                return ViewParentCompat.onNestedPreFling(viewParentParent, this.view, velocityX,
                        velocityY);
            }
        }
        return false;
    }

    /**
     * Shorthand for the touch type (0).
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, 0);
    }

    /**
     * Unlike the scroll path, consumed is zeroed whether or not the caller supplied it, so the
     * parent always writes into [0,0].
     */
    public boolean dispatchNestedPreScrollForType(int dx, int dy, int[] consumed,
            int[] offsetInWindow, int type) {
        int consumedX;
        int consumedY;
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dx != 0 || dy != 0) {
                if (offsetInWindow != null) {
                    View view = this.view;
                    view.getLocationInWindow(offsetInWindow);
                    consumedX = offsetInWindow[0];
                    consumedY = offsetInWindow[1];
                } else {
                    consumedX = 0;
                    consumedY = 0;
                }
                if (consumed == null) {
                    consumed = getTempConsumed();
                }
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, this.view, dx, dy, consumed, type);
                if (offsetInWindow != null) {
                    View view = this.view;
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= consumedX;
                    offsetInWindow[1] -= consumedY;
                }
                // True when the parent took any distance on either axis. Example: dx=10, dy=0 with
                // the parent writing consumed=[4,0] returns true.
                return (consumed[0] == 0 && consumed[1] == 0) ? false : true;
            }
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Same as dispatchNestedScroll but with an explicit type and consumed array. The boolean
     * result from the internal call is not passed back.
     */
    public void dispatchNestedScrollForType(int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type, consumed);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // Passes type 0 and a null consumed array, so the scratch array is used.
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, 0, null);
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(0);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * When scrolling was already enabled, the view is asked through ViewCompat to stop its nested
     * scroll before the new flag is stored. Enabling from the disabled state sends no stop.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, 0);
    }

    /**
     * A parent already stored for the type returns true at once, even if scrolling has since been
     * disabled.
     */
    public boolean startNestedScrollForType(int axes, int type) {
        if (hasNestedScrollingParentForType(type)) {
            return true;
        }
        if (isNestedScrollingEnabled()) {
            // child tracks the direct child of observer on the path down to this view. The parent
            // callbacks receive it along with the original target.
            ViewParent observer = this.view.getParent();
            View child = this.view;
            // Walk up the hierarchy until a parent accepts the nested scroll
            while (observer != null) {
                if (ViewParentCompat.onStartNestedScroll(observer, child, this.view, axes, type)) {
                    setParentForType(type, observer);
                    ViewParentCompat.onNestedScrollAccepted(observer, child, this.view, axes, type);
                    return true;
                }
                // A ViewParent that is not a View leaves child unchanged as the walk moves past
                // it.
                if (observer instanceof View) {
                    child = (View) observer;
                }
                observer = observer.getParent();
            }
            // No ancestor accepted, so nothing is stored and later dispatches for this type return
            // false.
            return false;
        }
        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(0);
    }

    /**
     * Runs even while scrolling is disabled. The slot is cleared after the parent is notified, so
     * a second stop does nothing.
     */
    public void stopNestedScrollForType(int type) {
        ViewParent viewParentParent = getParentForType(type);
        if (viewParentParent != null) {
            ViewParentCompat.onStopNestedScroll(viewParentParent, this.view, type);
            setParentForType(type, null);
        }
    }
}
