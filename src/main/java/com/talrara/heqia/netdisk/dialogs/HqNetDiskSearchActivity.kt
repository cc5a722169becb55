/*
 * Searches the user's net disk and lets the user act on the results: typing in the search view
 * drives HqFileNodeView searches page by page, and node clicks either open folders or hand files
 * to the platform service. Rename, move and delete each launch a separate dialog activity with a
 * request code, and onActivityResult applies the returned choice through the file view. The file
 * view's mode decides whether the action toolbar shows, and back leaves a non-search mode before
 * it closes the screen. The "uid" extra read at setup is passed to the folder, move-confirm and
 * folder-picker screens.
 */
package com.talrara.heqia.netdisk.dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.SearchView

import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.netdisk.HqNetDiskActivityLauncher.Companion as HqNetDiskActivityLauncher
import com.talrara.heqia.netdisk.HqNetDiskCore
import com.talrara.heqia.netdisk.R
import com.talrara.heqia.netdisk.consts.HqNetDiskConsts.Companion as HqNetDiskConsts
import com.talrara.heqia.netdisk.controls.HqFileNodeView
import com.talrara.heqia.netdisk.controls.HqFileViewMode
import com.talrara.heqia.netdisk.controls.HqImageButton
import com.talrara.heqia.netdisk.core.HqCachedDiskNode
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.fileutils.QhFileUtils

import java.util.ArrayList
import java.util.HashSet

@Suppress("UNCHECKED_CAST")
class HqNetDiskSearchActivity : HqBackableActivity(), android.view.View.OnClickListener,
        SearchView.OnQueryTextListener, HqFileNodeView.IQhFileViewEvent {

    /**
     * Index of the last requested result page; it is reset to 0 on each query change and set to
     * one past the page the view reports when the view asks for more.
     */
    private var FPage: Int = 0

    private lateinit var FSearchView: SearchView
    private var FUId: String? = null

    private lateinit var FFileView: HqFileNodeView
    private lateinit var FBtnRename: HqImageButton
    private lateinit var FBtnMove: HqImageButton
    private lateinit var FBtnDelete: HqImageButton
    private lateinit var FBtnToolBar: View

    /**
     * Filled in asynchronously by StartPlatformService; until that callback runs it is null, and
     * file clicks then do nothing.
     */
    private var FPlatformCore: IHqPlatformCore? = null

    override fun OnNodeChanged(node: HqCachedDiskNode) {

    }

    /**
     * Folders open in the main disk screen at that node; for files, the download URL is
     * URL-encoded and passed to the platform core together with the extension of the name.
     */
    override fun OnNodeClicked(node: HqCachedDiskNode) {
        if (node.isFolder) {
            HqNetDiskActivityLauncher.ShowNetDiskMainActivity(this,FUId!!,node.id,node.name,false)
        } else {
            val core = HqNetDiskCore.instance!!
            val downloadurl = Uri.encode(core.GetDownloadUrl(node))
            FPlatformCore?.HandleFileClick(QhFileUtils.getExtensionName(node.name),downloadurl)
        }
    }

    override fun OnNodeLongClicked(node: HqCachedDiskNode) {
    }

    override fun OnOperationResult(operation: HqFileNodeView.QhNetDiskOperation, success: Boolean, errmsg: String) {
    }

    /**
     * The view reports the page it last showed, so a report of page 2 requests page 3 with the
     * current query text.
     */
    override fun OnSearchNextPage(page: Int) {
            FPage = page + 1
            FFileView.Search(FSearchView.query.toString(), FPage)
    }

    /**
     * Rename needs exactly one selected node, while move and delete need at least one; a null
     * selection would throw here.
     */
    override fun OnSelectionChanged() {
        var nodes = FFileView.GetSelectedNodes()
        FBtnRename.isEnabled = (nodes!!.size == 1)
        FBtnMove.isEnabled =  (nodes.size > 0)
        FBtnDelete.isEnabled = (nodes.size > 0)
    }

    /**
     * A CRLF follows each name, e.g. "a.txt\r\nb.txt\r\n", and the ids travel along so the confirm
     * result can rebuild the node list.
     */
    override fun OnShowMoveToConfirmDialog(target: HqCachedDiskNode, nodes: Array<HqCachedDiskNode>) {
        var filelist = ""
        var ids = ArrayList<Int>()
        for (node in nodes) {
            filelist += node.name + "\r\n"
            ids.add(node.id)
        }
        HqNetDiskActivityLauncher.ShowMoveToConfirmDialog(this,FUId!!,filelist,target.id,ids, HqNetDiskConsts.request_ShowMoveToConfirmDialog)
    }

    override fun SetContentView() {
        FUId  = intent.getStringExtra("uid")
        setContentView(R.layout.activity_search)
        SetupActionbar(R.id.toolbar)
        FFileView = findViewById(R.id.fileview)
        FFileView.SetEventHandler(this)
        FFileView.SetViewMode(HqFileViewMode.Search)
        FFileView.SetShowCrumb(false)
        // default search ""
        FFileView.Search("",0)
        FSearchView = findViewById(R.id.searchView)
        FSearchView.setOnQueryTextListener(this)
        FBtnDelete = findViewById(R.id.btn_delete)
        FBtnMove = findViewById(R.id.btn_move)
        FBtnRename = findViewById(R.id.btn_rename)
        FBtnMove.setOnClickListener(this)
        FBtnRename.setOnClickListener(this)
        FBtnDelete.setOnClickListener(this)
        FBtnToolBar = findViewById(R.id.btntoolbar)
        // The mode was just set to Search, so the toolbar starts hidden.
        FBtnToolBar.visibility = if (FFileView.GetViewMode() == HqFileViewMode.NormalSelect) View.VISIBLE else View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        StartPlatformService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == HqNetDiskConsts.request_SelectFolder) {
            if (resultCode==Activity.RESULT_OK) {
                // The picker is opened in single-folder mode, so only the first element of the
                // returned set is used as the target.
                val results: HashSet<HqCachedDiskNode> = data!!.getSerializableExtra("result") as HashSet<HqCachedDiskNode>
                if (results.size>0) {
                    var target = results.iterator().next()
                    // move the selected nodes into the chosen folder
                    FFileView.MoveTo(FFileView.GetSelectedNodes(),target.id,false)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowMoveToConfirmDialog) {
            if (resultCode==Activity.RESULT_OK) {
                val targetId = data!!.getIntExtra("targetid",-1)
                val ids = data.getIntegerArrayListExtra("ids")
                var nodes = ArrayList<HqCachedDiskNode>()
                // Ids no longer found in the view are dropped instead of failing the whole move.
                for (i in 0 until ids.size) {
                    val node = FFileView.GetNodeById(ids[i])
                    if (node!=null) {
                        nodes.add(node)
                    }
                }
                // -1 is the default when "targetid" is missing, and in that case no move happens.
                if (targetId>=0) {
                    FFileView.MoveTo (nodes,targetId,true)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowNewFolderDialog) {
            if (resultCode==Activity.RESULT_OK) {
                val parent = data!!.getIntExtra("parent",-1)
                val name = data.getStringExtra("name")
                // A valid parent id and a non-empty name are both required; otherwise the result
                // is ignored.
                if ((parent>=0)&&(!TextUtils.isEmpty(name))) {
                    // add new folder
                    FFileView.AddNewFolder(parent,name)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowRenameNodeDialog) {
            if (resultCode==Activity.RESULT_OK) {
                val id = data!!.getIntExtra("id",-1)
                val name = data.getStringExtra("name")
                var node = FFileView.GetNodeById(id)
                if ((node!=null)&&(!TextUtils.isEmpty(name))) {
                    // rename the node
                    FFileView.Rename(node!!,name!!)
                }
            }
        } else if (requestCode == HqNetDiskConsts.request_ShowDeleteConfirmDialog) {
            if (resultCode==Activity.RESULT_OK) {
                // This deletes whatever is selected when the result arrives, which matches the
                // list the dialog showed as long as the selection did not change.
                val nodes = FFileView.GetSelectedNodes()
                FFileView.DeleteNodes(nodes)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // From edit mode, back returns to search mode instead of closing the screen.
        if (FFileView.GetViewMode()!=HqFileViewMode.Search) {
            SwitchToSearchMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
            if (v == FBtnRename) {
                val nodes = FFileView.GetSelectedNodes()
                // This mirrors the single-selection rule that OnSelectionChanged uses to enable
                // the rename button.
                if (nodes!!.size==1) {
                    ShowRenameNodeDialog(nodes[0])
                }
            } else if (v == FBtnMove) {
                ShowSelectFolderDialog()
            } else if (v == FBtnDelete) {
                ShowDeleteConfirmDialog()
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled = when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> { super.onOptionsItemSelected(item)}
        }
        return handled
    }

    /**
     * Every text change restarts the search from the first page with the new text.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        // start with 0 page,reset the page no
        FPage = 0
        FFileView.Search(newText,FPage)
        return true
    }

    /**
     * Submitting needs no extra work because the results already follow each change; returning
     * true consumes the event.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return true
    }

    private fun SetViewVisiblility() {
        FBtnToolBar.visibility = if (FFileView.GetViewMode() == HqFileViewMode.NormalSelect) View.VISIBLE else View.GONE
    }

    /**
     * The names shown in the confirm dialog are joined the same way as in
     * OnShowMoveToConfirmDialog, with a CRLF after each.
     */
    private fun ShowDeleteConfirmDialog() {
        val nodes = FFileView.GetSelectedNodes()
        var filelist = ""
        for (node in nodes!!) {
            filelist += node.name + "\r\n"
        }
        HqNetDiskActivityLauncher.ShowDeleteConfirmDialog(this,filelist,HqNetDiskConsts.request_ShowDeleteConfirmDialog)
    }

    private fun ShowRenameNodeDialog(node: HqCachedDiskNode) {
        val title = getString(R.string.btn_rename)
        val id = node.id
        val name = node.name
        val hint = getString(R.string.input_newname)
        HqNetDiskActivityLauncher.ShowEditNodeDialog(this,title,id,name,hint,HqNetDiskConsts.request_ShowRenameNodeDialog)
    }

    private fun ShowSelectFolderDialog() {
            // The picker mode is passed as the enum ordinal, and its answer comes back under
            // request_SelectFolder.
            HqNetDiskActivityLauncher.ShowSelectFilesDialog(this,FUId!!,HqFileViewMode.FolderSingleSelect.ordinal,"",HqNetDiskConsts.request_SelectFolder)
    }

    private fun StartPlatformService() {
        var services = HqServiceManager.Instance!!
        // The service manager delivers the core through this callback, which stores it for later
        // file clicks.
        services.GetService(this,HqActions.HEQIA_PLATFORM_SERVICE,IHqPlatformCore::class.java) {
            core: IHqPlatformCore -> FPlatformCore = core
        }

    }

    private fun SwitchToEditMode() {
        // The mode is set first so that the toolbar visibility and the button enable states are
        // computed for NormalSelect.
        FFileView.SetViewMode(HqFileViewMode.NormalSelect)
        SetViewVisiblility()
        OnSelectionChanged()
    }

    private fun SwitchToSearchMode() {
        // Switching back to Search hides the toolbar again.
        FFileView.SetViewMode(HqFileViewMode.Search)
        SetViewVisiblility()
    }

}
