/*
 * Shows a five-column grid of chat media choices (camera, picture, file, video call, plus custom
 * entries), starts the matching activity when one is tapped, and reports what the user picked to
 * onSelectListner as a media id and a Uri. onAttach stores the context, onCreateView builds the
 * grid and adapter and adds the four built-in entries, and AddMedias appends custom entries
 * afterwards. The click handler in MediaAdapter launches each activity with a request code, and
 * onActivityResult routes the result by that code to a Proc*Back handler that calls the listener.
 * FPhotoFile links TakePhoto to its result and is saved and restored across fragment recreation.
 */
package com.talrara.heqia.chat.controls.fragment

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.base.HqSendItem
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.chat.R
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.CUSTOM_MEDIA_BEGIN_ID
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.CUSTOM_MEDIA_END_ID
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.MEDIA_CAMERA
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.MEDIA_FILE
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.MEDIA_PICTURE
import com.talrara.heqia.chat.consts.HqChatConsts.Companion.MEDIA_VIDEOCALL
import com.talrara.heqia.chat.controls.interfaces.IHqChatMediaSelectListner
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.verifyutils.QhPermissionUtils
import fm.android.conference.webrtc.VideoActivity

import java.io.File

class HqMediaChooserFragment : Fragment() {
    /**
     * Reads and writes FOther, the chat partner used by the video call and custom entries.
     */
    var Other : HqUserBase?
        get() = FOther
        set(value) {
            FOther = value
        }
    var onSelectListner : IHqChatMediaSelectListner? = null
    private var FGrid : RecyclerView? = null
    private var FContext : Context? = null
    private var FPhotoFile : File? = null
    private var FGridAdapter : MediaAdapter? = null
    /**
     * This shares the value 100 with REQUEST_CODE_TAKEPHOTO. The permission result goes to the
     * activity passed to requestPermissions, not to onActivityResult here.
     */
    internal val REQ_CAMERA_PERMISSION = 100
    internal var FHasCameraPermission : Boolean = false
    private val REQUEST_CODE_TAKEPHOTO = 100
    internal val REQUEST_CODE_SELECTPICTURE = 101
    internal val REQUEST_CODE_SELECTFILE = 102
    internal var FOther : HqUserBase? = null
    /**
     * One grid cell. id selects the action in the click handler, and for custom entries extMedia
     * holds the item passed to AddMedias.
     */
    class HqMedia {
        var name : String
        var id : Int
        var iconRes : Int
        var extMedia : HqSendItem? = null
        constructor(aID : Int, aName : String, aRes : Int) {
            id = aID
            name = aName
            iconRes = aRes
        }
    }
    inner class MediaAdapter : BaseQuickAdapter<HqMedia, BaseViewHolder>(R.layout.item_media) {
        /**
         * The click listener is bound once per bound item, so each cell acts on the HqMedia it was
         * last bound to.
         */
        override fun convert(aHelper: BaseViewHolder?, aItem: HqMedia?) {
            aHelper!!.setText(R.id.txt_name, aItem!!.name)
            aHelper.setImageResource(R.id.img_icon, aItem.iconRes)
            aHelper.itemView.setOnClickListener{
                //拍照
                if (aItem.id == MEDIA_CAMERA) {
                    // Permission is checked again on every tap. When it is missing, the tap only
                    // requests it and does not open the camera.
                    FHasCameraPermission = QhPermissionUtils.HasPermission(activity, android.Manifest.permission.CAMERA)
                    if (!FHasCameraPermission) {
                        ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION)
                    } else {
                        TakePhoto()
                    }
                } else if (aItem.id == MEDIA_PICTURE){
                    val wint = Intent(Intent.ACTION_PICK)
                    wint.type = "image/*"
                    startActivityForResult(wint, REQUEST_CODE_SELECTPICTURE)
                } else if (aItem.id == MEDIA_FILE){
                    val wint = Intent(Intent.ACTION_GET_CONTENT)
                    wint.setType("*/*")
                    wint.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        startActivityForResult(Intent.createChooser(wint, "请选择一个要发送的文件"), REQUEST_CODE_SELECTFILE)
                    } catch(e: ActivityNotFoundException) {
                        Toast.makeText(activity, "请安装文件管理器", Toast.LENGTH_SHORT).show()
                    }
                } else if (aItem.id == MEDIA_VIDEOCALL) {
                    // The call screen as the caller: it sends the offer to the chat's other user.
                    val wint = Intent(activity, VideoActivity::class.java)
                    wint.putExtra("IsSender", true)
                    wint.putExtra("Self", HqMessageCenter.getInstance()!!.DomainedSelf)
                    // FOther must be set before a video call is tapped, or the !! throws.
                    wint.putExtra("Other", HqMessageCenter.getInstance()!!.GetDomainedOther(FOther!!))
                    wint.putExtra("OtherName", FOther!!.NickName)
                    startActivity(wint)
                } else if (CUSTOM_MEDIA_BEGIN_ID <= aItem.id && CUSTOM_MEDIA_END_ID >= aItem.id) {
                    if (aItem.extMedia != null) {
                        val widsm = aItem.extMedia!!
                        if (widsm.theApp != null) {
                            val wint = Intent(widsm.action)
                            // Restricting the intent to this app's package means only this app's
                            // own activities can answer the custom action.
                            wint.setPackage(activity.packageName)
                            wint.putExtra("MediaType", aItem.id)
                            wint.putExtra("url", widsm.theApp!!.baseUrl)
                            wint.putExtra("title", widsm.theApp!!.name)
                            wint.putExtra("appidentify", widsm.theApp!!.identify)
                            wint.putExtra("appid", widsm.theApp!!.ID)
                            wint.putExtra("apikey", widsm.apiKey)
                            wint.putExtra("otheruser", FOther?.Name)
                            try {
                                // The item id doubles as the request code, so onActivityResult
                                // sends the result to ProcSelectCustomBack. If no activity handles
                                // the action, the tap does nothing.
                                startActivityForResult(wint, aItem.id)
                            } catch (e : ActivityNotFoundException) {
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Built-in entries are added first, so they always come before any custom ones.
     */
    private fun InitControl() {
        FGridAdapter!!.addData(HqMedia(MEDIA_CAMERA, getString(R.string.camera), R.drawable.camera))
        FGridAdapter!!.addData(HqMedia(MEDIA_PICTURE, getString(R.string.picture), R.drawable.picture))
        FGridAdapter!!.addData(HqMedia(MEDIA_FILE, getString(R.string.file), R.drawable.file))
        FGridAdapter!!.addData(HqMedia(MEDIA_VIDEOCALL, getString(R.string.videocall), R.drawable.videocall))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val result = inflater!!.inflate(R.layout.control_chooser_media, container, false)
        FGrid = result.findViewById(R.id.grid) as RecyclerView
        // FContext is already set here because onAttach runs before onCreateView.
        FGrid!!.layoutManager = GridLayoutManager(FContext, 5)
        FGrid!!.addItemDecoration(DividerItemDecoration(FContext, DividerItemDecoration.HORIZONTAL))
        FGridAdapter = MediaAdapter()
        FGrid!!.adapter = FGridAdapter
        InitControl()
        return result
    }
    /**
     * The result code is not checked. If no data comes back, nothing is reported, and a result
     * without a Uri is passed on as null.
     */
    private fun ProcSelectFileBack(aData : Intent?) {
        if (aData != null) {
            val widm = aData.data
            if (onSelectListner != null) {
                onSelectListner!!.OnSelected(MEDIA_FILE, widm)
            }
        }
    }
    private fun ProcSelectPictureBack(aData : Intent?) {
        if (aData != null) {
            val widm = aData.data
            if (onSelectListner != null) {
                onSelectListner!!.OnSelected(MEDIA_PICTURE, widm)
            }
        }
    }
    /**
     * The media type comes from the result's "MediaType" extra and defaults to 0 when it is
     * absent, not from the request code.
     */
    private fun ProcSelectCustomBack(aData : Intent?) {
        if (aData != null) {
            val widm = aData.data
            val widn = aData.getIntExtra("MediaType", 0)
            if (onSelectListner != null) {
                onSelectListner!!.OnSelected(widn, widm)
            }
        }
    }
    /**
     * Uses the file chosen in TakePhoto, which the camera has written through EXTRA_OUTPUT. If no
     * file was ever set, nothing is reported.
     */
    private fun ProcTakePictureBack() {
        val wfile = FPhotoFile ?: return
        val widm = GetUriForFileByFileProvider(FContext!!, wfile)
        if (onSelectListner != null) {
            onSelectListner!!.OnSelected(MEDIA_CAMERA, widm)
        }
    }
    /**
     * Without mounted external storage, no output file or EXTRA_OUTPUT is set, but the camera
     * still opens. FPhotoFile keeps its earlier value in that case.
     */
    internal fun TakePhoto() {
        val wint = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            var wpath = Environment.getExternalStorageDirectory().absolutePath + "/temp"
            if (!File(wpath).exists()) {
                File(wpath).mkdirs()
            }
            // The name is built from the current time to the second, for example
            // 20240101120000.jpg, so two captures in the same second use the same path.
            FPhotoFile = File(wpath, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + ".jpg")
            val uri = GetUriForFileByFileProvider(activity, FPhotoFile!!)
            val resInfoList = activity.packageManager.queryIntentActivities(wint, PackageManager.MATCH_DEFAULT_ONLY)
            // Each activity that can handle the capture intent gets write access to the Uri, so
            // whichever camera app the user picks can save the image there.
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            wint.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }
        startActivityForResult(wint, REQUEST_CODE_TAKEPHOTO)
    }
    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_TAKEPHOTO) {
            // Only a photo result is checked for RESULT_OK. Picture, file and custom results are
            // handled whatever their result code.
            if (resultCode == Activity.RESULT_OK) ProcTakePictureBack()
        } else if (requestCode == REQUEST_CODE_SELECTPICTURE) {
            ProcSelectPictureBack(data)
        } else if (requestCode == REQUEST_CODE_SELECTFILE){
            ProcSelectFileBack(data)
        } else if (requestCode >= CUSTOM_MEDIA_BEGIN_ID && requestCode <= CUSTOM_MEDIA_END_ID) {
            ProcSelectCustomBack(data)
        }
    }
    override fun onAttach(aContext: Activity?) {
        super.onAttach(aContext)
        FContext = aContext
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Brings back the pending photo path when the fragment is recreated, for example while the
        // camera app was in the foreground.
        savedInstanceState?.getString("PhotoFile")?.let { FPhotoFile = File(it) }
    }
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        FPhotoFile?.let { outState?.putString("PhotoFile", it.absolutePath) }
    }
    /**
     * Entries are added only once onCreateView has created the adapter. Earlier calls are dropped
     * without notice. For example, mediaId 2 becomes id CUSTOM_MEDIA_BEGIN_ID + 2.
     */
    fun AddMedias(aMedias : List<HqSendItem>) {
        if (FGridAdapter != null) {
            for (item in aMedias) {
                val widItem = HqMedia(item.mediaId + CUSTOM_MEDIA_BEGIN_ID, item.title, item.iconRes)
                widItem.extMedia = item
                FGridAdapter!!.addData(widItem)
            }
        }
    }
    fun GetUriForFileByFileProvider(aContext: Context, aFile: File): Uri {
        val wint: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wint = FileProvider.getUriForFile(aContext, aContext.packageName + ".fileprovider", aFile)
        } else{
            wint = Uri.fromFile(aFile)
        }
        return wint
    }
}
