/*
 * Shows the user's locally stored courseware in a list and lets them publish either a local
 * courseware file or a net-disk file. InitControls wires up the list, adapter, empty view and
 * floating button, then loads the list. Back, item and add clicks are only forwarded to the host
 * through the nullable callback properties. Publishing starts from the toolbar menu item, which
 * opens a bottom pop window; each choice launches a picker activity, and the result comes back
 * through onActivityResult. Both publish paths then show the same editable info dialog, a
 * non-cancelable progress dialog while the provider works, and on success a toast plus a published
 * broadcast.
 */
package com.talrara.heqia.courseware.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.courseware.HqCourseWareSelectActivity
import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.controls.HqSelectPopWindow
import com.talrara.heqia.courseware.utils.HqCourseWareConsts
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.HqLoadingEmptyView

import java.io.File

class HqMyCourseWareListFragment : HqBaseFragmentV4() {

    /**
     * Request codes that route picker results in onActivityResult to the matching publish path.
     */
    private val CODE_SELECT_NETDISK_FILES = 110
    private val CODE_SELECT_LOCAL_COURSEWARE = 111

    /**
     * Menu item id that onOptionsItemSelected matches to open the bottom menu.
     */
    private val MENUITEM_PUBLISH = 709

    private lateinit var FMyCourceWareList : RecyclerView
    private lateinit var FAdapter : HqCourseWareAdapter
    private lateinit var EmptyView : HqLoadingEmptyView
    /**
     * Assigned only in ShowBottomMenus, so SelectNetDiskFile and SelectCourseWare, which dismiss
     * it, must only run from that window's buttons.
     */
    private lateinit var FMenuWindow : HqSelectPopWindow

    /**
     * Created with the looper of the thread that constructs the fragment; upload callbacks post
     * through it so the dialog and toast calls run on that thread.
     */
    internal val FHandler = Handler()

    init{
        // Without this call the fragment's onCreateOptionsMenu is never called and the publish
        // item does not appear.
        setHasOptionsMenu(true)
    }

    /**
     * Callbacks set by the host; each is invoked only if non-null, so an unset one makes its click
     * do nothing.
     */
    var OnToolBarBackClick:(()->Unit)? = null
    var OnCourseItemClicked : ((HqCourseWare)->Unit)? = null
    var OnAddNewCourseBtnClick:(()->Unit)? = null

    override fun GetActionBar()= getFRootView()!!.findViewById(R.id.toolbar) as Toolbar

    override fun InitControls(view: View) {
        var toolBar = getToolBar()
        toolBar?.setNavigationOnClickListener { OnToolBarBackClick?.invoke() }

        FMyCourceWareList = view.findViewById(R.id.list_mycourceware) as RecyclerView

        FMyCourceWareList.setLayoutManager(LinearLayoutManager(getActivity()))
        FMyCourceWareList.addItemDecoration(DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL))

        FAdapter = HqCourseWareAdapter(getContext())
        EmptyView = HqLoadingEmptyView(getActivity())
        // BaseQuickAdapter shows this view only while its data list is empty.
        FAdapter.setEmptyView(EmptyView)

        FMyCourceWareList.setAdapter(FAdapter)

        FAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The adapter data holds HqCourseWare items, so this cast matches what
                // LoadMyCourceWareList adds.
                val item = adapter.getItem(position) as HqCourseWare
                OnCourseItemClicked?.invoke(item)
            }
        })

        var btn = view.findViewById<View>(R.id.fab)
        btn.setOnClickListener{
            OnAddNewCourseBtnClick?.invoke()
        }

        // Loads once per InitControls; later reloads go through Refresh.
        LoadMyCourceWareList()
    }

    override fun OnPermissionGranted(permission: String) {
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_mycourseware_list
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Local courseware results carry one serialized HqCourseWare under "result", and net-disk
     * results carry a HashSet of HqFile under the same key. A picker that returns any code other
     * than RESULT_OK publishes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == CODE_SELECT_LOCAL_COURSEWARE){
            if(resultCode == Activity.RESULT_OK && data != null) {
                val courseWare = data.getSerializableExtra("result") as HqCourseWare
                if (courseWare != null) {
                    PublishCourseWare(courseWare)
                }
            }
        }else if(requestCode == CODE_SELECT_NETDISK_FILES){
            if (resultCode == Activity.RESULT_OK) {
                val set = data!!.getSerializableExtra("result") as java.util.HashSet<HqFile>
                // Only a selection of exactly one file is published; zero or several files are
                // silently ignored.
                if(set.size == 1){
                    val file = set.iterator().next();
                    PublishNetDiskFiles(file)
                }
            }
        }
    }

    fun Refresh(){
        // addData appends, so clearing first keeps a reload from duplicating every item.
        FAdapter.Clear()
        LoadMyCourceWareList()
    }

    private fun LoadMyCourceWareList() {
        // Reads synchronously on the calling thread, then marks the empty view as Empty so an
        // empty result shows the empty state instead of a loading state.
        val coursewares = HqCourseDataProvider.getInstance()!!.LoadLocalCourseWares();

        FAdapter.addData(coursewares)
        FAdapter.notifyDataSetChanged()

        EmptyView.setLoadingStatus(HqLoadingEmptyView.HqLoadingStatus.Empty)
    }

    private fun SelectNetDiskFile(){
        HqBaseActivityLauncher.ShowSelectFilesActivity(this,"abcd","*.ppt;*.pptx;*.doc;*.docx;*.xls;*.xlsx;*.pdf;*.cw;",
            2,
            CODE_SELECT_NETDISK_FILES)//选择网盘文件

        // Dismissed after starting the picker; the window was created by ShowBottomMenus.
        FMenuWindow.dismiss()
    }

    private fun SelectCourseWare(){
        var intent = Intent(getContext(), HqCourseWareSelectActivity::class.java)
        startActivityForResult(intent, CODE_SELECT_LOCAL_COURSEWARE)
        FMenuWindow.dismiss();
    }

    /**
     * Publishes only if the file at saveFilePath exists; otherwise nothing happens and no message
     * is shown. The dialog is prefilled from the courseware's own fields.
     */
    private fun PublishCourseWare(ware : HqCourseWare){
        var file = File(ware.saveFilePath)
        if(file.exists()) {
            ShowPublishDialog(ware.name, ware.subject, ware.grade, ware.desc) { name, subject, grade, desc ->
                var dialogView = getLayoutInflater().inflate(R.layout.dialog_loading_progress, null)
                var mDialogBuilder = AlertDialog.Builder(getContext())
                mDialogBuilder.setCancelable(false)
                mDialogBuilder.setView(dialogView)
                var progressDialog = mDialogBuilder.create();
                progressDialog.show()

                // The dialog callback supplies name, subject, grade, desc, but UploadCourse takes
                // them as name, desc, subject, grade. The check result == true treats a null
                // result as failure.
                HqCourseDataProvider.getInstance()!!.UploadCourse(name, desc, subject, grade, file, { result, errinfo ->
                    FHandler.post {

                        progressDialog.dismiss()

                        ShowDeployResult(result == true, errinfo)
                    }
                })
            }
        }
    }

    /**
     * Net-disk files only supply a name, so subject, grade and description start empty and must be
     * filled in by the user before publishing.
     */
    private fun PublishNetDiskFiles(file:HqFile){
        ShowPublishDialog(file.name,"","","") { name, subject, grade, desc ->
            var dialogView = getLayoutInflater().inflate(R.layout.dialog_loading_progress, null)
            var mDialogBuilder = AlertDialog.Builder(getContext())
            mDialogBuilder.setCancelable(false)
            mDialogBuilder.setView(dialogView)
            var progressDialog = mDialogBuilder.create();
            progressDialog.show()

            // Unlike ShowDeployResult, this returns without doing anything once the fragment has
            // no activity, and its failure toast shows the provider's error text alone.
            val showDeployResult = fun(ok:Boolean?,err:String?){
                val activity = getActivity() ?: return
                activity.runOnUiThread(){
                    if(ok == true){
                        Toast.makeText(activity, "发布成功", Toast.LENGTH_SHORT).show()

                        val intent = Intent(HqCourseWareConsts.BROADCAST_ACTION_COURSEWARE_PUBLISHED)
                        activity.sendBroadcast(intent)
                    }else{
                        Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
                    }

                    progressDialog.dismiss()
                }
            }
            HqCourseDataProvider.getInstance()!!.PublishCourseByNetDisk(file.id, file.name, name, desc, subject, grade, { result, errinfo ->
                showDeployResult(result,errinfo)
            })
        }
    }

    /**
     * Builds a new pop window on each menu tap and stores it in FMenuWindow, replacing the
     * previous reference.
     */
    private fun ShowBottomMenus(){
        var onclick = View.OnClickListener {
            when(it.getId()){
                R.id.btn_select_local-> SelectCourseWare()
                R.id.btn_select_netdisk-> SelectNetDiskFile()
            }
        }
        FMenuWindow = HqSelectPopWindow(getActivity(), onclick)
        FMenuWindow.setAnimationStyle(R.style.DialogAnimation)
        FMenuWindow.showAtLocation(getFRootView(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    /**
     * Validation requires title, grade and subject to be non-empty, while the description may be
     * empty. On success the callback runs before the dialog closes and receives title, subject,
     * grade and description in that order.
     */
    private fun ShowPublishDialog(
        name:String,
        subject:String,
        grade:String,
        desc:String,
        callback:(String,String,String,String)->Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_courseware, null);
        val etTitle = dialogView.findViewById(R.id.et_title) as EditText;
        val etGrade = dialogView.findViewById(R.id.et_grade) as EditText;
        val etSubject = dialogView.findViewById(R.id.et_subject) as EditText;
        val etDesc = dialogView.findViewById(R.id.et_desc) as EditText;

        etTitle.setText(name)
        etGrade.setText(grade)
        etSubject.setText(subject)
        etDesc.setText(desc)

        val mDialogBuilder = AlertDialog.Builder(context);
        mDialogBuilder.setTitle(R.string.publish_courseware);
        mDialogBuilder.setView(dialogView);
        mDialogBuilder.setNegativeButton(R.string.courseware_cancel) { dialog, which ->
            val field = dialog.javaClass.superclass.getDeclaredField("mShowing")
            field.setAccessible(true)
            // 恢复mShowing，使对话框可以正常关闭
            field.set(dialog, true);
            dialog.dismiss();
        };

        mDialogBuilder.setPositiveButton(R.string.publish_to_market) { dialog, which ->
            val field = dialog.javaClass.superclass.getDeclaredField("mShowing")
            field.setAccessible(true)
            // 将mShowing变量设为false，表示对话框已关闭
            field.set(dialog, false);
            if (etTitle.text.isNotEmpty() && etGrade.text.isNotEmpty() && etSubject.text.isNotEmpty()) {
                callback(etTitle.text.toString(),etSubject.text.toString(),etGrade.text.toString(),etDesc.text.toString())

                // Restored to true so that this explicit dismiss actually closes the dialog.
                field.set(dialog,true)
                dialog.dismiss()
            } else {
                Toast.makeText(mDialogBuilder.context, R.string.require_publish_info, Toast.LENGTH_SHORT).show();
            }
        }

        mDialogBuilder.setCancelable(false);
        mDialogBuilder.create().show();
    }

    /**
     * z is the success flag and s is the error text appended after the failure prefix; on success
     * the published broadcast lets receivers react to the new courseware.
     */
    internal fun ShowDeployResult(z:Boolean, s:String?) {
        if(z){
            Toast.makeText(getContext(), "发布成功", Toast.LENGTH_SHORT).show();

            var intent = Intent(HqCourseWareConsts.BROADCAST_ACTION_COURSEWARE_PUBLISHED)
            getActivity().sendBroadcast(intent)
        }else{
            Toast.makeText(getContext(), "发布失败："+s, Toast.LENGTH_SHORT).show();
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // SHOW_AS_ACTION_ALWAYS keeps the publish item on the toolbar instead of in the overflow
        // menu.
        menu!!.add(Menu.NONE, MENUITEM_PUBLISH, Menu.NONE, "发布").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only the publish item is handled here; any other id falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId){
            MENUITEM_PUBLISH->{
                ShowBottomMenus()
                return true;
            }
            else->
                return super.onOptionsItemSelected(item)
        }
    }
}
