/*
 * Backs a list of upload or download tasks, where each row shows the file name, its total and
 * completed sizes, the percent done, a progress bar, a status icon and a file-type icon. AddTasks
 * and RemoveTask change the backing list but do not notify the list view, so callers need to call
 * notifyDataSetChanged afterwards. getView reuses rows through a holder kept in each row's tag.
 * The upload flag only decides which icons the running and halted states show.
 */
package com.talrara.heqia.netdisk.tasks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.talrara.heqia.netdisk.R
import com.talrara.heqia.netdisk.controls.HqFileNodeView
import com.melnoto.fileutils.QhFileUtils

open class HqNetDiskTasksAdapter(
        context: Context, isUpload: Boolean): BaseAdapter() {
    protected var FInflater: LayoutInflater?
    protected var FContext: Context?
    private val FTasks = ArrayList<HqTaskInfo>()
    protected var FIsUpload: Boolean

    init {
        FInflater = LayoutInflater.from(context)
        FContext = context
        FIsUpload = isUpload
    }

    /**
     * Replaces the whole list rather than appending, so an empty list clears every row.
     */
    fun AddTasks(tasks: List<HqTaskInfo>) {
        FTasks.clear()
        FTasks.addAll(tasks)
    }

    /**
     * Removes the first task that is equal to this one, and does nothing if none matches.
     */
    fun RemoveTask(taskInfo: HqTaskInfo) {
        FTasks.remove(taskInfo)
    }

    inner class HqTaskViewHolder {
        var TvTitle: TextView? = null
        var TvPercent: TextView? = null
        var ProgressBar: ProgressBar? = null
        var ImgStatus: ImageView? = null
        var ImgIcon: ImageView? = null
        var TaskInfo: HqTaskInfo? = null
    }

    override fun getCount(): Int {
        return FTasks.size
    }

    override fun getItem(position: Int): Any {
        return FTasks.get(position)
    }

    /**
     * Every row reports id 0, so ids cannot tell tasks apart.
     */
    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView

        val holder: HqTaskViewHolder
        // A new row is inflated once, and the holder caches its five child views so that recycled
        // rows skip the lookups.
        if (convertView == null) {
            holder = HqTaskViewHolder()
            convertView = FInflater!!.inflate(R.layout.item_task, null)
            holder.TvTitle = convertView.findViewById<View>(R.id.tasktitle) as TextView
            holder.TvPercent = convertView.findViewById<View>(R.id.taskpercent) as TextView
            holder.ProgressBar = convertView.findViewById<View>(R.id.taskprogbar) as ProgressBar
            holder.ImgStatus = convertView.findViewById<View>(R.id.statusimg) as ImageView
            holder.ImgIcon = convertView.findViewById<View>(R.id.img_icon) as ImageView

            convertView.tag = holder
        } else {
            // A recycled row is expected to carry a holder that this adapter stored earlier.
            holder = convertView!!.tag as HqTaskViewHolder
        }

        holder.TaskInfo = getItem(position) as HqTaskInfo

        holder.TvTitle!!.text = QhFileUtils.getFileName(holder.TaskInfo!!.fileName)
        holder.TvPercent!!.text = "大小" + HqFileNodeView.FormatFileSize(holder.TaskInfo!!.totalSize) + ", 完成" + HqFileNodeView.FormatFileSize(holder
        .TaskInfo!!.currentSize) + ", 进度" + holder.TaskInfo!!.GetProgress() + "%"
        holder.ProgressBar!!.progress = holder.TaskInfo!!.GetProgress()
        // The bar is hidden only at exactly 100, so a task at 99 still shows it.
        holder.ProgressBar!!.visibility = if (holder.TaskInfo!!.GetProgress() == 100) View.GONE else View.VISIBLE
        // Lets code that holds only the status icon reach its row's holder and task.
        holder.ImgStatus!!.tag = holder

        SetStatusImage(holder.ImgStatus!!, holder.TaskInfo!!.status)

        val resid = QhFileUtils.getFileIconResId(FContext, QhFileUtils
                .getExtensionName(holder.TaskInfo!!.fileName))
        holder.ImgIcon!!.setImageResource(resid)

        return convertView!!
    }

    /**
     * Running shows a stop icon for uploads and a pause icon for downloads, and the halted states
     * show restart or start. Any other status leaves the image as it was.
     */
    fun SetStatusImage(img: ImageView, status: HqTaskStatus) {
        val statusimgres: Int
        when(status) {
            HqTaskStatus.Idle -> img.setImageResource(R.drawable.start)
            HqTaskStatus.Running -> {
                statusimgres = if (FIsUpload) R.drawable.imgstop else R.drawable.pause_round
                img.setImageResource(statusimgres)
            }
            HqTaskStatus.Done -> img.setImageResource(R.drawable.imgdone)
            HqTaskStatus.Canceled,
            HqTaskStatus.Paused,
            HqTaskStatus.Stopped -> {
                statusimgres = if (FIsUpload) R.drawable.restart else R.drawable.start
                img.setImageResource(statusimgres)
            }
            HqTaskStatus.Error -> img.setImageResource(R.drawable.imgerror)
            else -> {}
        }
    }
}
