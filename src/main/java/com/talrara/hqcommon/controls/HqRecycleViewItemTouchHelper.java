/*
 * ItemTouchHelper callback that allows swiping only, in directions fixed when it is built. Swiping
 * is off until setCanSwipe(true). Subclasses decide what a swipe does.
 */
package com.talrara.hqcommon.controls;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Rows can be swiped in the given directions only while CanSwipe is on; dragging is off.
 */
public abstract class HqRecycleViewItemTouchHelper extends ItemTouchHelper.Callback {
    private final int FSwipeDirs;
    private boolean FCanSwipe = false;

    public HqRecycleViewItemTouchHelper(int swipeDirs) {
        FSwipeDirs = swipeDirs;
    }

    public boolean getCanSwipe() {
        return FCanSwipe;
    }

    public void setCanSwipe(boolean canSwipe) {
        FCanSwipe = canSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag directions are 0. For example, ItemTouchHelper.LEFT gives left swipes only.
        return makeMovementFlags(0, FSwipeDirs);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows never move, because dragging is never enabled.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return FCanSwipe;
    }
}
