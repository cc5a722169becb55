/*
 * Shows a list of attachments by inflating a layout that holds a RecyclerView, which is backed by
 * an HqAttachmentAdapter in a vertical LinearLayoutManager. Callers add attachments one at a time
 * and read the adapter's full list back.
 */
package com.talrara.apps.homework.controls

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.talrara.apps.homework.R
import com.talrara.apps.homework.adapters.HqAttachmentAdapter
import com.talrara.apps.homework.classes.HqAttachment

class HqAttachmentContainer : LinearLayout {
    private var FAttachList: RecyclerView? = null
    private var FAttachAdapter: HqAttachmentAdapter? = null

    /**
     * Delegates to the two-argument constructor so inflation and adapter setup happen in one
     * place.
     */
    constructor(context: Context) : this(context, null) {

    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        FAttachList = LayoutInflater.from(context).inflate(R.layout.view_attachment_container, this, true)
            .findViewById(R.id.rv_attaches) as RecyclerView

        FAttachList!!.layoutManager = LinearLayoutManager(context)
        FAttachAdapter = HqAttachmentAdapter(context)
        FAttachList!!.adapter = FAttachAdapter
    }

    public fun AddAttach(attach: HqAttachment) {
        FAttachAdapter!!.addData(attach)
        // Every add triggers a full list refresh rather than a single-item insert.
        FAttachAdapter!!.notifyDataSetChanged()
    }

    public fun GetAttaches(): List<HqAttachment> {
        return FAttachAdapter!!.getData()
    }
}
