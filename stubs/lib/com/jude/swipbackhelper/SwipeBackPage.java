// Stand-in for SwipeBackHelper 3.x (com.jude:swipebackhelper): SwipeBackPage, chained setters that change nothing.
package com.jude.swipbackhelper;

public class SwipeBackPage {
    /**
     * Each setter ignores its argument, while the library applies each to its swipe gesture.
     */
    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        return this;
    }

    public SwipeBackPage setSwipeEdge(int swipeEdge) {
        return this;
    }

    public SwipeBackPage setSwipeEdgePercent(float swipeEdgePercent) {
        return this;
    }

    public SwipeBackPage setSwipeSensitivity(float sensitivity) {
        return this;
    }

    public SwipeBackPage setClosePercent(float percent) {
        return this;
    }

    public SwipeBackPage setSwipeRelateEnable(boolean enable) {
        return this;
    }

    public SwipeBackPage setSwipeRelateOffset(int offset) {
        return this;
    }

    public SwipeBackPage setDisallowInterceptTouchEvent(boolean disallow) {
        return this;
    }
}
