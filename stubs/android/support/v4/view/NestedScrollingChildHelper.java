/*
 * startNestedScroll walks up from the view and keeps the first ancestor that accepts; the dispatch
 * calls reach it only while enabled and kept, and stopNestedScroll lets it go.
 */
package android.support.v4.view;

// Stands in for support-v4's NestedScrollingChildHelper: it finds the ViewParent that accepts a
// nested scroll and hands the child's scrolls and flings to it through the platform's ViewParent
// nested-scrolling calls. Only touch scrolling (type 0) is used.

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private boolean nestedScrollingEnabled;
    private final View view;
    private ViewParent parent;
    private final int[] consumedScratch = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled)
            stopNestedScroll(0);
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * The type is ignored: one parent serves every type, where the library keeps touch and
     * non-touch parents apart.
     */
    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type))
            return true;
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View)
                    child = (View) p;
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null)
            return false;
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            clearOffset(offsetInWindow);
            return false;
        }
        int[] start = windowLocation(offsetInWindow);
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moveOffset(offsetInWindow, start);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null)
            return false;
        if (dx == 0 && dy == 0) {
            clearOffset(offsetInWindow);
            return false;
        }
        if (consumed == null)
            consumed = consumedScratch;
        consumed[0] = 0;
        consumed[1] = 0;
        int[] start = windowLocation(offsetInWindow);
        parent.onNestedPreScroll(view, dx, dy, consumed);
        moveOffset(offsetInWindow, start);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowLocation(int[] offsetInWindow) {
        if (offsetInWindow == null)
            return null;
        view.getLocationInWindow(offsetInWindow);
        return new int[] { offsetInWindow[0], offsetInWindow[1] };
    }

    // offsetInWindow becomes how far the parent moved the view while it handled the scroll.
    private void moveOffset(int[] offsetInWindow, int[] start) {
        if (offsetInWindow == null)
            return;
        view.getLocationInWindow(offsetInWindow);
        offsetInWindow[0] -= start[0];
        offsetInWindow[1] -= start[1];
    }

    private static void clearOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
