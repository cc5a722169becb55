/*
 * Supplies a grid of emoji cells: each list entry becomes one inflated cell whose image is picked
 * by the entry's id and code. Cells are recycled through a holder kept in the view's tag.
 */
package com.talrara.heqia.chat.controls.emoji

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.talrara.heqia.chat.R

class HqEmojiAdapter(context: Context, private var data: List<HqEmoji>) : BaseAdapter() {
    /**
     * The count is fixed from the list passed in at construction.
     */
    private val size: Int = data.size
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = size

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val contentView: View
        val item = data[position]
        // A new cell is inflated and its ImageView lookup is cached in the tag. A recycled cell
        // reuses the holder already stored there.
        if (convertView == null) {
            viewHolder = ViewHolder()
            contentView = inflater.inflate(R.layout.item_emoji, null)
            viewHolder.iv_face = contentView.findViewById(R.id.item_iv_face) as ImageView
            contentView.tag = viewHolder
        } else {
            contentView = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        // The delete key is matched by drawable id first because it has no code, so it would
        // otherwise fall into the blank-cell branch.
        if (item.id == R.drawable.face_del_icon) {
            contentView.setBackgroundDrawable(null)
            viewHolder.iv_face!!.setImageResource(item.id)
        } else if (TextUtils.isEmpty(item.code)) {
            contentView.setBackgroundDrawable(null)
            viewHolder.iv_face!!.setImageDrawable(null)
        } else {
            // Stores the entry on the image view so the shown emoji can be read back from the view
            // alone.
            viewHolder.iv_face!!.tag = item
            viewHolder.iv_face!!.setImageResource(item.id)
        }
        return contentView
    }

    inner class ViewHolder {
        var iv_face: ImageView? = null
    }
}
