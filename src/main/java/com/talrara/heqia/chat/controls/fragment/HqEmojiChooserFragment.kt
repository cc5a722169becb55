/*
 * Shows emoji as swipeable seven-column grid pages with a row of page dots, and passes a tapped
 * emoji to a registered listener. onCreate loads the emoji lists; onCreateView then builds the
 * pages, the dots and the pager in that order, because the dots are sized from pageViews and the
 * pager's listener reads pointViews. The page list has a blank view at each end, and the pager
 * bounces off them. The field current holds the pager position minus one, so it indexes
 * faceAdapters, which has no entries for the blank pages.
 */
package com.talrara.heqia.chat.controls.fragment

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import com.talrara.heqia.chat.R
import com.talrara.heqia.chat.controls.emoji.HqEmoji
import com.talrara.heqia.chat.controls.emoji.HqEmojiAdapter
import com.talrara.heqia.chat.controls.emoji.HqEmojiUtil
import com.talrara.heqia.chat.controls.emoji.HqEmojiViewPagerAdapter

class HqEmojiChooserFragment : Fragment(), View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * One inner list per grid page; it is set in onCreate and must be non-null before onCreateView
     * runs.
     */
    private var emojis: List<List<HqEmoji>>? = null

    private var faceAdapters: ArrayList<HqEmojiAdapter>? = null
    private var pageViews: ArrayList<View>? = null
    private var pointViews: ArrayList<ImageView>? = null
    private var viewpager_face: ViewPager? = null
    private var layout_point: LinearLayout? = null
    /**
     * Index into faceAdapters for the visible page; for example, pager page 3 gives current 2.
     */
    private var current = 0

    private var FListener: IHqEmojiSelectEvent ? = null
    private fun InitEmotionView() {
        this.viewpager_face!!.setAdapter(HqEmojiViewPagerAdapter(this.pageViews!!))
        // Starts on the first real page, and current is set to match it, since page 0 is the
        // leading blank.
        this.viewpager_face!!.currentItem = 1
        this.current = 0
        this.viewpager_face!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state:Int) {
            }

            override fun onPageScrolled(arg0:Int, arg1:Float, arg2:Int) {
            }

            override fun onPageSelected(arg0:Int) {
                // Subtracts one to skip the leading blank page.
                current=  arg0 -1
                draw_Point(arg0)
                // The first and last pages are blank placeholders; bounce back to the nearest emoji page
                if (arg0 == pointViews!!.size - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        viewpager_face!!.setCurrentItem(arg0 + 1)
                        // Landing on blank page 0 moves to page 1 and highlights its dot; that
                        // move selects page 1 again, which recomputes current.
                        pointViews!![1].setBackgroundResource(R.drawable.d2)
                    } else {
                        viewpager_face!!.setCurrentItem(arg0 - 1)
                        // Landing on the trailing blank at index n-1 moves back to n-2, the last
                        // emoji page.
                        pointViews!![arg0 - 1].setBackgroundResource(R.drawable.d2)
                    }
                }
            }
        })
    }

    private fun InitEmotions() {
        this.pageViews = ArrayList()

        // The leading blank page gives the pager something to bounce off.
        val _first = View(this.activity)
        _first.setBackgroundColor(Color.TRANSPARENT)
        this.pageViews!!.add(_first)

        this.faceAdapters = ArrayList()

        // Grids and adapters are added in the same order, so faceAdapters[k] backs pager page k+1.
        for(list in emojis!!){
            val gv = GridView(this.activity)
            val gvAdapter = HqEmojiAdapter(this.activity, list)

            gv.setAdapter(gvAdapter)
            this.faceAdapters!!.add(gvAdapter)
            // Every grid reports taps to this fragment, which uses current to find the right
            // adapter.
            gv.setOnItemClickListener(this)
            gv.setNumColumns(7)
            gv.setBackgroundColor(Color.TRANSPARENT)
            gv.setHorizontalSpacing(1)
            gv.setVerticalSpacing(1)
            gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
            gv.setCacheColorHint(0)
            gv.setPadding(5, 0, 5, 0)
            gv.setSelector(ColorDrawable(Color.TRANSPARENT))
            gv.setLayoutParams(RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            gv.setGravity(Gravity.CENTER)

            this.pageViews!!.add(gv)
        }

        val _last= View(this.activity)
        _last.setBackgroundColor(Color.TRANSPARENT)
        this.pageViews!!.add(_last)
    }

    private fun Init_Point() {
        pointViews = ArrayList()

        // One dot per page, including the blanks, so dot indices match pager positions.
        for(i in pageViews!!.indices) {
            val imageView = ImageView(this.activity)
            imageView.setBackgroundResource(R.drawable.d1)
            val param = LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            param.leftMargin = 10
            param.rightMargin = 10
            param.width = 8
            param.height = 8
            this.layout_point!!.addView(imageView, param)

            // Dots for the two blank pages are GONE, so only the real pages show a dot.
            if (i != 0 && i != pageViews!!.size - 1) {
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }

            // Dot 1 is highlighted to match the pager's starting page.
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2)
            }

            this.pointViews!!.add(imageView)
        }
    }

    fun SetSelectListener(listener: IHqEmojiSelectEvent){
        FListener = listener
    }

    fun draw_Point(index: Int) {
        // Starts at 1 to skip the leading blank's dot and highlights only the dot whose index
        // equals the selected page.
        for(i in 1 .. pointViews!!.size-1){
            if (index == i) {
                pointViews!![i].setBackgroundResource(R.drawable.d2)
            } else {
                pointViews!![i].setBackgroundResource(R.drawable.d1)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onClick(v: View) {
        when (v.id) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lists are read before the view is built, because InitEmotions dereferences them with
        // !!.
        this.emojis = HqEmojiUtil.getInstace().emojiLists
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.control_chooser_emoji, container, false)
        this.viewpager_face = view.findViewById(R.id.vp_contains) as ViewPager
        this.layout_point = view.findViewById(R.id.iv_points) as LinearLayout

        // The order matters: Init_Point sizes the dots from pageViews, and the pager listener
        // needs pointViews.
        InitEmotions()
        Init_Point()
        InitEmotionView()
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops emoji callbacks from reaching a detached host.
        FListener = null
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position is relative to the visible grid, and current picks which page's adapter
        // resolves it.
        val emoji = this.faceAdapters!![this.current].getItem(position) as HqEmoji
        // With no listener registered, the tap is ignored.
        if(this.FListener!=null) {
            FListener!!.OnEmojiSelected(emoji)
        }
    }

    companion object {
        fun newInstance(): HqEmojiChooserFragment {
            return HqEmojiChooserFragment()
        }
    }

    /**
     * Callback the host implements to receive the chosen HqEmoji.
     */
    interface IHqEmojiSelectEvent {
        fun OnEmojiSelected(emoji :Any)
    }
}
