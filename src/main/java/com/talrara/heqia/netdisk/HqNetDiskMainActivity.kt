/*
 * Shows a network-disk folder tree in an HqFileNodeView and runs file operations on it.
 * SetContentView builds the views, registers a broadcast receiver and binds the platform service.
 * The screen switches between View mode (browse and open files) and NormalSelect mode (select
 * nodes and use the button toolbar). Buttons and the add menu open dialogs through
 * HqNetDiskActivityLauncher, each with its own request code. onActivityResult then sends each
 * result to the matching FFileView operation or queues a download or upload task. Selection state
 * lives only in FFileView, and the activity reads it again when each result arrives.
 */
package com.talrara.heqia.netdisk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.design.internal.NavigationMenu
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.netdisk.HqNetDiskActivityLauncher.Companion as HqNetDiskActivityLauncher
import com.talrara.heqia.netdisk.consts.HqNetDiskConsts.Companion as HqNetDiskConsts
import com.talrara.heqia.netdisk.controls.HqFileNodeView
import com.talrara.heqia.netdisk.controls.HqFileViewMode
import com.talrara.heqia.netdisk.controls.HqImageButton
import com.talrara.heqia.netdisk.core.HqCachedDiskNode
import com.talrara.heqia.netdisk.core.HqNetDiskConfig.Companion as HqNetDiskConfig
import com.talrara.heqia.netdisk.tasks.HqNetDiskDownloadUploadManager
import com.talrara.heqia.netdisk.tasks.HqTaskType
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.fileutils.QhUriUtils

import io.github.yavski.fabspeeddial.FabSpeedDial

import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

/**
 * The receiver registered in SetContentView stays registered until onDestroy, so it can refresh
 * the view while the activity is alive.
 */
class HqNetDiskMainActivity : HqBackableActivity() {

    /**
     * FMenuEdit and FMenuDone stay null until onCreateOptionsMenu runs. SetViewVisiblility
     * dereferences them, so anything that calls it must run after the menu is created.
     */
    private var FMenuEdit: MenuItem? = null
    private var FMenuDone: MenuItem? = null
    private var FPnlSearch: View? = null
    /**
     * Holds the tree, the current folder, the view mode and the selection. Every handler here
     * reads them through this view.
     */
    internal var FFileView: HqFileNodeView? = null
    internal var FBtnDownload: HqImageButton? = null
    internal var FBtnDelete: HqImageButton? = null
    internal var FBtnRename: HqImageButton? = null
    internal var FBtnMove: HqImageButton? = null
    private var FBtnToolBar: View? = null
    /**
     * Comes from the "uid" int extra as a string, so a missing extra gives "0".
     */
    internal var FUId: String? = null
    /**
     * Stays empty unless the launching intent carries a "url" extra. It is passed on to the
     * search, move and task screens.
     */
    private var FAppUrl = ""
    /**
     * Set asynchronously by the StartPlatformService callback and null until then, which is why
     * file clicks check it first.
     */
    internal var FPlatformCore: IHqPlatformCore? = null


    /**
     * An upload-success broadcast reloads the listing so the new file appears. A download-success
     * broadcast only shows a centered toast.
     */
    private val MyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == HqNetDiskConsts.broadcastAction_UploadSuccess) {
                FFileView!!.Refresh()
            } else if (action == HqNetDiskConsts.broadcastAction_DownloadSuccess) {
                ShowToastAtCenter(R.string.download_success)
            }
        }
    }

    /**
     * One listener serves the four toolbar buttons and both search views. The buttons are told
     * apart by comparing the view with the stored fields.
     */
    private val MyOnClickListner = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v == FBtnMove) {
                // Opens a single-folder picker. The move itself happens under
                // request_SelectFolder, which moves whatever is selected when the picker returns.
                HqNetDiskActivityLauncher.ShowSelectFilesDialog(this@HqNetDiskMainActivity,
                        FUId!!,
                        HqFileViewMode.FolderSingleSelect.ordinal,
                        FAppUrl,
                        HqNetDiskConsts.request_SelectFolder)
            } else if (v == FBtnRename) {
                val nodes = FFileView!!.GetSelectedNodes()
                // Acts only for exactly one selected node, the same case in which
                // OnSelectionChanged enables this button.
                if (nodes.size == 1) {
                    val node = nodes[0]
                    HqNetDiskActivityLauncher.ShowEditNodeDialog(this@HqNetDiskMainActivity,
                            getString(R.string.btn_rename),
                            node.ID,
                            node.Name,
                            getString(R.string.input_newname),
                            HqNetDiskConsts.request_ShowRenameNodeDialog
                    )
                }
            } else if (v == FBtnDelete) {
                val nodes = FFileView!!.GetSelectedNodes()
                // Builds a name list, one name per CRLF-ended line, for the confirm dialog. On OK
                // the delete uses the selection at that moment, not this list.
                var message = ""
                for (it in nodes)
                    message += it.Name + "\r\n"
                HqNetDiskActivityLauncher.ShowDeleteConfirmDialog(this@HqNetDiskMainActivity,
                        message,
                        HqNetDiskConsts.request_ShowDeleteConfirmDialog
                )
            } else if (v == FBtnDownload) {
                val nodes = FFileView!!.GetSelectedNodes()
                if (nodes.size > 0) {
                    var count_of_existed = 0
                    var count_of_new = 0
                    for (node in nodes) {
                        // The download URL is the dedup key. A node whose URL is already queued as
                        // a download is counted and skipped rather than queued again.
                        val url = HqNetDiskCore.instance!!.GetDownloadUrl(node)
                        if (HqNetDiskDownloadUploadManager.Instance!!.ContainsDownloadOrUpload(url, HqTaskType.download)) {
                            count_of_existed++
                        } else {
                            // The target is the download directory plus the node name, so two
                            // selected nodes with the same name map to the same local path.
                            val path = HqNetDiskConfig.GetDownloadPath()
                            HqNetDiskDownloadUploadManager.Instance!!.AddDownloadTask(
                                    UUID.randomUUID().toString(),
                                    url,
                                    node.Name,
                                    path + "/" + node.Name,
                                    null)
                            count_of_new++
                        }
                    }
                    // The toast text is picked from the counts. With 1 queued and 2 new,
                    // stat_of_download gets (1, 2). With 0 new it shows file_in_download_list.
                    // With 0 queued it shows count_of_download with the new count.
                    var message = String.format(getString(R.string.stat_of_download), count_of_existed, count_of_new)
                    if (count_of_new == 0) {
                        message = String.format(getString(R.string.file_in_download_list))
                    } else if (count_of_existed == 0) {
                        message = String.format(getString(R.string.count_of_download), count_of_new)
                    }
                    Toast.makeText(this@HqNetDiskMainActivity, message, Toast.LENGTH_LONG).show()
                }
            }

            // This is a separate if, not part of the else chain, so it is checked after the button
            // tests and fires for the search panel or its text field.
            if (v != null && (v.id == R.id.searchpanel || v.id == R.id.txtSearch)) {
                HqNetDiskActivityLauncher.ShowSearchDialog(this@HqNetDiskMainActivity, FAppUrl, FUId!!)
            }
        }
    }

    /**
     * Registered on FFileView in InitView. It routes tree events back into dialogs, toasts and
     * button states.
     */
    private val MyFileViewEventHandler = object : HqFileNodeView.IQhFileViewEvent {
        override fun OnShowMoveToConfirmDialog(target: HqCachedDiskNode, nodes: Array<HqCachedDiskNode>) {
            var message = ""
            // The ids go into the dialog so that the result handler can look the nodes up again
            // with GetNodeById.
            val ids = ArrayList<Int>()
            for (it in nodes) {
                message += it.Name + "\r\n"
                ids.add(it.ID)
            }
            HqNetDiskActivityLauncher.ShowMoveToConfirmDialog(this@HqNetDiskMainActivity,
                    FUId!!,
                    message,
                    target.ID,
                    ids,
                    HqNetDiskConsts.request_ShowMoveToConfirmDialog
            )
        }

        override fun OnNodeChanged(node: HqCachedDiskNode) {
        }

        override fun OnOperationResult(
                operation: HqFileNodeView.QhNetDiskOperation,
                success: Boolean,
                errmsg: String
        ) {
            // Posts the work through FHandler, so the toast and the button refresh run from that
            // handler's queue instead of the caller's frame.
            FHandler.post {
                // On success it shows the operation name followed by "成功." (succeeded). On failure
                // it shows the error text unchanged.
                val message = if (success) HqFileNodeView.QhNetDiskOperation.ToString(operation) + "成功." else errmsg
                Toast.makeText(this@HqNetDiskMainActivity,
                        message,
                        Toast.LENGTH_LONG).show()
                // Re-evaluates which buttons are enabled, because an operation can change the
                // selection.
                OnSelectionChanged()
            }
        }

        override fun OnNodeClicked(node: HqCachedDiskNode) {
            // In NormalSelect mode a click toggles selection. In View mode only files (not
            // folders) are handed to the platform core, with the extension taken from the node
            // name and the encoded download URL.
            if (FFileView!!.GetViewMode() == HqFileViewMode.NormalSelect) {
                if (FFileView!!.IsNodeSelected(node)) {
                    FFileView!!.DelSelectNode(node)
                } else {
                    FFileView!!.SelectNode(node)
                }
            } else if (FFileView!!.GetViewMode() == HqFileViewMode.View && !node.isFolder) {
                val fileUrl = Uri.encode(HqNetDiskCore.instance!!.GetDownloadUrl(node))
                if (FPlatformCore != null) {
                    FPlatformCore!!.HandleFileClick(QhFileUtils.getExtensionName(node.Name), fileUrl)
                }
            }
        }

        override fun OnNodeLongClicked(node: HqCachedDiskNode) {
            //选中当前
            if (FFileView!!.GetViewMode() == HqFileViewMode.View) {
                SwitchToEditMode()
                FFileView!!.SelectNode(node)
            } else {
                SwitchToViewMode()
            }
        }

        override fun OnSelectionChanged() {
            // Rename needs exactly one selected node, and the other buttons need at least one.
            // With 2 selected, rename is disabled and the rest are enabled.
            val node = FFileView!!.GetSelectedNodes()
            FBtnRename!!.isEnabled = node.size == 1
            FBtnMove!!.isEnabled = node.size > 0
            FBtnDelete!!.isEnabled = node.size > 0
            FBtnDownload!!.isEnabled = node.size > 0
        }

        override fun OnSearchNextPage(page: Int) {

        }
    }

    private fun InitBroadcastFilter() {
        // One receiver covers both actions. onDestroy unregisters it.
        val myIntentFilter = IntentFilter(HqNetDiskConsts.broadcastAction_UploadSuccess)
        myIntentFilter.addAction(HqNetDiskConsts.broadcastAction_DownloadSuccess)
        registerReceiver(MyReceiver, myIntentFilter)
    }

    private fun InitView() {
        FPnlSearch = findViewById(R.id.searchpanel)
        FPnlSearch!!.setOnClickListener(MyOnClickListner)
        findViewById<View>(R.id.txtSearch).setOnClickListener(MyOnClickListner)

        FFileView = findViewById(R.id.fileview) as HqFileNodeView
        // The event handler is attached before SetViewMode and Refresh, so events they raise reach
        // this activity.
        FFileView!!.SetEventHandler(MyFileViewEventHandler)
        FFileView!!.SetViewMode(HqFileViewMode.View)

        // rootid defaults to 0, and rootname can be null when the extra is missing.
        var rootid = intent.getIntExtra("rootid", 0)
        var rootname = intent.getStringExtra("rootname")
        FUId = intent.getIntExtra("uid", 0).toString()
        val url = intent.getStringExtra("url")
        if (url != null) {
            FAppUrl = url
        }
        // Only root 0 with no name gets the default root_dir label. For example, rootid 5 with no
        // name never calls SetRootNodeData.
        if (rootid == 0 && TextUtils.isEmpty(rootname)) {
            rootname = getString(R.string.root_dir)
        }
        if (rootid >= 0 && !TextUtils.isEmpty(rootname)) {
            FFileView!!.SetRootNodeData(rootid, rootname)
        }

        // The search box is shown unless the extra explicitly says false.
        val showSearch = intent.getBooleanExtra("withsearchbox", true)
        FPnlSearch!!.visibility = if (showSearch) View.VISIBLE else View.GONE


        FBtnDownload = findViewById(R.id.btn_down) as HqImageButton
        FBtnDelete = findViewById(R.id.btn_delete) as HqImageButton
        FBtnMove = findViewById(R.id.btn_move) as HqImageButton
        FBtnRename = findViewById(R.id.btn_rename) as HqImageButton
        FBtnMove!!.setOnClickListener(MyOnClickListner)
        FBtnRename!!.setOnClickListener(MyOnClickListner)
        FBtnDelete!!.setOnClickListener(MyOnClickListner)
        FBtnDownload!!.setOnClickListener(MyOnClickListner)
        FBtnToolBar = findViewById(R.id.btntoolbar)
        // The view was just put in View mode, so this hides the toolbar at start.
        FBtnToolBar!!.visibility = if (FFileView!!.GetViewMode() == HqFileViewMode.NormalSelect) View.VISIBLE else View.GONE

        FFileView!!.Refresh()

        // The lambda is assigned after the initial SetViewMode call, so it only reacts to later
        // mode switches. It shows the add button in View mode only.
        FFileView!!.OnViewModeChanged = { mode ->
            findViewById<View>(R.id.btn_add).visibility = if (mode == HqFileViewMode.View) View.VISIBLE else View.GONE
        }

        val btn_add = findViewById(R.id.btn_add) as FabSpeedDial
        btn_add.setMenuListener(object : FabSpeedDial.MenuListener {
            override fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean {
                return true
            }

            // Every file, image, video and music pick returns under request_SelectFile and follows
            // the same upload path. New-folder requests have their own code.
            override fun onMenuItemSelected(mi: MenuItem?): Boolean {
                val id = mi!!.itemId
                if (id == R.id.menu_add_file) {
                    try {
                        HqNetDiskActivityLauncher.ShowSelectFileDialog(this@HqNetDiskMainActivity,
                                "*/*",
                                HqNetDiskConsts.request_SelectFile)
                    } catch (exception: Exception) {
                        // A failure to launch the file picker is reported as a toast instead of
                        // crashing.
                        Toast.makeText(this@HqNetDiskMainActivity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }

                } else if (id == R.id.menu_add_image) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    startActivityForResult(Intent.createChooser(
                            intent,
                            getString(R.string.select_file_to_upload)),
                            HqNetDiskConsts.request_SelectFile)
                } else if (id == R.id.menu_add_video) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "video/*"
                    try {
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.select_file_to_upload)),
                                HqNetDiskConsts.request_SelectFile)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this@HqNetDiskMainActivity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }

                } else if (id == R.id.menu_add_music) {
                    try {
                        HqNetDiskActivityLauncher.ShowSelectFileDialog(this@HqNetDiskMainActivity,
                                "audio/*",
                                HqNetDiskConsts.request_SelectFile)
                    } catch (exception: Exception) {
                        Toast.makeText(this@HqNetDiskMainActivity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                } else if (id == R.id.menu_add_folder) {
                    // The folder currently shown becomes the parent of the new folder.
                    val node = FFileView!!.GetCurrentNode()
                    HqNetDiskActivityLauncher.ShowNewFolderDialog(this@HqNetDiskMainActivity,
                            node,
                            getString(R.string.create_folder),
                            getString(R.string.create_folder),
                            getString(R.string.input_new_foldername),
                            HqNetDiskConsts.request_ShowNewFolderDialog
                    )
                }

                return true
            }

            override fun onMenuClosed() {

            }
        })
    }

    private fun SetViewVisiblility() {
        // Keeps the Edit/Done menu items and the button toolbar in step with the view mode.
        FMenuEdit!!.isVisible = FFileView!!.GetViewMode() == HqFileViewMode.View
        FMenuDone!!.isVisible = FFileView!!.GetViewMode() == HqFileViewMode.NormalSelect
        FBtnToolBar!!.visibility = if (FFileView!!.GetViewMode() == HqFileViewMode.NormalSelect) View.VISIBLE else View.GONE
    }

    private fun StartPlatformService() {

        // Binds asynchronously. The callback stores the service for later file clicks.
        HqServiceManager.Instance!!.GetService<IHqPlatformCore>(this, HqActions.HEQIA_PLATFORM_SERVICE, IHqPlatformCore::class.java) {
            FPlatformCore = it
        }

    }

    /**
     * After entering NormalSelect it calls OnSelectionChanged so the buttons reflect the selection
     * right away.
     */
    internal fun SwitchToEditMode() {
        FFileView!!.SetViewMode(HqFileViewMode.NormalSelect)
        SetViewVisiblility()
        MyFileViewEventHandler.OnSelectionChanged()
    }

    internal fun SwitchToViewMode() {
        FFileView!!.SetViewMode(HqFileViewMode.View)
        SetViewVisiblility()
    }

    /**
     * Called by the base activity. Layout and action bar come first because InitView looks up
     * views, and the receiver and service are set up afterward.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_netdisk_main)
        SetupActionbar(R.id.toolbar)

        InitView()
        InitBroadcastFilter()
        StartPlatformService()
    }

    protected fun ShowToastAtCenter(text: Int) {
        val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }


    /**
     * Dispatches on the request code, and every branch ignores results other than RESULT_OK. The
     * early returns in the upload branch skip the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == HqNetDiskConsts.request_SelectFolder) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a HashSet. The first element found by the iterator is the
                // target, and the current selection is moved there.
                val set = data!!.getSerializableExtra("result") as HashSet<*>
                if (set.size > 0) {
                    val node = set.iterator().next() as HqCachedDiskNode
                    FFileView!!.MoveTo(FFileView!!.GetSelectedNodes(), node.ID, false)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowMoveToConfirmDialog) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing targetid gives -1, which cancels the move. Ids that no longer resolve
                // to a node are dropped.
                val targetid = data!!.getIntExtra("targetid", -1)
                val nodeids = data.getIntegerArrayListExtra("ids")
                val nodes = ArrayList<HqCachedDiskNode>()
                for (i in nodeids.indices) {
                    val node = FFileView!!.GetNodeById(nodeids[i])
                    if (node != null) {
                        nodes.add(node)
                    }
                }
                if (targetid >= 0) {
                    FFileView!!.MoveTo(nodes, targetid, true)
                    FFileView!!.NotifyDataChangedSync()
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowNewFolderDialog) {
            if (resultCode == Activity.RESULT_OK) {
                val parentid = data!!.getIntExtra("parent", -1)
                val name = data.getStringExtra("name")
                // Needs both a non-negative parent id and a non-empty name.
                if (parentid >= 0 && !TextUtils.isEmpty(name)) {
                    FFileView!!.AddNewFolder(parentid, name)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowRenameNodeDialog) {
            if (resultCode == Activity.RESULT_OK) {
                val id = data!!.getIntExtra("id", -1)
                val name = data.getStringExtra("name")
                val node = FFileView!!.GetNodeById(id)
                if (node != null && !TextUtils.isEmpty(name)) {
                    FFileView!!.Rename(node, name)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowDeleteConfirmDialog) {
            if (resultCode == Activity.RESULT_OK) {
                // Deletes the selection as it is now, which can differ from the names shown in the
                // dialog.
                val nodes = FFileView!!.GetSelectedNodes()
                FFileView!!.DeleteNodes(nodes)
            }
        } else if (requestCode == HqNetDiskConsts.request_SelectFile) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                // Turns the picked content Uri into a filesystem path. Without one, the upload is
                // abandoned with a toast.
                val realPath = QhUriUtils.getFilePathFromUri(this, uri)
                if (realPath == null) {
                    ShowToastAtCenter(R.string.get_file_error)
                    return
                }

                val file = File(realPath)
                if (!file.exists()) {
                    ShowToastAtCenter(R.string.file_not_exist)
                    return
                }

                // The length is narrowed to Int only to test for zero, so empty files are
                // rejected.
                val filesize = file.length().toInt()
                if (filesize == 0) {
                    ShowToastAtCenter(R.string.cannot_upload_emptyfile)
                    return
                }
                // Uploads go into the current folder. With no current node nothing is queued and
                // no toast appears.
                val node = FFileView!!.GetCurrentNode()

                if (node != null) {
                    val url = HqNetDiskCore.instance!!.GetUploadUrl(node)
                    val taskId = UUID.randomUUID().toString()
                    HqNetDiskDownloadUploadManager.Instance!!.AddUploadTask(taskId, url, file.name, file, null)
                    ShowToastAtCenter(R.string.hint_upload_background)
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back first moves up a folder, then leaves edit mode, and only then closes the screen.
        if (FFileView!!.CanGoBack()) {
            FFileView!!.GoBack()
        } else if (FFileView!!.GetViewMode() == HqFileViewMode.NormalSelect) {
            SwitchToViewMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mainmenu, menu)

        // These fields must be set before SetViewVisiblility, which dereferences them.
        FMenuEdit = menu!!.findItem(R.id.action_edit)
        FMenuDone = menu.findItem(R.id.action_done)

        SetViewVisiblility()


        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in SetContentView.
        unregisterReceiver(MyReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId

        // The action-bar home button follows the same steps as the Back key.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.action_edit) {   //when click on edit item, change it to Done

            SwitchToEditMode()
            return true
        } else if (id == R.id.action_done) {   //when click on done item, change it to Edit
            SwitchToViewMode()
            return true
        } else if (id == R.id.action_tasks) {
            HqNetDiskActivityLauncher.ShowTasksActivity(this, FAppUrl, FUId!!)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
