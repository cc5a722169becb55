/*
 * Collects a homework entry's text and attachments: an EditText for the content and a
 * non-scrolling attachment list. The list is filled from three sources: the camera, an album
 * picker and a picker for HqFile items. onClick starts each source with its own request code, and
 * onActivityResult turns each result into HqAttachment rows appended to the adapter. The camera
 * writes into FTakePictureFile, whose path is kept in the saved state so the result can still find
 * the photo if the fragment is recreated in between. A caller reads the current text and
 * attachments through OnInfoCompleted.
 */
package com.talrara.apps.homework.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.talrara.apps.homework.R
import com.talrara.apps.homework.adapters.HqAttachmentAdapter
import com.talrara.apps.homework.classes.HqAttachment
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.drawingutils.QhBitmapUtils
import com.melnoto.fileutils.QhUriUtils
import com.melnoto.verifyutils.QhPermissionUtils
import com.suguiming.selectphoto_android.photo_lib.photo.AlbumDirActivity
import java.io.File
import java.util.HashSet
import java.util.UUID

class HqHomeworkInfoFragment: HqBaseFragmentV4(), View.OnClickListener {

    override fun getViewResourceId(): Int {
        return R.layout.fragment_homework_info
    }
    private var FEtContent:EditText?=null
    private var FRcyView:RecyclerView?=null
    private var FAdapter:HqAttachmentAdapter?=null
    /**
     * The permission codes go to ActivityCompat.requestPermissions, and the request codes go to
     * startActivityForResult; onActivityResult tells the latter apart by value.
     */
    private val PERMISSION_CODE_CAMERA=100
    private val PERMISSION_CODE_STORAGE=101
    private val REQUEST_CODE_SELECT_PICTURE:Int= 211
    private val REQUEST_CODE_TAKE_PICTURE:Int= 212
    private val REQUEST_CODE_SELECT_NETFILE:Int= 213

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Returns true only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. Otherwise it asks
     * for just one, camera first, and returns false. For example, with the camera granted and
     * storage denied, it requests storage with code 101. OnPermissionGranted is empty, so the user
     * has to tap the camera again after granting.
     */
    fun CheckPermission():Boolean{
        val HasCamera=QhPermissionUtils.HasPermission(context,Manifest.permission.CAMERA)
        val HasStorage=QhPermissionUtils.HasPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if(HasCamera&&HasStorage)return true
        if(!HasCamera){
            ActivityCompat.requestPermissions(activity,
                    kotlin.arrayOf(Manifest.permission.CAMERA), PERMISSION_CODE_CAMERA)
        }
        else{
            ActivityCompat.requestPermissions(activity,
                    kotlin.arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_CODE_STORAGE)
        }
        return false
    }

    override fun InitControls(view:View){

        FEtContent=view.findViewById(R.id.et_content) as EditText
        // When the editor loses focus, the soft keyboard is hidden using the activity window's
        // token.
        FEtContent!!.setOnFocusChangeListener(object :View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if(!hasFocus){
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
                }
            }
        })

        FRcyView=view.findViewById(R.id.rcyv_attachment) as RecyclerView
        // Turning off vertical scrolling stops the attachment list from scrolling on its own.
        FRcyView!!.layoutManager= object :LinearLayoutManager(context){
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        FAdapter=HqAttachmentAdapter(context)
        FRcyView!!.adapter=FAdapter

        view.findViewById<View>(R.id.iv_camera).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_picture).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_file).setOnClickListener(this)

    }
    override fun OnBackKeyPressed():Boolean{
        return false
    }
    /**
     * Runs synchronously with the current text and the adapter's data list; it relies on
     * InitControls having set both fields.
     */
    fun OnInfoCompleted(callback:(content:String, files: MutableList<HqAttachment>) ->Unit){
        val content=FEtContent!!.getText().toString()
        val list=FAdapter!!.data
        callback(content,list)
    }

    private  var FTakePictureFile:File?=null
    /**
     * The photo path is saved here because the camera activity may outlive this fragment instance;
     * onCreate restores it before onActivityResult needs it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        FTakePictureFile?.let { outState.putString("TakePictureFile", it.absolutePath) }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString("TakePictureFile")?.let { FTakePictureFile = File(it) }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode== Activity.RESULT_OK){
            if(requestCode== REQUEST_CODE_TAKE_PICTURE){
                // The !! assumes the camera was launched from this fragment. The exists check
                // covers an OK result with no file written and shows a not-found toast instead.
                if(FTakePictureFile!!.exists()){
                    val attachment= HqAttachment()
                    attachment.Name=FTakePictureFile!!.name
                    attachment.FilePath=FTakePictureFile!!.getAbsolutePath()
                    FAdapter!!.addData(attachment)
                    FAdapter!!.notifyDataSetChanged()
                }
                else{
                    Toast.makeText(context,"图片未找到",Toast.LENGTH_LONG).show()
                }
            }
            else if(requestCode== REQUEST_CODE_SELECT_PICTURE){
                // The picker's "result" extra holds file paths. Each path goes through
                // QhBitmapUtils.ResetOrientatioPath, and the returned path supplies FilePath and
                // Name; two selected paths give two attachments appended in order.
                val paths=data!!.getStringArrayListExtra("result")
                val list=ArrayList<HqAttachment>()
                for(path in paths){
                    val file= File(QhBitmapUtils.ResetOrientatioPath(path))
                    val attachment= HqAttachment()
                    attachment.FilePath=file.getAbsolutePath()
                    attachment.Name=file.name
                    list.add(attachment)
                }
                FAdapter!!.addAll(list)
                FAdapter!!.notifyDataSetChanged()
            }
            else if(requestCode== REQUEST_CODE_SELECT_NETFILE){
                // The picker returns a HashSet<HqFile> under "result". These attachments get an ID
                // and a Name but no FilePath, unlike camera and album ones. Their order follows
                // the set's iteration.
                val result=data!!.getSerializableExtra("result")
                val files=result as HashSet<HqFile>
                val list=ArrayList<HqAttachment>()
                for(file in files){
                    val attachment= HqAttachment()
                    attachment.ID=file.getID()
                    attachment.Name=file.getName()
                    Log.e("SELECT_NETFILE",file.getName())
                    list.add(attachment)
                }
                FAdapter!!.addAll(list)
                FAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.iv_camera->{
                if(this.CheckPermission()){
                    // Each shot gets a new random-UUID file under Temp in the external storage
                    // root, for example Temp/<uuid>.jpg.
                    val sdPath = Environment.getExternalStorageDirectory().getPath()
                    val dir = File(sdPath, "Temp")
                    if(!dir.exists()) dir.mkdirs()

                    val uuid = UUID.randomUUID().toString()
                    FTakePictureFile = File(dir,  "$uuid.jpg" )

                    val packageManager =  activity.packageManager
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // If no app can handle the capture intent, nothing starts, and
                    // FTakePictureFile still names a file that was never written.
                    if(intent.resolveActivity(packageManager) != null){
                        val photoUri = QhUriUtils.GetUriForFileByFileProvider(context,FTakePictureFile)
                        // 查询匹配该intent所有上下文
                        val infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        // 授予从URI创建的文件的编辑权限。
                        for (info in infos) {
                            val packageName = info.activityInfo.packageName
                            context.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        // With EXTRA_OUTPUT set, the camera writes the full image into
                        // FTakePictureFile. That is why the result handler reads the file and
                        // ignores the returned intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        this@HqHomeworkInfoFragment.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE)

                    }

                }
            }
            R.id.iv_picture->{

                // The album screen's selection comes back under REQUEST_CODE_SELECT_PICTURE as a
                // string list in the "result" extra.
                startActivityForResult(Intent(activity, AlbumDirActivity::class.java), REQUEST_CODE_SELECT_PICTURE)
            }
            R.id.iv_file->{
                // The allowed extensions are a semicolon-separated pattern list, passed with the
                // dialog title to the file selector.
                val suffix="*.png;*.jpg;*.jpeg;*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;*.pdf;"
                HqBaseActivityLauncher.ShowSelectFilesActivity(this,
                        "选择文件",suffix,3,REQUEST_CODE_SELECT_NETFILE)
            }
        }
    }
}
