/*
 * Lets a student compose a question for one teacher, made of a description, attachments, and a
 * teacher picked from the IDs passed in the "teachers" intent extra. Button clicks start a camera,
 * album or file-selector activity, each with its own request code. onActivityResult turns each
 * returned result into an HqAttachment in the attachment container, or puts the chosen user on the
 * teacher view, where its tag holds that user. The submit menu item checks for a teacher and text,
 * compresses local attachments and sends everything through HqHomeworkDataProvider. The camera
 * target path is kept in takeCameraFile and survives instance-state saving, so the photo can still
 * be found when the result arrives.
 */
package com.talrara.apps.homework

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.talrara.apps.homework.classes.HqAttachment
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.controls.HqAttachmentContainer
import com.talrara.apps.homework.controls.HqUserSelectView
import com.talrara.apps.homework.utils.HqLoadingUtils
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.drawingutils.QhBitmapUtils
import com.melnoto.drawingutils.QhUIUtils
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhUriUtils
import com.suguiming.selectphoto_android.photo_lib.photo.AlbumDirActivity

import java.io.File

class HqStudentQuestionCreateActivity: HqBackableActivity()
{
    /**
     * Request codes must stay distinct because onActivityResult tells results apart only by them;
     * REQ_CAMERA_PERMISSION is used only for the runtime permission request.
     */
    private val REQUEST_CODE_IMG_SELECT = 11
    private val REQUEST_CODE_MULTI_IMG_SELECT = 12
    private val REQUEST_CODE_TAKEN = 13
    private val REQUEST_CODE_FILE_SELECT = 14
    private val REQUEST_CODE_SEL_TEACHER = 15
    private val REQ_CAMERA_PERMISSION = 5550

    private var attachView: HqAttachmentContainer? = null
    private var editText: EditText? = null
    private var teacherView: HqUserSelectView? = null

    /**
     * Teacher IDs from the "teachers" extra; while this is null, tapping the select bar opens no
     * picker.
     */
    private var homeworkTeachers:ArrayList<Int>? = null


    /**
     * One listener serves all three attachment buttons and dispatches on the view id.
     */
    private val onClickListener = object : View.OnClickListener
    {
        override fun onClick(v: View?) {
            if(v==null)return

            when(v.id)
            {
                R.id.btn_take_photo -> {
                    // The photo goes into a "temp" folder under external storage, named by a
                    // yyyyMMddHHmmss timestamp, so two shots in the same second get the same name.
                    val dir = File(Environment.getExternalStorageDirectory(), "temp")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    tryToTakeCamera(File(dir, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + "_temp.jpg"))
                }

                R.id.btn_add_image -> tryToChooseMultiImages()

                R.id.btn_add_file -> tryToChooseFile()
            }
        }
    }

    /**
     * Selected files return as a HashSet<HqFile> under REQUEST_CODE_FILE_SELECT; the pattern
     * string limits which extensions are offered.
     */
    private val tryToChooseFile : () -> Unit = {
         val title = getString(R.string.select_file)
        HqBaseActivityLauncher.ShowSelectFilesActivity(this,
                title,"*.png;*.jpg;*.jpeg;*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;*.pdf;",3, REQUEST_CODE_FILE_SELECT )
    }

    /**
     * Picks a single image; the result arrives as a URI in the intent data and is handled under
     * REQUEST_CODE_IMG_SELECT.
     */
    private val tryToChooseImage : () -> Unit = {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_PICK)
        startActivityForResult(intent, REQUEST_CODE_IMG_SELECT)
    }

    /**
     * The album screen returns the chosen paths as the string list extra "result".
     */
    private val tryToChooseMultiImages : () -> Unit = {
        val intent = Intent(this, AlbumDirActivity::class.java)
        startActivityForResult(intent,REQUEST_CODE_MULTI_IMG_SELECT)
    }

    /**
     * Set before the permission check, so it is filled even when the camera is not started and
     * only permission is requested.
     */
    private var takeCameraFile: File? = null
    private val tryToTakeCamera: (File) -> Unit = { photoName ->
        takeCameraFile = photoName
        val pm = packageManager
        val permission = pm.checkPermission(Manifest.permission.CAMERA, this.packageName)
        if (permission== PackageManager.PERMISSION_GRANTED)
        {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // 判断是否挂载了SD卡

            val storageState = Environment.getExternalStorageState()
            // EXTRA_OUTPUT is attached only when external storage is mounted; otherwise the camera
            // starts without a target file.
            if (storageState == Environment.MEDIA_MOUNTED)
            {
                var out : Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    out = FileProvider.getUriForFile(this, this.packageName + ".fileprovider", photoName)

                }
                else
                {
                    out = Uri.fromFile(photoName)
                }

                // Each app that can handle the capture intent is granted write access, so
                // whichever camera the user picks can write into the content URI.
                val resInfoList = pm.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList)
                {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, out, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, out)
            }
            startActivityForResult(cameraIntent, REQUEST_CODE_TAKEN)
        }else
        {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
        }
    }

    private fun AddAttach(attach: HqAttachment)
    {
        attachView!!.AddAttach(attach)
    }

    /**
     * Replaces any earlier teacher; the tag holds the HqUserBase that SubmitQuestion and the exit
     * checks read.
     */
    private fun AddTeacher(user: HqUserBase)
    {
        teacherView!!.SetUser(user.getThumbIcon(), user.NickName)
        teacherView!!.tag = user

        teacherView!!.OnHeadIconClick = {
            HqBaseActivityLauncher.ShowUserInfoActivity(this,user)
        }
    }


    /**
     * Confirming finishes the activity and discards the draft; cancelling only closes the dialog.
     */
    private fun ConfirmExit()
    {
        val builder =android.app.AlertDialog.Builder(this)
        builder.setTitle(this.title)
        builder.setMessage(getString(R.string.confirm_quit_from_createquestion))
        builder.setNegativeButton("取消",null)
        builder.setPositiveButton("确定",{
            
            dialog,which->
            finish()
        })

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Must run after setContentView, because every view here is found by id in that layout.
     */
    private fun InitControls() {

        findViewById<View>(R.id.btn_take_photo).setOnClickListener(onClickListener)

        findViewById<View>(R.id.btn_add_image).setOnClickListener(onClickListener)

        findViewById<View>(R.id.btn_add_file).setOnClickListener(onClickListener)

        teacherView = findViewById<View>(R.id.teacherview) as HqUserSelectView
        teacherView!!.OnSelectBarClick = {
            if(homeworkTeachers != null) {
                val selectTeachTitle = this.getString(R.string.select_teacher)
                HqBaseActivityLauncher.ShowSelectDesignatedUsersActivity(this,
                        selectTeachTitle, 0, homeworkTeachers!!, REQUEST_CODE_SEL_TEACHER)
            }

        }
        // Clearing the tag is what makes SubmitQuestion and the exit checks treat the question as
        // having no teacher.
        teacherView!!.OnUserRemoved = {
            teacherView!!.tag = null
        }

        attachView = findViewById<View>(R.id.attachview) as HqAttachmentContainer
        editText = findViewById<View>(R.id.et_question_desc) as EditText
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_student_question_create)
        SetupActionbar(R.id.toolbar)

        // Null when the launching intent carries no "teachers" extra.
        homeworkTeachers = intent.getIntegerArrayListExtra("teachers")

        InitControls()
    }

    override fun SetupActivity()
    {
        super.SetupActivity()
        val statusColor = ContextCompat.getColor(this, R.color.colorPrimaryRed)
        InitMaterialStatusBar(statusColor)
    }

    /**
     * Every ACTION_DOWN first tries to hide the keyboard, then the event is dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean
    {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            QhUIUtils.HideKeyboard(ev, currentFocus, this)
        }

        return super.dispatchTouchEvent(ev)
    }


    /**
     * Only the path is stored; onRestoreInstanceState rebuilds the File from it, so a camera
     * result that arrives after recreation still finds the photo.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("takeCameraFile", takeCameraFile?.path)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("takeCameraFile")?.let { takeCameraFile = File(it) }
    }

    /**
     * Only RESULT_OK is handled; super is called at the end, or earlier when a content URI cannot
     * be resolved.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_CODE_IMG_SELECT) {
                if (data != null) {

                    var uri = data.data!!
                    // A content URI is turned into a file path; if no path comes back, nothing is
                    // attached.
                    if (uri.toString().startsWith("content://")) {
                        val pathString = QhUriUtils.getFilePathFromUri(this, uri)
                                ?: return super.onActivityResult(requestCode, resultCode, data)

                        uri = Uri.parse(pathString)
                    }

                    // After the parse above, a plain path has no scheme, so the whole string is
                    // used as the file path.
                    val file = if (uri.scheme == "file") File(uri.path) else File(uri.toString())

                    val attach = HqAttachment()
                    attach.name = file.name
                    attach.filePath = file.path
                    AddAttach(attach)
                }
            }
            else if(requestCode == REQUEST_CODE_MULTI_IMG_SELECT){
                // Each returned path goes through ResetOrientatioPath, and the path it returns is
                // the one attached.
                val result = data!!.getStringArrayListExtra("result")
                for (str in result)
                {
                    val filePktah = QhBitmapUtils.ResetOrientatioPath(str)

                    val file = File(filePktah)

                    var attach = HqAttachment()
                    attach.name = file.name
                    attach.filePath = file.absolutePath
                    AddAttach(attach)
                }
            }
            else if(requestCode == REQUEST_CODE_TAKEN){
                // The camera writes into the EXTRA_OUTPUT file, so the intent data is ignored and
                // the photo counts only if that file exists.
                val file = takeCameraFile

                if(file != null && file.exists()){
                    val attach = HqAttachment()
                    attach.name = file.name
                    attach.filePath = file.path
                    AddAttach(attach)
                }
            }
            else if(requestCode == REQUEST_CODE_FILE_SELECT) {
                if (data != null) {
                    // These files have an ID but no filePath; an ID above 0 makes SubmitQuestion
                    // send them by ID instead of uploading them.
                    val fileSet = data.getSerializableExtra("result")

                    val set = fileSet as HashSet<HqFile>
                    for (f in set) {
                        val attach = HqAttachment()
                        attach.ID = f.ID
                        attach.name = f.name
                        AddAttach(attach)
                    }
                }
            }
            else if(requestCode == REQUEST_CODE_SEL_TEACHER){
                if(data !=null){
                    // Only the first user of the returned list becomes the teacher; a null or
                    // empty result changes nothing.
                    val result = data.getSerializableExtra("result")

                    result?.let {
                        val userlist = result as List<HqUserBase>
                        val firstUser = userlist.firstOrNull()
                        firstUser?.let {
                            AddTeacher(firstUser)
                        }
                    }

                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Item id 1 is the one onOptionsItemSelected treats as submit.
        var menuItem = menu.add(0, 1, 0,getString(R.string.question_submit))
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    var FDialog : AlertDialog? = null
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if(item !=null) {
            when(item.itemId){
                // The item is disabled so it cannot be submitted twice; every branch of
                // SubmitQuestion calls the callback, which enables it again and closes the loading
                // dialog.
                1 ->{
                    item.isEnabled = false
                    FDialog = HqLoadingUtils.ShowLoadingDialog(this,"正在提交...")
                    SubmitQuestion({
                        item.isEnabled = true
                        FDialog?.dismiss()
                    })
                }

                android.R.id.home ->{

                    // If there is any teacher, attachment or text, the exit is confirmed and the
                    // event consumed; otherwise it falls through to super.
                    if (teacherView!!.tag != null || (attachView!!.GetAttaches() != null && attachView!!.GetAttaches().size>0) || !TextUtils.isEmpty(editText!!.text.toString())){
                        ConfirmExit()
                        return true

                    }
                }
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the teacher first, then the text, and shows a toast for whichever is missing.
     * Attachments with an ID above 0 go by ID and name; the rest are compressed and uploaded. For
     * example, a server file with ID 7 named "a.pdf" plus one local photo give attachIds [7],
     * fileList [the compressed photo] and attachNames ["a.pdf", the compressed file's name].
     */
    private fun SubmitQuestion(complete:(()->Unit)?)
    {

        val user = teacherView!!.tag
        if(user != null)
        {
            val str = editText!!.text.toString()
            if (!TextUtils.isEmpty(str))
            {
                val fileList = ArrayList<File>()
                val attachIds = ArrayList<Int>()
                val attachNames = ArrayList<String>()

                val attchList = attachView!!.GetAttaches()
                for (items in attchList)
                {
                    if(items!!.ID >0){
                        attachIds.add(items.ID)
                        attachNames.add(items.name!!)
                        continue
                    }

                    val photoFile = File(items.filePath)
                    val jpgFile = QhBitmapUtils.compressImageFile(photoFile, 1)
                    fileList.add(jpgFile)
                    attachNames.add(jpgFile.name)
                }

                val dataProvider = HqHomeworkDataProvider.getInstance()!!
                dataProvider.AddNewQuestion(str, (user as HqUserBase).ID.toString(),
                        attachIds, attachNames, fileList,{
                    success, id ->
                    if(success != null)
                    {
                        if(success)
                        {
                            Toast.makeText(this, R.string.new_question_suc, Toast.LENGTH_SHORT).show()
                            finish()
                        }else
                        {
                            Toast.makeText(this, R.string.new_question_fail, Toast.LENGTH_SHORT).show()
                        }
                    }
                    complete?.invoke()

                })

            }else
            {
                Toast.makeText(this, R.string.noquestion_desc_toast, Toast.LENGTH_SHORT).show()
                complete?.invoke()
            }

        }else
        {
            Toast.makeText(this, R.string.noteacher_toast, Toast.LENGTH_SHORT).show()
            complete?.invoke()
        }

    }


    /**
     * Uses the same unsaved-content test as the toolbar home button.
     */
    override fun onBackPressed()
    {
        if (teacherView!!.tag != null || (attachView!!.GetAttaches() != null && attachView!!.GetAttaches().size>0) || !TextUtils.isEmpty(editText!!.text.toString())) {
            ConfirmExit()
        }
        else
            super.onBackPressed()
    }

}
