/*
 * Adds swipe-back from the screen edge by forwarding onCreate, onPostCreate and onDestroy to
 * SwipeBackHelper, each after the base class call.
 */
package com.talrara.hqcommon;

import android.os.Bundle;

import com.jude.swipbackhelper.SwipeBackHelper;

/**
 * 可以从屏幕边缘滑动返回的界面。
 */
public abstract class HqBackableActivity extends HqBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By this point the base onCreate has already run SetContentView and SetupActivity.
        SwipeBackHelper.onCreate(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    /**
     * Both setters act on the page SwipeBackHelper registered for this activity in onCreate.
     */
    public void setSwipeBackEnable(boolean enable) {
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(enable);
    }

    public void setSwipeEdgePercent(float percent) {
        SwipeBackHelper.getCurrentPage(this).setSwipeEdgePercent(percent);
    }
}
