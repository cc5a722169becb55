package com.talrara.hqcommon.controls

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.talrara.hqcommon.HqBaseFragmentV4

/**
 * Pages are the given fragments in order; each page title is the fragment's title.
 */
class HqViewPagerAdapter(fm: FragmentManager, private val FFragments: Array<out HqBaseFragmentV4?>) : FragmentPagerAdapter(fm) {
    constructor(fm: FragmentManager, fragment: HqBaseFragmentV4) : this(fm, arrayOf(fragment))

    override fun getItem(position: Int): Fragment = FFragments[position]!!

    override fun getCount(): Int = FFragments.size

    override fun getPageTitle(position: Int): CharSequence? = FFragments[position]?.title
}
