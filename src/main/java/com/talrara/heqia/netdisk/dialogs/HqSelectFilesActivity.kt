/*
 * Lets the user browse a net-disk tree and pick files or folders, then returns the picks to the
 * caller. On start it reads the "mode" and "types" extras, passes them to HqFileNodeView and
 * registers itself as that view's event handler. Clicking a file toggles its selection, and the
 * mode buttons switch selection modes while the screen is open. OK collects the chosen nodes, gets
 * a download URL for each from HqNetDiskCore, and returns both with RESULT_OK.
 */
package com.talrara.heqia.netdisk.dialogs

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.Button

import com.talrara.heqia.netdisk.HqNetDiskCore
import com.talrara.heqia.netdisk.R
import com.talrara.heqia.netdisk.controls.HqFileNodeView
import com.talrara.heqia.netdisk.controls.HqFileViewMode
import com.talrara.heqia.netdisk.core.HqCachedDiskNode
import com.talrara.hqcommon.HqBackableActivity

import java.io.Serializable

class HqSelectFilesActivity : HqBackableActivity(), View.OnClickListener, HqFileNodeView.IQhFileViewEvent
{
	//region 各控件定义
	private var titleBar: Toolbar? = null    //标题栏
	// Assigned in SetContentView; later handlers use !! and so rely on that having run first.
	private var fileView: HqFileNodeView? = null

    override fun OnSearchNextPage(page: Int) {}

	override fun OnOperationResult(operation: HqFileNodeView.QhNetDiskOperation, succ: Boolean, errmsg: String) {}

	override fun OnShowMoveToConfirmDialog(target: HqCachedDiskNode, nodes: Array<HqCachedDiskNode>) {}

	override fun OnSelectionChanged() {
	}

	override fun OnNodeLongClicked(node: HqCachedDiskNode) {}

	override fun OnNodeClicked(node: HqCachedDiskNode) {
		// Folders are skipped here, so clicking one selects nothing.
		if(!node.isFolder){
			if(fileView!!.IsNodeSelected(node)){
				fileView!!.DelSelectNode(node)
			}else{
				fileView!!.SelectNode(node)
			}
		}
	}

	override fun OnNodeChanged(node: HqCachedDiskNode) {}


	//GoBack
	override fun onBackPressed() {
		if(fileView != null){
			// Back first climbs the view's folder history and closes the activity only when no
			// level is left.
			if(fileView!!.CanGoBack()){
				fileView!!.GoBack()
				return
			}
		}
		super.onBackPressed()
	}


	//region 点击事件处理
	//点击监听
	override fun onClick(view: View)
	{
		when {
			view.id == R.id.btn_view -> fileView!!.SetViewMode(HqFileViewMode.View)
			view.id == R.id.btn_filesel1 -> fileView!!.SetViewMode(HqFileViewMode.FileSingleSelect)
			view.id == R.id.btn_filesel2 -> fileView!!.SetViewMode(HqFileViewMode.FileMultiSelect)
			view.id == R.id.btn_foldersel1 -> fileView!!.SetViewMode(HqFileViewMode.FolderSingleSelect)
			view.id == R.id.btn_foldersel2 -> fileView!!.SetViewMode(HqFileViewMode.FolderMultiSelect)
			view.id == R.id.btn_normalsel -> fileView!!.SetViewMode(HqFileViewMode.NormalSelect)
			view.id == R.id.btnok -> {
				//获取选中项
				val selNodes = fileView!!.GetSelectedNodes()
				//如果是文件夹选择，则直接加入当前文件夹
				if(fileView!!.GetViewMode() == HqFileViewMode.FolderSingleSelect){
					(selNodes as ArrayList<HqCachedDiskNode>).clear()
					// After the clear, the folder being browsed becomes the only result, replacing
					// anything ticked inside it.
					selNodes.add(fileView!!.GetCurrentNode())
				}
				//查询下载地址
				val resultSet = mutableSetOf<HqCachedDiskNode>()  //最终结果
				// Keyed by node id so the caller can match each URL to a node in "result".
				val urlMap = hashMapOf<Int, String>()
				when {
					// Multi-select modes return every selected node, and other modes return only
					// the first. For example, three selected in FileSingleSelect give one entry.
					// An empty selection gives an empty set and map but still RESULT_OK.
					fileView!!.GetViewMode() == HqFileViewMode.FileMultiSelect || fileView!!.GetViewMode() == HqFileViewMode.FolderMultiSelect -> {
						for(node in selNodes){
							resultSet.add(node)
							urlMap[node.id] = HqNetDiskCore.getInstance()!!.GetDownloadUrl(node)
						}
					}
					selNodes.size > 0 -> {
						val node = selNodes[0]
						resultSet.add(node)
						urlMap[node.id] = HqNetDiskCore.getInstance()!!.GetDownloadUrl(node)
					}
				}
				// The launching intent is reused, so its "mode" and "types" extras also go back to
				// the caller.
				intent.putExtra("result", resultSet as Serializable)
				intent.putExtra("urlmap", urlMap as Serializable)
				setResult(Activity.RESULT_OK, intent)
				finish()
			}
		}
	}
	//endregion


	// 初始化操作界面
	override fun SetContentView()
	{
		setContentView(R.layout.activity_select_files)
		SetupActionbar(R.id.toolbar)
		fileView = findViewById(R.id.fileviewer) as HqFileNodeView
		fileView!!.SetEventHandler(this)
		val viewmode = intent.getIntExtra("mode", 0)
		val types = intent.getStringExtra("types")
		// "mode" is an HqFileViewMode ordinal, and when it is absent the default 0 picks the first
		// constant.
		fileView!!.SetViewMode(HqFileViewMode.values()[viewmode])
		if(!TextUtils.isEmpty(types)){   //如果设置了文件过滤器
			fileView!!.SetFileFilter(types)
		}

		//region 按钮点击事件
		val btn_view = findViewById(R.id.btn_view) as Button
		val btn_fsel1 = findViewById(R.id.btn_filesel1) as Button
		val btn_fsel2 = findViewById(R.id.btn_filesel2) as Button
		val btn_dsel1 = findViewById(R.id.btn_foldersel1) as Button
		val btn_dsel2 = findViewById(R.id.btn_foldersel2) as Button
		val btn_nsel = findViewById(R.id.btn_normalsel) as Button
		val btn_ok = findViewById(R.id.btnok) as Button

		btn_view.setOnClickListener(this)
		btn_fsel1.setOnClickListener(this)
		btn_fsel2.setOnClickListener(this)
		btn_dsel1.setOnClickListener(this)
		btn_dsel2.setOnClickListener(this)
		btn_nsel.setOnClickListener(this)
		btn_ok.setOnClickListener(this)
		//endregion
	}
}
