/*
 * Lists the download tasks held by the shared download/upload manager and lets a tap act on each
 * task according to its status. InitControls builds the adapter, fills it with every download-type
 * task from the manager and attaches the click listener. The inner adapter registers a progress
 * callback for rows whose task is running, both when a row is bound and when a tap resumes a task.
 * Taps resume idle, paused or stopped tasks, stop running ones, open finished files and offer to
 * delete failed ones.
 */
package com.talrara.heqia.netdisk.fragments

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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

class HqDownloadTasksFragment : HqBaseFragmentV4() {
    override fun getViewResourceId(): Int {
        return R.layout.fragment_downtasks
    }

    override fun InitControls(view: View) {
        FListView = view.findViewById(R.id.list_downtasks) as ListView
        // The adapter must exist before tasks are added, and the list is refreshed once after
        // loading so the rows appear.
        FAdapter = HqNetDiskDownloadTaskAdapter(context, false)
        FListView!!.adapter = FAdapter
        FListView!!.onItemClickListener = MyOnItemClickListener
        FAdapter!!.AddTasks(HqNetDiskDownloadUploadManager.getInstance()!!.GetAllTasks(HqTaskType.download))
        FAdapter!!.notifyDataSetChanged()
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun OnBackKeyPressed(): Boolean {
        return true
    }

    inner class HqNetDiskDownloadTaskAdapter(context: Context, returnSelf: Boolean) : HqNetDiskTasksAdapter(context, returnSelf) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            // Relies on the base adapter having stored an HqTaskViewHolder as the row's tag; any
            // other tag makes this cast throw.
            val ht = view.tag as HqNetDiskTasksAdapter.HqTaskViewHolder
            val info = ht.TaskInfo
            // Only running tasks get a progress callback; rows in other states keep whatever the
            // base adapter drew.
            if (info!!.Status == HqTaskStatus.Running) {
                setSingleTaskListener(ht)
            }
            return view
        }

        fun setSingleTaskListener(ht: HqNetDiskTasksAdapter.HqTaskViewHolder) {
            // The callback ignores its curLen and totalLen arguments and rebuilds the label and
            // bar from the holder's current TaskInfo sizes and GetProgress.
            HqNetDiskDownloadUploadManager.getInstance()!!.RegisterTaskAction(ht.TaskInfo!!) { curLen: Long, totalLen: Long ->
                ht.TvPercent!!.text = "大小${HqFileNodeView.FormatFileSize(ht.TaskInfo!!.totalSize)}," +
                        " 完成${HqFileNodeView.FormatFileSize(ht.TaskInfo!!.currentSize)}," +
                        " 进度${ht.TaskInfo!!.GetProgress()}%"
                ht.ProgressBar!!.progress = ht.TaskInfo!!.GetProgress()
                // Refreshing the list rebinds its rows, and getView registers the callback again
                // for any row that is still running.
                notifyDataSetChanged()
            }
        }
    }

    private val MyOnItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
        ) {
            // The holder from the tapped row is reused so the status icon and progress callback
            // update that row in place.
            val info = FAdapter!!.getItem(position) as HqTaskInfo
            val ht = view!!.tag as HqNetDiskTasksAdapter.HqTaskViewHolder
            if (info != null) {
                when (info.status) {
                    HqTaskStatus.Idle, HqTaskStatus.Paused, HqTaskStatus.Stopped -> {
                        // The status is set to Running before ContinueTask, so anything that reads
                        // it during the call already sees the task as running.
                        info.status = HqTaskStatus.Running
                        //start the task
                        HqNetDiskDownloadUploadManager.getInstance()!!.ContinueTask(info)
                        FAdapter!!.setSingleTaskListener(ht)
                        ht.ImgStatus!!.setImageResource(R.drawable.pause_round)
                    }
                    HqTaskStatus.Done -> {
                        val f = File(info.saveFilePath)
                        QhFileUtils.openFile(context, f)
                    }
                    HqTaskStatus.Error -> {
                        AlertDialog.Builder(context)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.delete_confirm)
                                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

                                .setPositiveButton(R.string.delete) { dialog, _ ->
                                    dialog.dismiss()
                                    // The task is removed from the manager first and then from the
                                    // adapter, and the list refresh is posted to the UI thread.
                                    HqNetDiskDownloadUploadManager.getInstance()!!.DeleteTask(info)
                                    FAdapter!!.RemoveTask(info)
                                    activity.runOnUiThread { FAdapter!!.notifyDataSetChanged() }
                                }
                                .show()
                    }
                    HqTaskStatus.Running -> {
                        // Marks the task Stopped and swaps the icon to start, so the next tap on
                        // this row resumes it through the first branch.
                        info.status = HqTaskStatus.Stopped
                        HqNetDiskDownloadUploadManager.getInstance()!!.StopTask(info)
                        ht.ImgStatus!!.setImageResource(R.drawable.start)
                    }
                    else -> {}
                }
            }
        }
    }
    /**
     * Both fields stay null until InitControls runs, and the click listener dereferences FAdapter
     * with !!.
     */
    private var FListView: ListView? = null
    private var FAdapter: HqNetDiskDownloadTaskAdapter? = null
}
