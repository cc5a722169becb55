/*
 * Shows the signed-in user's profile fields and lets the user edit them, change the password and
 * replace the head icon. The view is filled from HqPlatformCore's CurrUser. Each text edit goes
 * through a dialog, is validated locally and sent with SaveUserInfo or ChangePassword, and it is
 * copied into CurrUser and the label only after the callback reports success. Changing the icon is
 * a chain driven by request codes: a permission check, a pick-or-take dialog, a crop, then a
 * decode check and an upload in onActivityResult. FSaveHeadFile, FCroppedFile and FUnCroppedFile
 * carry file paths between these separate steps, so PopUpdateHeadWindow must run before any
 * capture or crop result comes back.
 */
package com.talrara.heqia.client

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity
import com.android.camera.CropImageHelper
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhUriUtils
import com.melnoto.verifyutils.QhPermissionUtils
import com.melnoto.verifyutils.QhValidateUtils

import java.io.File

import org.xutils.x

class HqMyInfoActivity : HqBackableActivity() {
    private var FProgressBar: View? = null
    private var FHeadIcon: ImageView? = null
    private var FNickName: TextView? = null
    private var FMySign: TextView? = null
    private var FPhone: TextView? = null
    private var FWorkPhone: TextView? = null
    private var FEmail: TextView? = null
    /**
     * Permission flags recomputed on every ChangeHeadIcon call; they hold only the result of the
     * last check and nothing else in this class updates them.
     */
    internal var FHasCameraPermission: Boolean = false
    internal var FHasStoragePermission: Boolean = false

    /**
     * Request codes for the permission prompts; onActivityResult also tests the camera code.
     */
    private val REQ_CAMERA_PERMISSION = 100
    private val REQ_STORAGE_PERMISSION = 101

    /**
     * Base names for the photo and its cropped copy; PopUpdateHeadWindow prefixes each with a
     * 14-digit yyyyMMddHHmmss timestamp, so each attempt gets new file names.
     */
    private val HEAD_IMAGE_FILE_NAME = "userheadicon.jpg"
    private val CROP_HEAD_IMAGE_FILE_NAME = "userheadicon_crop.jpg"


    /**
     * Request codes matched in onActivityResult to tell which step returned. Both the pick path
     * and the capture path start their crop with HEADICON_TAKE_CROP, so both crops end in the same
     * branch.
     */
    private val REQUEST_HEADICON_SELECT = 0xd3
    private val HEADICON_SELECT_CROP = 0xd4
    private val REQUEST_HEADICON_TAKE = 0xd5
    private val HEADICON_TAKE_CROP = 0xd6

    /**
     * Image to upload when cropping yields no file. It holds the camera photo, the picked image's
     * resolved path, or null when the picked Uri has no resolvable path.
     */
    private var FUnCroppedFile: File? = File("")
    /**
     * Crop target chosen in PopUpdateHeadWindow; it is replaced by FUnCroppedFile when the crop
     * wrote nothing.
     */
    private var FCroppedFile: File? = null

    /**
     * Where the camera writes the photo; it is set before the dialog opens and checked for
     * existence when the capture returns.
     */
    private var FSaveHeadFile: File? = null


    /**
     * Looks up every view and fills the labels from CurrUser. It needs the layout already set and
     * a non-null HqPlatformCore.instance and CurrUser, or the !! operators throw. The progress bar
     * starts hidden and is shown only during an upload.
     */
    private fun InitView() {
        FHeadIcon = findViewById(R.id.iv_headicon) as ImageView
        FNickName = findViewById(R.id.nickname) as TextView
        FMySign = findViewById(R.id.mysign) as TextView
        FPhone = findViewById(R.id.txt_phone) as TextView
        FWorkPhone = findViewById(R.id.txt_work_phone) as TextView
        FEmail = findViewById(R.id.txt_email) as TextView
        FProgressBar = findViewById(R.id.progressBar)
        FProgressBar!!.visibility = View.GONE

        // One listener serves all seven panels and dispatches on the view id.
        findViewById<View>(R.id.headpanel).setOnClickListener(MyClickListner)


        findViewById<View>(R.id.nicknamepanel)!!.setOnClickListener(MyClickListner)
        findViewById<View>(R.id.signpanel)!!.setOnClickListener(MyClickListner)

        findViewById<View>(R.id.pnl_phone)!!.setOnClickListener(MyClickListner)
        findViewById<View>(R.id.pnl_work_phone)!!.setOnClickListener(MyClickListner)
        findViewById<View>(R.id.pnl_email)!!.setOnClickListener(MyClickListner)
        findViewById<View>(R.id.pnl_modifypass).setOnClickListener(MyClickListner)

        // Loads the head icon through the xUtils image manager from the Icon value, using the
        // shared head-icon options; UploadHeadIcon repeats this bind after a new icon is stored.
        val manager = x.image()
        manager.bind(FHeadIcon, HqPlatformCore.instance!!.CurrUser!!.Icon, HqImageOptions.getHeadIconOptions())
        FNickName!!.text = HqPlatformCore.instance!!.CurrUser!!.NickName
        FMySign!!.text = HqPlatformCore.instance!!.CurrUser!!.Memo
        FPhone!!.text = HqPlatformCore.instance!!.CurrUser!!.MobilePhone
        FWorkPhone!!.text = HqPlatformCore.instance!!.CurrUser!!.WorkPhone
        FEmail!!.text = HqPlatformCore.instance!!.CurrUser!!.Email

    }

    /**
     * Maps each panel id to its action; an id not listed matches no branch and does nothing.
     */
    private val MyClickListner: (View) -> Unit = { v ->
        when (v.id) {
            R.id.headpanel -> ChangeHeadIcon()
            R.id.nicknamepanel -> ModifyNickName()
            R.id.signpanel -> ModifyMySign()
            R.id.pnl_phone -> ModifyPhone()
            R.id.pnl_work_phone -> ModifyWorkPhone()
            R.id.pnl_email -> ModifyEmail()
            R.id.pnl_modifypass -> ModifyPass()
        }
    }

    /**
     * Sends a broadcast with action heqia_userinfo_changed. Only nickname, sign and icon changes
     * call it; email and phone changes do not.
     */
    fun BroadCastUserInfoChanged() {
        val intent = Intent("heqia_userinfo_changed")
        sendBroadcast(intent)
    }

    /**
     * Builds a one-field edit dialog: name selects which profile field the OK button validates and
     * saves, and value prefills the field. A name that matches none of the five keys closes the
     * dialog without saving.
     */
    fun ShowCommonEditer(title: String, name: String, value: String) {
        val v: View = LayoutInflater.from(this).inflate(R.layout.view_commoneditor, null)
        (v.findViewById(R.id.editlabel) as TextView).text = title
        val editView = v.findViewById(R.id.editvalue) as TextView
        editView.text = value
        AlertDialog.Builder(this).setTitle("").setView(v)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val inputvalue = editView.text.toString()

                    // A nickname over 20 characters is rejected with a toast, so 21 characters
                    // fails and 20 passes. Returning ends only the OK handler; the dialog still
                    // closes and the typed text is lost.
                    if (name.equals("nickname")) {
                        if (inputvalue.length > 20) {
                            Toast.makeText(this, R.string.input_validate_nickname, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        // SaveUserInfo takes all five fields at once, so the other four are read
                        // from CurrUser and only the edited one is replaced.
                        val memo = HqPlatformCore.instance!!.CurrUser!!.Memo
                        val email = HqPlatformCore.instance!!.CurrUser!!.Email
                        val mobile = HqPlatformCore.instance!!.CurrUser!!.MobilePhone
                        val workPhone = HqPlatformCore.instance!!.CurrUser!!.WorkPhone
                        HqPlatformCore.instance!!.SaveUserInfo(
                                inputvalue, memo, email, mobile, workPhone) { success, error ->
                            if (success == true) {
                                HqPlatformCore.instance!!.CurrUser!!.NickName = inputvalue
                                FNickName!!.text = inputvalue
                                BroadCastUserInfoChanged()
                                Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show()
                            } else {
                                if (!TextUtils.isEmpty(error))
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else if (name.equals("sign")) {
                        // The signature limit is 30 characters, and the value is saved as the Memo
                        // field.
                        if (inputvalue.length > 30) {
                            Toast.makeText(this, R.string.input_validate_sign, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        val nickname = HqPlatformCore.instance!!.CurrUser!!.NickName
                        val email = HqPlatformCore.instance!!.CurrUser!!.Email
                        val mobile = HqPlatformCore.instance!!.CurrUser!!.MobilePhone
                        val workPhone = HqPlatformCore.instance!!.CurrUser!!.WorkPhone
                        HqPlatformCore.instance!!.SaveUserInfo(
                                nickname, inputvalue, email, mobile, workPhone) { success, error ->
                            if (success == true) {
                                HqPlatformCore.instance!!.CurrUser!!.Memo = inputvalue
                                FMySign!!.text = inputvalue
                                BroadCastUserInfoChanged()
                                Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show()
                            } else {
                                if (!TextUtils.isEmpty(error))
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else if (name.equals("email")) {
                        // An empty email passes, so the field can be cleared; any other text must
                        // satisfy isEmail.
                        if (!QhValidateUtils.isEmail(inputvalue) && !TextUtils.isEmpty(inputvalue)) {
                            Toast.makeText(this, R.string.input_validate_email, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        val nickname = HqPlatformCore.instance!!.CurrUser!!.NickName
                        val memo = HqPlatformCore.instance!!.CurrUser!!.Memo
                        val mobilePhone = HqPlatformCore.instance!!.CurrUser!!.MobilePhone
                        val workPhone = HqPlatformCore.instance!!.CurrUser!!.WorkPhone
                        HqPlatformCore.instance!!.SaveUserInfo(
                                nickname, memo, inputvalue, mobilePhone, workPhone) { success, error ->
                            if (success == true) {
                                HqPlatformCore.instance!!.CurrUser!!.Email = inputvalue
                                FEmail!!.text = inputvalue
                                Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show()
                            } else {
                                if (!TextUtils.isEmpty(error))
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else if (name.equals("phone")) {
                        // Same rule for the mobile phone: empty input clears it, and anything else
                        // must satisfy isMobilePhone.
                        if (!QhValidateUtils.isMobilePhone(inputvalue) && !TextUtils.isEmpty(inputvalue)) {
                            Toast.makeText(this, R.string.input_validate_phone, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        val nickname = HqPlatformCore.instance!!.CurrUser!!.NickName
                        val memo = HqPlatformCore.instance!!.CurrUser!!.Memo
                        val email = HqPlatformCore.instance!!.CurrUser!!.Email
                        val workPhone = HqPlatformCore.instance!!.CurrUser!!.WorkPhone
                        HqPlatformCore.instance!!.SaveUserInfo(
                                nickname, memo, email, inputvalue, workPhone) { success, error ->
                            if (success == true) {
                                HqPlatformCore.instance!!.CurrUser!!.MobilePhone = inputvalue
                                FPhone!!.text = inputvalue
                                Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show()
                            } else {
                                if (!TextUtils.isEmpty(error))
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else if (name.equals("workphone")) {
                        // Unlike email and mobile, empty input gets no exemption here; whether it
                        // passes depends only on isPhone.
                        if (!QhValidateUtils.isPhone(inputvalue)) {
                            Toast.makeText(this, R.string.input_validate_workphone, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        val nickname = HqPlatformCore.instance!!.CurrUser!!.NickName
                        val memo = HqPlatformCore.instance!!.CurrUser!!.Memo
                        val email = HqPlatformCore.instance!!.CurrUser!!.Email
                        val mobilePhone = HqPlatformCore.instance!!.CurrUser!!.MobilePhone
                        HqPlatformCore.instance!!.SaveUserInfo(
                                nickname, memo, email, mobilePhone, inputvalue) { success, error ->
                            if (success == true) {
                                HqPlatformCore.instance!!.CurrUser!!.WorkPhone = inputvalue
                                FWorkPhone!!.text = inputvalue
                                Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show()
                            } else {
                                if (!TextUtils.isEmpty(error))
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Password dialog: all three fields must be non-empty and the two new entries must match
     * before ChangePassword is called with the old and new values. No local check compares the old
     * password to anything.
     */
    fun ShowChangePassEditer() {
        val v: View = LayoutInflater.from(this).inflate(R.layout.view_changepasseditor, null)
        val pass1 = v.findViewById(R.id.oldpass) as EditText
        val pass2 = v.findViewById(R.id.newpass1) as EditText
        val pass3 = v.findViewById(R.id.newpass2) as EditText

        AlertDialog.Builder(this).setTitle("").setView(v)
                .setPositiveButton(R.string.ok) { _, _ ->

                    if (TextUtils.isEmpty(pass2.text.toString()) ||
                            TextUtils.isEmpty(pass3.text.toString()) ||
                            TextUtils.isEmpty(pass1.text.toString())) {
                        Toast.makeText(this, R.string.input_validate_pass, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    } else {
                        val newpass = pass2.text.toString()
                        val newpass2 = (v.findViewById(R.id.newpass2) as EditText).text.toString()
                        // The string comparison is exact, so "abc" and "abc " count as different.
                        if (newpass != newpass2) {
                            Toast.makeText(this, R.string.two_pass_inconsistent, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                    }
                    val newPass = pass2.text.toString()
                    val oldPass = (v.findViewById(R.id.oldpass) as EditText).text.toString()
                    // Success only shows a toast; no local user state changes.
                    HqPlatformCore.instance!!.ChangePassword(oldPass, newPass,
                            { success, error->
                        if (success == true) {
                            Toast.makeText(this, R.string.pass_changed, Toast.LENGTH_LONG).show()
                        } else {
                            if (!TextUtils.isEmpty(error))
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                        }
                    })

                }
                .setNegativeButton(R.string.cancel, null).show()

    }

    /**
     * Each Modify method passes a localized title, the key that ShowCommonEditer switches on, and
     * the current CurrUser value as the prefill.
     */
    fun ModifyNickName() {
        val tip = getString(R.string.edit_nickname)
        ShowCommonEditer(tip, "nickname", HqPlatformCore.instance!!.CurrUser!!.NickName)
    }

    fun ModifyMySign() {
        val tip = getString(R.string.edit_sign)
        ShowCommonEditer(tip, "sign", HqPlatformCore.instance!!.CurrUser!!.Memo)
    }

    fun ModifyEmail() {
        val tip = getString(R.string.edit_email)
        ShowCommonEditer(tip, "email", HqPlatformCore.instance!!.CurrUser!!.Email)
    }

    fun ModifyPhone() {
        val tip = getString(R.string.edit_phone)
        ShowCommonEditer(tip, "phone", HqPlatformCore.instance!!.CurrUser!!.MobilePhone)
    }

    fun ModifyWorkPhone() {
        val tip = getString(R.string.edit_work_phone)
        ShowCommonEditer(tip, "workphone", HqPlatformCore.instance!!.CurrUser!!.WorkPhone)
    }

    fun ModifyPass() {
        this.ShowChangePassEditer()
    }

    /**
     * Creates fresh photo and crop paths in the app storage directory before showing the
     * pick-or-take dialog. The camera is pointed at FSaveHeadFile, and onActivityResult reads both
     * paths later.
     */
    private fun PopUpdateHeadWindow() {
        val dirpath = HqEEApplication.instance!!.GetAppStoragePath()
        FSaveHeadFile = File(dirpath, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + HEAD_IMAGE_FILE_NAME)
        FCroppedFile = File(dirpath, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + CROP_HEAD_IMAGE_FILE_NAME)
        CropImageHelper.showPickOrTakeDialog(this, R.string.set_icon,REQUEST_HEADICON_SELECT , REQUEST_HEADICON_TAKE, FSaveHeadFile!!)
    }

    /**
     * Shows the progress bar and uploads the file. A non-empty icon string is stored in CurrUser,
     * the image is rebound and a broadcast is sent; otherwise a non-empty error is shown. Only the
     * hiding of the progress bar is posted through runOnUiThread.
     */
    private fun UploadHeadIcon(file: File) {
        FProgressBar!!.visibility = View.VISIBLE
        HqPlatformCore.instance!!.UploadHeadIcon(file,
                { icon, error ->
            runOnUiThread {
                FProgressBar!!.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(icon)) {
                HqPlatformCore.instance!!.CurrUser!!.Icon = icon as String
                val manager = x.image()
                manager.bind(FHeadIcon, HqPlatformCore.instance!!.CurrUser!!.Icon, HqImageOptions.getHeadIconOptions())
                BroadCastUserInfoChanged()
            } else {
                if (!TextUtils.isEmpty(error))
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Opens the picker only when both the camera and the storage write permission are held.
     * Otherwise it requests just one missing permission, camera first, so storage is requested
     * only on a call where camera is already granted.
     */
    fun ChangeHeadIcon() {
        FHasCameraPermission = QhPermissionUtils.HasPermission(this, Manifest.permission.CAMERA)
        FHasStoragePermission = QhPermissionUtils.HasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (FHasCameraPermission && FHasStoragePermission) {
            this.PopUpdateHeadWindow()
        } else {
            if (!FHasCameraPermission) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE_PERMISSION)
            }
        }

    }

    /**
     * InitView looks up views in activity_myinfo, so this layout must be set before SetupActivity
     * runs.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_myinfo)
        SetupActionbar(R.id.toolbar)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitView()
    }

    /**
     * Routes each result by request code through the icon chain: capture to crop, pick to crop,
     * then crop to decode check to upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQ_CAMERA_PERMISSION with RESULT_OK goes straight to the picker and skips the super
        // call at the end of the else branch.
        if(requestCode==REQ_CAMERA_PERMISSION && resultCode == Activity.RESULT_OK){
            this.PopUpdateHeadWindow()
        }else {
            if (requestCode == REQUEST_HEADICON_TAKE) {
                if (resultCode == Activity.RESULT_OK) {
                    // If the camera left no file, a toast is shown and no crop starts. Otherwise
                    // the crop is asked for 800 by 800 output into FCroppedFile, with both files
                    // passed as FileProvider Uris.
                    if (FSaveHeadFile!!.exists()) {
                        FUnCroppedFile = FSaveHeadFile
                        val srcUri: Uri = QhUriUtils.GetUriForFileByFileProvider(this, FSaveHeadFile)
                        val destUri: Uri = QhUriUtils.GetUriForFileByFileProvider(this, FCroppedFile)
                        CropImageHelper.startCrop(this, srcUri, destUri, 800, 800, HEADICON_TAKE_CROP)
                    } else {
                        Toast.makeText(this, R.string.photo_notfound, Toast.LENGTH_LONG).show()
                    }
                }
            } else if (requestCode == REQUEST_HEADICON_SELECT) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked Uri goes to the crop as it is; its resolved file path is kept
                    // only as the source to upload if the crop produces nothing.
                    val path = QhUriUtils.getFilePathFromUri(this, data!!.data)
                    FUnCroppedFile = if (path == null) null else File(path)
                    val destUri: Uri = QhUriUtils.GetUriForFileByFileProvider(this, FCroppedFile)
                    CropImageHelper.startCrop(this, data!!.data, destUri, 800, 800, HEADICON_TAKE_CROP)
                }
            } else if (requestCode == HEADICON_SELECT_CROP) {
                // Without result data, the uncropped file is uploaded if it exists. With extras,
                // qhhead.png in a temp folder under external storage is passed to UploadHeadIcon;
                // the folder is created if missing.
                if(data!=null) {
                    if (data!!.getExtras() != null) {
                        var dir:File? = null
                        try {
                            val sdpath = Environment.getExternalStorageDirectory()
                            val dirpath = sdpath.getAbsolutePath() + "/temp"
                            dir = File(dirpath)
                            if (!dir.exists())
                                dir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val path = dir!!.path+File.separator+"qhhead.png"
                        val newfile: File = File(path)
                        UploadHeadIcon(newfile)
                    }
                }else{
                    if(FUnCroppedFile != null && FUnCroppedFile!!.exists())
                        UploadHeadIcon(FUnCroppedFile!!)
                }
            } else if (requestCode == HEADICON_TAKE_CROP) {
                if (resultCode == Activity.RESULT_OK) {
                    // Fall back to the uncropped file when no cropped file was produced
                    if(FCroppedFile != null){
                        if(!FCroppedFile!!.exists())
                            FCroppedFile = FUnCroppedFile
                    }else{
                        FCroppedFile = FUnCroppedFile
                    }
                    // The decode only checks that the file holds a readable image; the bitmap
                    // itself is not uploaded. If the full decode fails, a retry with inSampleSize
                    // 2 reads every second pixel in each direction, so an 800x800 crop decodes to
                    // 400x400.
                    var bitmap = BitmapFactory.decodeFile(FCroppedFile!!.absolutePath)
                    if(bitmap==null) {
                        val ops = BitmapFactory.Options()
                        ops.inSampleSize = 2
                        bitmap = BitmapFactory.decodeFile(FCroppedFile!!.absolutePath, ops)
                    }
                    if(bitmap!=null) {
                        UploadHeadIcon(FCroppedFile!!)
                    }else{
                        Toast.makeText(this, R.string.imageerror, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Every result except the camera-permission case is also passed to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
