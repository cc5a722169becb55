/*
 * Shows a sectioned, vertical list of class documents: a tools section holding a built-in
 * whiteboard entry, then a section of uploaded files. The constructor builds the whiteboard, then
 * the section adapter, and attaches a swipe helper and a touch listener; public methods append or
 * remove file rows. Tapping a file row reports it through OnDocumentSelected and marks it as
 * current. A long press sets the swipe flag, and a left swipe then removes that row from the
 * adapter unless it is a header or has an ID of zero or less.
 */
package com.talrara.microclasslive.controls

import android.content.Context
import android.graphics.Canvas
import android.os.Vibrator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.hqcommon.controls.HqLoadingEmptyView
import com.talrara.hqcommon.controls.HqRecycleViewItemTouchHelper
import com.talrara.hqcommon.controls.HqRecyclerItemClickListener
import com.talrara.microclasslive.R

class HqLiveDocListView : RecyclerView {
    /**
     * Called with the tapped file on a row click, before the current index is updated; when null,
     * clicks only move the current marker.
     */
    var OnDocumentSelected: ((doc: HqTutorFile) -> Unit)? = null

    /**
     * Wraps either a file row or a section header row for the section adapter; the string
     * constructor marks the entry as a header.
     */
    inner class HqLiveDoc : com.chad.library.adapter.base.entity.SectionEntity<HqTutorFile> {
        constructor(f: HqTutorFile) : super(f) {}
        constructor(header: String) : super(true, header) {}
    }

    /**
     * Header texts for the two sections, added by the adapter's init block before and after the
     * whiteboard row.
     */
    private val FSecName1 = "工具"
    private val FSecName2 = "课件资料"
    private var FWhiteboard: HqWhiteboard? = null
    private var FAdapter: HqDocAdapter? = null
    private var FContext: Context? = null

    fun getFItemTouchHelper(): HqRecycleViewItemTouchHelper {
        return FItemTouchHelper
    }

    /**
     * Handles left swipes only; whether a swipe may start is left to the canSwipe flag, which the
     * touch listener below clears on press and click and sets on long press.
     */
    private val FItemTouchHelper = object : HqRecycleViewItemTouchHelper(ItemTouchHelper.LEFT) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
            val pos = viewHolder!!.adapterPosition
            val data = FAdapter!!.getItem(pos)!!
            // Headers, empty entries and entries with ID zero or less, such as the whiteboard
            // built with ID 0, are put back: full opacity is restored and the row is redrawn so it
            // returns to place.
            if (data.isHeader || data.t == null || data.t.getID() <= 0) {
                viewHolder.itemView.alpha = 1f
                FAdapter!!.notifyItemChanged(pos)
                return
            }
            if (!data.isHeader && data.t != null) {
                if (data.t.getID() > 0) {
                    var adapter = FAdapter!!
                    if (adapter.getItemCount() > 0) {
                        // Removes only the adapter entry; no callback is told about the removed
                        // file.
                        adapter.remove(pos)
                        adapter.notifyItemRemoved(pos)
                        viewHolder.itemView.alpha = 1f
                    }
                }
            }
        }

        override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?,
                                 viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float,
                                 actionState: Int, isCurrentlyActive: Boolean) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades the row as it moves: a 400 pixel wide row dragged 100 pixels gets alpha 1
                // - 100/400 = 0.75, reaching 0 at a full width.
                val alpha = 1 - Math.abs(dX) / viewHolder!!.itemView.width///计算透明度
                viewHolder.itemView.alpha = alpha
                viewHolder.itemView.translationX = dX
            }
        }
    }

    fun GetWhiteboard(): HqWhiteboard {
        return FWhiteboard!!
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        addItemDecoration(dividerItemDecoration)

        // The whiteboard must exist before the adapter is built, since the adapter's init block
        // reads FWhiteboard with a non-null assertion.
        FWhiteboard = HqWhiteboard()
        FWhiteboard!!.setID(0)
        FWhiteboard!!.setName("白板")
        FWhiteboard!!.setStatus(0)
        FWhiteboard!!.setPageCount(1)

        FAdapter = HqDocAdapter()
        FContext = context
        FAdapter!!.setEmptyView(HqLoadingEmptyView(context).also {
            it.setEmptyContent(context.getString(R.string.no_document_now))
            it.setLoadingContent(context.getString(R.string.no_document_now))
            it.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
        })
        setAdapter(FAdapter)
        ItemTouchHelper(getFItemTouchHelper()).attachToRecyclerView(this)
        // Swipes are allowed only after a long press, because each down event and each click clear
        // the flag again.
        addOnItemTouchListener(object : HqRecyclerItemClickListener(this){
            override fun onItemAction(event: MotionEvent) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    getFItemTouchHelper().canSwipe = false
                }
            }
            override fun onItemClick(viewHolder: RecyclerView.ViewHolder) {
                getFItemTouchHelper().canSwipe = false
            }
            override fun onLongClick(viewHolder: RecyclerView.ViewHolder) {
                getFItemTouchHelper().canSwipe=true
                // Gives a 50 millisecond buzz as feedback that the row can now be swiped.
                val vibrator=context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if(vibrator!=null && vibrator.hasVibrator()){
                    vibrator.vibrate(50)
                }
                Log.e("exception","long click")
            }
        })
    }

    inner class HqDocAdapter : com.chad.library.adapter.base.BaseSectionQuickAdapter<HqLiveDoc, BaseViewHolder>(R.layout.item_liveclass_document, R.layout.section_liveclass_document, null) {
        /**
         * Position in mData of the last clicked row, or -1 when none has been clicked.
         */
        private var FCurrIndex = -1
        /**
         * Fixed leading rows: index 0 is the tools header, 1 the whiteboard, 2 the files header;
         * added files are appended after them.
         */
        init {
            addData(HqLiveDoc(FSecName1))
            addData(HqLiveDoc(FWhiteboard!! as HqTutorFile))
            addData(HqLiveDoc(FSecName2))
        }
        override fun convert(helper: BaseViewHolder?, item: HqLiveDoc) {
            helper!!.setText(R.id.txt_docname, item.t.getName())
            helper.setImageResource(R.id.img_docicon, getMipmapId(item.t.getName()))
            // The marker's visibility depends on whether this item's position, found by searching
            // mData, equals FCurrIndex.
            helper.setGone(R.id.img_current, mData.indexOf(item) == FCurrIndex)
            helper.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    OnDocumentSelected?.invoke(item.t)
                    FCurrIndex = mData.indexOf(item)
                    // Redraws every row so the marker state of the previously current row is
                    // refreshed too.
                    notifyDataSetChanged()
                }
            })
        }

        override fun convertHead(helper: BaseViewHolder?, item: HqLiveDoc) {
            helper!!.setText(R.id.tv_header, item.header)
        }

    }


    fun AddDocument(doc: HqTutorFile) {
        FAdapter!!.addData(HqLiveDoc(doc))
        // The new row is the last in the data, so its position is size - 1.
        FAdapter!!.notifyItemInserted(FAdapter!!.getData().size - 1)
    }

    fun AddFiles(files: List<HqTutorFile>) {
        for (item in files) {
            FAdapter!!.addData(HqLiveDoc(item))
        }
    }

    fun RemoveDocument(doc: HqTutorFile) {
        var items = FAdapter!!.getData()
        var item: HqLiveDoc? = null
        for (i in items) {
            // Matches with equals and stops at the first hit; when nothing matches, the list is
            // left unchanged.
            if (i.t == doc) {
                item = i
                break
            }
        }
        if (item != null) {
            var pos = FAdapter!!.getData().indexOf(item)
            if (pos >= 0) {
                FAdapter!!.remove(pos)
                FAdapter!!.notifyItemRemoved(pos)
            }
        }
    }

    fun getMipmapId(fileName: String): Int {
        var pos = fileName.lastIndexOf('.')
        // The extension starts at the last dot, so "a.b.docx" gives ".docx"; no dot or a
        // trailing dot gives ".txt".
        var ext = if (pos > -1 && pos < fileName.length - 1) fileName.substring(pos) else ".txt"
        // Maps the extension to an icon name, so "plan.pptx" gives "ppt"; extensions not listed,
        // including ".txt" from the default above, give "image".
        var iconName = when (ext) {
            ".docx", ".doc" -> "word"
            ".pptx" -> "ppt"
            ".xlsx" -> "xls"
            ".png", ".jpg", ".jpeg", ".gif" -> "image"
            else -> "image"
        }
        iconName = iconName.substring(if (iconName.startsWith(".")) 1 else 0)
        // The whiteboard row, named with this same string in the constructor, gets its own icon
        // whatever the extension.
        if (fileName == "白板") {
            iconName = "white_board"
        }
        // Looks the name up among mipmap resources; Android returns 0 when no resource has that
        // name.
        return FContext!!.resources.getIdentifier(iconName, "mipmap", this.context.packageName)
    }
}
