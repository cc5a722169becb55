/*
 * Serves a list of fragments to a ViewPager through the support FragmentPagerAdapter, which asks
 * for the page count and the fragment at each position.
 */
package com.talrara.heqia.client.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HqFragmentsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public int getCount() {
        List<Fragment> list = this.fragments;
        // A null list reports zero pages instead of failing.
        return list != null ? list.size() : 0;
    }

    public Fragment getItem(int position) {
        List<Fragment> list = this.fragments;
        if (list == null) {
            // Throws NullPointerException on a null list; a position outside 0..size-1 fails in
            // list.get.
            Intrinsics.throwNpe();
        }

        return list.get(position);
    }

    public HqFragmentsAdapter(FragmentManager fragmentManager, List<? extends Fragment> fragments) {
        super(fragmentManager);
        Intrinsics.checkParameterIsNotNull(fragmentManager, "fragmentManager");
        // The caller's list is kept as is, so its later changes change getCount and getItem.
        this.fragments = (List<Fragment>) fragments;
    }
}
