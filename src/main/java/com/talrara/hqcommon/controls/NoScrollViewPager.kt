package com.talrara.hqcommon.controls

import android.content.Context
import android.util.AttributeSet
import com.talrara.heqia.client.HqNoScrollViewPager

/**
 * The same pager as HqNoScrollViewPager, under the name the layouts use.
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HqNoScrollViewPager(context, attrs)
