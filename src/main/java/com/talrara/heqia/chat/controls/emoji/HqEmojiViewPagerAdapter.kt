/*
 * Shows a fixed list of prebuilt page views in a ViewPager. Each page's view is added on demand,
 * returned as its own key and removed when the pager drops it.
 */
package com.talrara.heqia.chat.controls.emoji

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View

class HqEmojiViewPagerAdapter(private var pageViews: List<View>) : PagerAdapter() {

    override fun destroyItem(view: View?, position: Int, `object`: Any?) {
        (view as ViewPager).removeView(pageViews[position])
    }

    override fun getCount(): Int = pageViews.size

    override fun getItemPosition(`object`: Any?): Int = super.getItemPosition(`object`)

    override fun instantiateItem(view: View?, position: Int): Any {
        (view as ViewPager).addView(pageViews[position])
        return pageViews[position]
    }

    /**
     * Pages are keyed by the view itself, which is the object instantiateItem returns.
     */
    override fun isViewFromObject(arg0: View, arg1: Any): Boolean = arg0 == arg1

}
