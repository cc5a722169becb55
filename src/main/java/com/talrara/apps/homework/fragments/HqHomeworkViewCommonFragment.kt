/*
 * Shows the pages of a note file read-only in a flat cover-flow list, with a "current/total" page
 * label. InitControls finds the views; SetData then builds a PageAdapter over the file and resets
 * the label. Selecting a page updates the label, stores the 0-based index in the label's tag, and
 * preloads the next page's network background. RefreshAdapter rebinds all pages and later scrolls
 * back to the index kept in that tag. SetData and RefreshAdapter dereference the views with !!, so
 * InitControls must have run first.
 */
package com.talrara.apps.homework.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import com.talrara.apps.homework.R
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.netutils.QhUrlUtils
import com.melnoto.qhnote.Base.QhNoteResType
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg

import org.xutils.image.ImageOptions
import org.xutils.x

import recycler.coverflow.CoverFlowLayoutManger
import recycler.coverflow.RecyclerCoverFlow

@SuppressLint("ValidFragment")
class HqHomeworkViewCommonFragment(): HqBaseFragmentV4() {
    override fun OnPermissionGranted(permission: String) {
    }

    override fun InitControls(view: View) {
        //控件获取
        FTvPage             = view.findViewById(R.id.tv_page) as TextView
        FRcycCoverFlow      = view.findViewById(R.id.rcyc_view) as RecyclerCoverFlow
        FRcycCoverFlow!!.setFlatFlow(true)
        FRcycCoverFlow!!.setOnItemSelectedListener(this.MyOnItemSelectedListener)
    }

    override fun OnBackKeyPressed(): Boolean { return false }


    private var FRcycCoverFlow: RecyclerCoverFlow? = null
    private var FTvPage: TextView?  = null
    private var FHandler = Handler()
    private var FAdapter: PageAdapter? = null

    //每个页面对应的适配器
    class PageAdapter(private val context: Context,
                      private val noteFile: QhNoteFile,
                      val signned:Boolean) : RecyclerView.Adapter<PageAdapter.ViewHolder>() {

        fun getItem(i:Int): QhNotePage? {
            // Returns null for an index at or past the page count, so looking up the page after
            // the last one yields null and PreLoadImage returns early.
            return if (i<itemCount) noteFile.GetPages()[i] else null
        }

        override fun getItemCount(): Int = this.noteFile.GetPageCount()
        override fun getItemId(i: Int): Long = i.toLong()
        /**
         * Text sizes scale with screen density: at density 2.0 the title is drawn at 32 px and the
         * sign title at 36 px.
         */
        override fun onBindViewHolder(holder: PageAdapter.ViewHolder, i: Int) {
            holder.drawBoardWithImage!!.SetPage(noteFile.GetPages()[i])
            if(i==0){//第一页
                holder.drawBoardWithImage!!.GetDrawingBoard().SetText(noteFile.GetMeta().Title, Layout.Alignment.ALIGN_NORMAL, 16 * context.resources.displayMetrics.density,Color.BLACK)
                holder.drawBoardWithImage!!.GetDrawingBoard().ReDraw()
            }
            // With one page and signned set, both branches run on that page, title first and sign
            // title second.
            if(i==itemCount-1 && signned){//最后一页
                holder.drawBoardWithImage!!.GetDrawingBoard().SetText(context.getString(R.string.sign_title), Layout.Alignment.ALIGN_CENTER, 18 * context.resources.displayMetrics.density,Color.GRAY)
                holder.drawBoardWithImage!!.GetDrawingBoard().ReDraw()
            }
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PageAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drawboard, viewGroup, false).apply {
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var drawBoardWithImage: QhNoteDrawingBoardWithBgImg? = null
            init {
                drawBoardWithImage  = itemView.findViewById(R.id.drawing_board) as QhNoteDrawingBoardWithBgImg
                // Touch drawing is turned off, so pages can only be viewed.
                drawBoardWithImage!!.GetDrawingBoard().setIsUserEnable(false)
            }
        }
    }

    //前载入背景指定图像
    private fun PreLoadImage(page:QhNotePage?){
        // Returns with nothing to do when there is no page or no background resource.
        if(page==null || page.backImageRes==null) return
        if(page.backImageRes!!.type== QhNoteResType.NetImage){
            // The resource bytes are decoded as UTF-8 and joined to the file's base URL.
            val url = QhUrlUtils.Combin(page.noteFile.GetNetImageBaseUrl(), page.backImageRes!!.FResData.toString(Charsets.UTF_8))
            val options = ImageOptions.DEFAULT
            // No callback is passed, so the loaded drawable is not used here; the call only
            // fetches the image ahead of time.
            x.image().loadDrawable(url, options,null);
        }

    }

    private val MyOnItemSelectedListener  = object : CoverFlowLayoutManger.OnSelected {
        override fun onItemSelected(i: Int) {
            if (FTvPage != null) {
                // The tag keeps the 0-based index for RefreshAdapter, while the label is 1-based:
                // selecting index 2 of 5 pages shows "3/5".
                FTvPage!!.tag = i
                FTvPage!!.text  = "" + (i + 1).toString() + '/' + FAdapter!!.itemCount
                PreLoadImage(FAdapter?.getItem(i+1))
            }
        }
    }

    //刷新内容
    fun RefreshAdapter(){
        FAdapter!!.notifyDataSetChanged()
        // 300 ms later, on the handler's thread, the list scrolls back to the index saved in the
        // tag. The cast fails if the tag was never set by SetData or a selection.
        FHandler.postDelayed(object : Runnable  {
            override fun run() {
                FRcycCoverFlow!!.scrollToPosition(FTvPage!!.tag as Int)
            }
        }, 300)
    }

    //设置接口
    fun SetData(noteFile: QhNoteFile, signned:Boolean=false){
        //RecyclerView
        FAdapter                = PageAdapter(context, noteFile,signned)
        FRcycCoverFlow!!.adapter= FAdapter
        FAdapter!!.notifyDataSetChanged()
        //page
        FTvPage!!.text  = "1/" + noteFile.GetPageCount()
        // Index 0 matches the "1/N" label and gives RefreshAdapter a starting position.
        FTvPage!!.tag   = 0
    }

    override fun getViewResourceId(): Int {
        // This layout must contain tv_page and rcyc_view, which InitControls looks up.
        return R.layout.fragment_homework_view_common
    }


}
