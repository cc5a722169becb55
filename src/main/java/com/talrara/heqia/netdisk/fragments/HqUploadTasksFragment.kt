/*
 * Shows upload tasks in a list and lets the user control each one by tapping its row. InitControls
 * fills the adapter once with every upload task held by the manager singleton. The adapter
 * subclass attaches a progress callback to each running task's row, which updates the row's text
 * and bar and removes the task once it completes. The click listener switches on the tapped task's
 * status to resume it, stop it, delete it after confirmation, or open the finished file.
 * InitControls must run before any tap, since the listener dereferences the adapter field with !!.
 */
package com.talrara.heqia.netdisk.fragments

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.talrara.heqia.netdisk.R
import com.talrara.heqia.netdisk.controls.HqFileNodeView
import com.talrara.heqia.netdisk.tasks.HqNetDiskDownloadUploadManager
import com.talrara.heqia.netdisk.tasks.HqNetDiskTasksAdapter
import com.talrara.heqia.netdisk.tasks.HqTaskInfo
import com.talrara.heqia.netdisk.tasks.HqTaskStatus
import com.talrara.heqia.netdisk.tasks.HqTaskType
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.fileutils.QhFileUtils
import java.io.File

class HqUploadTasksFragment : HqBaseFragmentV4() {
    /**
     * Adds per-row progress wiring on top of the base task adapter's row building.
     */
    class HqNetDiskUploadTaskAdapter(context: Context, multiTypeFlag: Boolean) :
        HqNetDiskTasksAdapter(context, multiTypeFlag) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = super.getView(position, convertView, parent)
            // The base adapter must set the row tag to a view holder whose TaskInfo is filled in,
            // or this cast and the !! below throw.
            val holder = row.tag as HqTaskViewHolder
            val info = holder.TaskInfo!!
            // Only running tasks get a callback, so all other rows show just what the base adapter
            // rendered.
            if (info.Status == HqTaskStatus.Running) {
                setSingleTaskListener(holder)
            }
            return row
        }

        /**
         * Registers a callback with the manager for the holder's task. The text and bar read the
         * task's own size fields, while completion is judged from the callback's arguments.
         */
        fun setSingleTaskListener(holder: HqTaskViewHolder) {
            HqNetDiskDownloadUploadManager.getInstance()!!
                .RegisterTaskAction(holder.TaskInfo!!) { currentSize, totalSize ->
                    holder.TvPercent!!.text = "大小" + HqFileNodeView.FormatFileSize(holder.TaskInfo!!.totalSize) +
                        ", 完成" + HqFileNodeView.FormatFileSize(holder.TaskInfo!!.currentSize) +
                        ", 进度" + holder.TaskInfo!!.GetProgress() + "%"
                    holder.ProgressBar!!.progress = holder.TaskInfo!!.GetProgress()
                    // The positive check keeps a zero-size report from counting as finished. For
                    // example, 4096 of 4096 removes the row, but 0 of 0 does not.
                    if(currentSize.toLong() > 0 && currentSize.toLong() ==totalSize.toLong()) {
                        RemoveTask(holder.TaskInfo!!)
                        notifyDataSetChanged()
                    }
            }
        }
    }

    private var FListView: ListView? = null
    private var FAdapter: HqNetDiskUploadTaskAdapter? = null

    /**
     * Acts on the tapped row according to its task's status; any status not listed below does
     * nothing.
     */
    private val MyOnItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        val info: HqTaskInfo = FAdapter!!.getItem(position) as HqTaskInfo
        val holder: HqNetDiskTasksAdapter.HqTaskViewHolder = view!!.tag as HqNetDiskTasksAdapter.HqTaskViewHolder
        info.let {
            val VImg: ImageView? = holder.ImgStatus
            when(it.status) {
                HqTaskStatus.Idle, HqTaskStatus.Paused, HqTaskStatus.Stopped -> {
                    info.status = HqTaskStatus.Running
                    HqNetDiskDownloadUploadManager.getInstance()!!.ContinueTask(it)
                    // Resuming registers the progress callback again, because getView only
                    // registers it for tasks that were already running when the row was drawn.
                    FAdapter!!.setSingleTaskListener(holder)
                    VImg!!.setImageResource(R.drawable.pause_round)
                }
                HqTaskStatus.Running -> {
                    // Stopping only swaps the icon back to start; no callback is unregistered
                    // here.
                    info.status = HqTaskStatus.Stopped
                    HqNetDiskDownloadUploadManager.getInstance()!!.StopTask(it)
                    VImg!!.setImageResource(R.drawable.start)
                }
                HqTaskStatus.Error -> {
                    // An error task can only be deleted, and only after the user confirms in this
                    // dialog.
                    val VAlert = AlertDialog.Builder(context)
                    VAlert.setTitle(R.string.warning)
                        .setMessage(R.string.delete_confirm)
                        .setNegativeButton(R.string.cancel) {dlg, _ ->
                            dlg.dismiss()
                        }
                        .setPositiveButton(R.string.delete) { dlg, _ ->
                            dlg.dismiss()
                            // The task is deleted from the manager first, then removed from the
                            // adapter, and the list is refreshed on the UI thread.
                            HqNetDiskDownloadUploadManager.getInstance()!!.DeleteTask(info)
                            FAdapter!!.RemoveTask(info)
                            activity.runOnUiThread {FAdapter!!.notifyDataSetChanged()}
                        }.show()
                }
                HqTaskStatus.Done -> {
                    // A finished task opens the local file found at the task's fileName path.
                    val VFile = File(info.fileName)
                    QhFileUtils.openFile(context, VFile)
                }
                else -> {
                }
            }
        }
    }

    override fun getViewResourceId(): Int = R.layout.fragment_uploadtasks

    override fun InitControls(view: View) {
        FListView = view.findViewById(R.id.list_uploadtasks) as ListView
        FAdapter = HqNetDiskUploadTaskAdapter(context, true)
        FListView!!.adapter = FAdapter
        FListView!!.onItemClickListener = MyOnItemClickListener

        // Upload-type tasks are loaded only here, when the controls are created, so tasks added
        // later do not appear until the list is rebuilt.
        HqNetDiskDownloadUploadManager.getInstance()!!.let {
            FAdapter!!.AddTasks(it.GetAllTasks(HqTaskType.upload))
            FAdapter!!.notifyDataSetChanged()
        }
    }

    override fun OnBackKeyPressed(): Boolean = true

    override fun OnPermissionGranted(permission: String) {
    }
}
