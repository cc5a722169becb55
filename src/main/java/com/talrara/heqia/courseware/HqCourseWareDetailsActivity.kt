/*
 * Shows the details of one courseware item passed in the launching intent, and offers delete,
 * edit, play and author-profile actions on it. SetupActivity runs InitData before InitControls, so
 * FCourseWare is set before any view is filled or any listener reads it. Published items are
 * downloaded through HqCourseDataProvider before playing, with progress shown in a dialog; other
 * items play straight from saveFilePath. onActivityResult turns the profile screen's chosen action
 * into a list of the author's coursewares, and hands every other result back to this screen's
 * caller.
 */
package com.talrara.heqia.courseware

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.Html
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.HqActions
import com.talrara.heqia.base.HqAction
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.classes.HqPublishedCourseWare
import com.talrara.heqia.courseware.utils.HqCwActivityLauncher
import com.talrara.hqcommon.HqBaseActivity

import org.xutils.image.ImageOptions
import org.xutils.x

import java.io.File
import java.io.Serializable

class HqCourseWareDetailsActivity : HqBaseActivity() {

    /**
     * The item being shown. Every button and callback reads it, and the download finish step
     * writes its saveFilePath.
     */
    private var FCourseWare: HqCourseWare? = null

    /**
     * Request codes that let onActivityResult tell the edit screen apart from the profile screen.
     */
    private val CODE_EDIT_COURSE = 111;
    private val REQUEST_CODE_VIEW_USERINFO  = 3453

    private fun InitData()
    {
       // A missing extra gives null here, but an extra of another type would throw
       // ClassCastException at this cast.
       FCourseWare = intent.getSerializableExtra("courseware") as HqCourseWare?
        if (FCourseWare == null)
        {
            Toast.makeText(this, "没有传入课件数据!", Toast.LENGTH_SHORT).show()
            // finish only schedules closing, so SetupActivity still goes on to InitControls, which
            // skips filling views while the field is null.
            finish()
        }
    }


    private fun InitButtonVisibility(courseWare: HqCourseWare)
    {
        // Only published items change the buttons; other items keep the layout's defaults. Delete
        // is hidden unless the author's ID equals the current user's ID. Two null IDs count as
        // equal, so delete stays visible then.
        if (courseWare is HqPublishedCourseWare)
        {
            var USer = HqCourseDataProvider.instance!!.currUser;
            if (courseWare.author?.ID != USer?.ID){
                findViewById<View>(R.id.btn_delete).visibility = View.GONE;
            }
        findViewById<View>(R.id.btn_edit).visibility = View.GONE;
            findViewById<View>(R.id.btn_play).visibility = View.VISIBLE;
        }
    }


    private fun InitControls() {

        var cs = FCourseWare;
        if (cs != null) {

            // The icon is loaded through xUtils only for a non-empty address; otherwise the
            // layout's image stays.
            if(cs.icon.isNotEmpty()) {
                var xImage =x.image();
                xImage.bind(findViewById<ImageView>(R.id.iv_icon), cs.icon, ImageOptions.DEFAULT);
            }

            findViewById<TextView>(R.id.tv_name).text = cs.name;

            findViewById<TextView>(R.id.tv_size).text = "大小："+Formatter.formatFileSize(this, cs.size);
            findViewById<TextView>(R.id.tv_date).text = "时间："+DateFormat.format("yyyy年MM月dd日", cs.time);

            if (!cs.desc.isNullOrEmpty())
                findViewById<TextView>(R.id.tv_desc).text = "简介："+cs.desc;
            else findViewById<View>(R.id.tv_desc).visibility = View.GONE

            if (cs.author!=null)
            // The author_desc resource is filled with the nickname and then parsed as HTML, so
            // markup in that resource is rendered.
            findViewById<TextView>(R.id.tv_author).text = Html.fromHtml(String.format(getString(R.string.author_desc),
                cs.author!!.NickName));

            InitButtonVisibility(cs)
        }

        // The listener is set even without an author and checks for one at click time.
        findViewById<TextView>(R.id.tv_author).setOnClickListener {
            if (FCourseWare?.author!=null){
                val intent = Intent(HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY)
                intent.setPackage(packageName)
                intent.putExtra("user", FCourseWare!!.author as Serializable)
                val ib = HqAction()
                ib.name = "viewcourse"
                ib.title= "查看课件"
                // Offers the profile screen a one-element action list; onActivityResult later
                // matches the returned action by its name, "viewcourse".
                intent.putExtra("useractions", arrayOfNulls<HqAction>(1).apply {set(0, ib)}.asList() as Serializable)
                startActivityForResult(intent, REQUEST_CODE_VIEW_USERINFO)
            }
        }


        findViewById<View>(R.id.btn_delete).setOnClickListener {
           var builder =  AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_warning);
            builder.setMessage(R.string.confirm_to_delete_courseware);
            builder.setNegativeButton("取消", null);
            // Only the confirm button triggers deletion; the cancel button has no handler and just
            // closes the dialog.
            builder.setPositiveButton("确定") { dialogInterface: DialogInterface, i: Int -> DeleteCourse();
            }
            builder.create().show();
        }
        findViewById<View>(R.id.btn_edit).setOnClickListener {
            // The implicit action is limited to this app's package. Its result comes back with
            // CODE_EDIT_COURSE and is passed on to the caller in onActivityResult.
            val intent=Intent("heqia.weclass.new")
            intent.setPackage(packageName)
            intent.putExtra("filePath", FCourseWare?.saveFilePath);
            intent.putExtra("title", FCourseWare?.name);
            startActivityForResult(intent, CODE_EDIT_COURSE)
        }
        findViewById<View>(R.id.btn_play).setOnClickListener {
            if (FCourseWare is HqPublishedCourseWare){
                DownloadAndPlay();
            }
            else
            PlayCourseWare();
        }
    }

    private fun DownloadAndPlay() {
        var dlg = showProgressDialog();
        var progressBar = dlg.findViewById<ProgressBar>(R.id.progressbar);
        var tvProgress = dlg.findViewById<TextView>(R.id.tv_progress);
        // Both callbacks post their work to runOnUiThread because they touch the dialog and its
        // views.
        HqCourseDataProvider.instance!!.DownloadCourswWare((FCourseWare!! as  HqPublishedCourseWare).ID,
            //progressCallback
            {
                p->
                runOnUiThread () {
                    // p is a percentage: for p = 42 the label reads "已完成42%..." and the bar is set
                    // to 42.
                    tvProgress?.text = "已完成${p}%...";
                    progressBar.progress = p;
                }

        },
            //finishCallback
            {
                file->
                runOnUiThread() {
                    dlg.dismiss();
                    // A null file means the download failed. On success the path is stored first,
                    // because PlayCourseWare reads saveFilePath.
                    if (file != null) {
                        tvProgress?.text = "加载完成，准备播放"
                        FCourseWare!!.saveFilePath = file.path
                        PlayCourseWare()
                    } else {
                        Toast.makeText(this, R.string.downloaderror, Toast.LENGTH_LONG).show();
                    }
                }

            })
    }

    /**
     * The course_loading layout supplies the progressbar and tv_progress views that
     * DownloadAndPlay looks up. The caller must dismiss the dialog it gets back.
     */
    private fun showProgressDialog(): AlertDialog {
        var dlg= LayoutInflater.from(this).inflate(R.layout.course_loading, null);
          val showdlg = AlertDialog.Builder(this).setView(dlg)
                .setTitle(R.string.downloading).create();
            showdlg.show();
            return showdlg;
    }

    private fun DeleteCourse() {
        var cw = FCourseWare;
        if (cw!=null){
           var DataProvider = HqCourseDataProvider.instance!!;
            var caun = DataProvider.currUser;
            // Deletion goes ahead only when the author ID matches the current user ID, whatever
            // the button visibility is.
            if (cw.author?.ID == caun?.ID){
                if (cw is HqPublishedCourseWare){
                    val DataProvider = HqCourseDataProvider.instance!!
                    DataProvider.DeleteMyCourses(cw.ID,
                        //backCallback
                        { boolean: Boolean?, msg: String? ->
                            if (boolean == true) {
                                Toast.makeText(this, "删除成功！", Toast.LENGTH_SHORT).show()
                                // RESULT_OK is set before finishing so that the caller receives
                                // it.
                                setResult(Activity.RESULT_OK);

                                finish();
                            }
                            else Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
                        }
                    )
                }else {
                    // A local item is deleted by removing its file. The result is reported only
                    // when the file existed and was actually removed.
                    var file = File(cw.saveFilePath);
                    if (file.exists() && file.delete()) {
                        setResult(Activity.RESULT_OK);
                        finish()
                    }
                }
            }
        }
    }

    fun PlayCourseWare()
    {
        // For published items saveFilePath is filled only after a download, so this is reached
        // from the download callback.
        HqCwActivityLauncher.PlayCourseWare(this, FCourseWare!!.saveFilePath, FCourseWare!!.name);
    }

    /**
     * Order matters: the toolbar is set up, then the intent is read, and only then are views bound
     * to FCourseWare.
     */
    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar( R.id.toolbar)

        InitData();

        InitControls();
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_course_ware_details)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VIEW_USERINFO){
            if (resultCode == Activity.RESULT_OK && data!=null){
                // The profile screen returns the chosen action under "data". The "viewcourse"
                // action opens the author's courseware list.
                val ab = data.getSerializableExtra("data") as HqAction
                if (ab.name == "viewcourse"){
                     val intent = Intent(this, HqUserCourseWareListActivity::class.java)
                    intent.putExtra("user", FCourseWare!!.author as Serializable);
                    startActivity(intent)
                }
            }
        }
        else
         setResult(resultCode);
    }

}
