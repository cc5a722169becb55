/*
 * Supplies a view pager with fragments from a list given at construction. The page count and each
 * page come straight from that list, which the adapter keeps by reference rather than copying.
 */
package com.talrara.heqia.courseware;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talrara.hqcommon.HqBaseFragmentV4;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class HqFragmentsAdapter extends FragmentPagerAdapter {
    /**
     * The caller's list itself, so adding to or removing from it later changes getCount and
     * getItem.
     */
    private final ArrayList<HqBaseFragmentV4> fragments;

    // Runs the argument checks before the super constructor is called.
    private static FragmentManager checkArguments(FragmentManager fragmentManager, ArrayList<HqBaseFragmentV4> fragments) {
        Intrinsics.checkParameterIsNotNull(fragmentManager, "fragmentManager");
        Intrinsics.checkParameterIsNotNull(fragments, "fragments");
        return fragmentManager;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to size minus 1 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        Object fragment = this.fragments.get(position);
        Intrinsics.checkExpressionValueIsNotNull(fragment, "fragments[position]");
        return (Fragment)fragment;
    }

    public HqFragmentsAdapter(FragmentManager fragmentManager, ArrayList<HqBaseFragmentV4> fragments) {
        super(checkArguments(fragmentManager, fragments));
        this.fragments = fragments;
    }
}
