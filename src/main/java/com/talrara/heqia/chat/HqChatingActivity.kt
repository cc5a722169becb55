/*
 * Runs a one-to-one chat screen between the user in FSelf and the user in FOther, both read from
 * the launching intent. SetupActivity builds the views, registers FMsgSlot with HqMessageCenter
 * and loads the first history page; pull-to-refresh then prepends older pages. Tapping a message
 * finds a local copy, either the sender's own file or a cached download, and then opens the file,
 * plays the voice clip or shows the image. Long-press menus copy, delete, save or forward a
 * message. Forwarding stores the message in FTransmitMsg, opens a user picker and finishes in
 * ShareMsg once onActivityResult returns the chosen users. Outgoing text, image, file and voice
 * messages arrive through ChatCoreEventHandler and are sent from FSelf to FOther.
 */
package com.talrara.heqia.chat

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.HqActions
import com.talrara.heqia.HqOptions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.chat.adapter.HqChatListViewAdapter
import com.talrara.heqia.chat.controls.HqChatCoreView
import com.talrara.heqia.chat.controls.interfaces.IHqChatCoreViewEvent
import com.talrara.heqia.chat.controls.sound.HqChatSoundPlayer
import com.talrara.heqia.chat.utils.HqChatDownloadUploadUtils
import com.talrara.heqia.chat.utils.HqChatShowImageUtils
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.talrara.heqia.msgcenter.classes.HqAbsMsg
import com.talrara.heqia.msgcenter.classes.HqFileMsg
import com.talrara.heqia.msgcenter.classes.HqImageMsg
import com.talrara.heqia.msgcenter.classes.HqTextMsg
import com.talrara.heqia.msgcenter.classes.HqVoiceMsg
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.fileutils.QhUriUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import java.io.File
import java.util.Timer
import java.util.TimerTask

class HqChatingActivity : HqBackableActivity() {

    /**
     * Set only by the StartPlatformService callback, so it stays null until the service is
     * delivered; ShowLocalFile uses a safe call and quietly does nothing while it is null.
     */
    private var FPlatformCore: IHqPlatformCore? = null
    private var FChatCoreView: HqChatCoreView? = null

    /**
     * FOther and FSelf are dereferenced with !! across the class, so SetupActivity must fill them
     * before InitView or any handler runs.
     */
    var FOther: HqUserBase? = null
    var FSelf: HqUserBase? = null

    var FChatListAdapter: HqChatListViewAdapter? = null
    var FListViewMsg: ListView? = null
    var FRefreshLayout: SmartRefreshLayout? = null

    /**
     * Highest history page loaded so far. LoadHistoryMsg reads page 0, and each pull requests this
     * value plus one. The counter only advances when that page returns rows: starting at 0, a pull
     * asks for page 1 and moves to 1 if rows come back; an empty reply leaves it at 1, so the next
     * pull asks for page 2 again.
     */
    var FCurHistoryMsgPage = 0
    /**
     * Ties the user picker opened by MyMsgShareListner to the branch in onActivityResult that
     * calls ShareMsg.
     */
    private val REQUESTCODE_SELECT_USER = 201

    /**
     * Message waiting to be forwarded. It is set before the picker opens and read when the result
     * comes back; it is not cleared afterwards, so the next forward simply overwrites it.
     */
    private var FTransmitMsg: HqAbsMsg? = null

    /**
     * Obtained at the end of SetupActivity and used only by the copy option of the text message
     * menu.
     */
    private var FClipboard: ClipboardManager? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_chating)
    }

    /**
     * The order matters: both users must be read from the extras before InitView, which
     * dereferences them. A missing or null extra makes the non-null cast throw. The slot is
     * registered before history loads, and onDestroy removes it.
     */
    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)

        // Starts the platform core request before the views are built; file opening depends on the
        // core that its callback delivers.
        StartPlatformService()

        this.FSelf = intent.getSerializableExtra("self") as HqUserBase
        this.FOther = intent.getSerializableExtra("other") as HqUserBase
        InitView()

        HqMessageCenter.getInstance()!!.RegisterSlot(this.FMsgSlot)

        LoadHistoryMsg()

        FClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Resolves a local path for a tapped message and hands it to lAction, which acts according to
     * msg.type. Only HqFileMsg instances are handled, and a null path or a type other than File,
     * Voice or Image does nothing. Received files are downloaded into the chat resource store on
     * first use, and FileStatus on the row's holder tracks the state: 1 while downloading, 2 once
     * the file is present.
     */
    private fun DoMsgClick(msg: HqAbsMsg, view: View) {
        // The row view must carry its HqChatMsgViewHolder under tag_key_viewholder; otherwise the
        // cast throws.
        val viewHolder = view.getTag(R.id.tag_key_viewholder) as HqChatListViewAdapter.HqChatMsgViewHolder

        val lAction = fun(filepath: String?) {
            if (filepath != null) {
                when (msg.type) {
                    "File" -> {
                        ShowLocalFile(msg.fileExt, filepath)
                    }
                    "Voice" -> {
                        // The isLeft argument is !isSendOut, so received clips animate the
                        // left-side icon set and sent clips the right-side set.
                        PlayVoice(viewHolder.tvContent!!, filepath, !msg.isSendOut)
                    }
                    "Image" -> {
                        HqChatShowImageUtils.ShowLocalImage(this, File(filepath))
                    }
                }
            }
        }

        if (msg is HqFileMsg) {
            // For messages this user sent, the stored filePath is used first. When it is empty,
            // the link is parsed as a Uri and resolved to a path, which may be null and then skips
            // lAction.
            if (msg.isSendOut) {
                var filepath = msg.filePath
                if (TextUtils.isEmpty(filepath)) {
                    filepath = QhUriUtils.getFilePathFromUri(this, Uri.parse(msg.link))
                }
                lAction(filepath)
            } else {
                // For received messages, the cache path is built from the message type and the
                // file name taken from the link. The same link therefore always maps to the same
                // file, which lets a second tap reuse the earlier download.
                val resname =
                        HqChatConfig.GetStoreChatResPath(
                                "",
                                msg.type,
                                QhFileUtils.getFileName(msg.link)
                        )
                val file = File(resname)
                if (file.exists()) {
                    viewHolder.FileStatus = 2
                    lAction(resname)
                } else {
                    // The download URL is the resource server address followed directly by the
                    // message link.
                    val url =
                            "" +
                                    HqMessageCenter.getInstance()!!.GetResServer() +
                                    "" +
                                    msg.link
                    viewHolder.FileStatus = 1
                    // The progress lambda maps the byte counts to a percentage: 512 of 2048 bytes
                    // gives 0.25 × 100 = 25 on the row's progress bar.
                    HqChatDownloadUploadUtils
                            .DownloadChatRes(
                                    url,
                                    resname,
                                    { totalSize, currentSize ->
                                        viewHolder.progressBar?.progress =
                                                (currentSize * 1.0f / totalSize * 100.0f).toInt()
                                    },
                                    { filename, filepathh ->
                                        viewHolder.FileStatus = 2
                                        // The completion callback posts to the activity handler so
                                        // that lAction, which touches views and opens viewers,
                                        // runs on the main thread. It opens resname rather than
                                        // the path passed to the callback.
                                        getFHandler().post { lAction(resname) }
                                    }
                            )
                }
            }
        }
    }

    /**
     * Wires the title, the bottom input bar, pull-to-refresh and the message list adapter. It must
     * run after FSelf and FOther are set, because the title, the input bar and the adapter all
     * receive them.
     */
    private fun InitView() {
        findViewById<TextView>(R.id.txt_title).text = getString(R.string.chatwith, FOther!!.NickName)

        FChatCoreView = findViewById<HqChatCoreView>(R.id.rl_bottom)
        FChatCoreView!!.FEventHandler = this.ChatCoreEventHandler
        // Swipe-back is turned off while the emoji panel is visible and turned back on when the
        // panel hides.
        FChatCoreView!!.OnEmojiShow = { setSwipeBackEnable(false) }
        FChatCoreView!!.OnEmojiHide = { setSwipeBackEnable(true) }
        FChatCoreView!!.AddMediaTypes(HqOptions.getSendItems())
        FChatCoreView!!.setOther(FOther)

        FRefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshlayout)
        FRefreshLayout!!.setOnRefreshListener(
                object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        // RefreshMsgList always reports true once its load callback runs, so the
                        // refresh spinner ends after every load, whether or not it found rows.
                        RefreshMsgList {
                            if (it) FRefreshLayout!!.finishRefresh()
                        }
                    }
                }
        )

        FListViewMsg = findViewById<ListView>(R.id.list_msg)
        FChatListAdapter = HqChatListViewAdapter(this, false, FSelf!!, FOther!!)
        FChatListAdapter!!.OnMessageClick = { msg, v -> DoMsgClick(msg, v) }
        FChatListAdapter!!.OnMessageLongClick = { msg, v -> PopMsgOperateMenu(msg, v) }
        // Lets the adapter ask for a custom type name and icon for a file extension, using
        // ParseCustomType below.
        FChatListAdapter!!.OnParseCustomFileType = ParseCustomType
        FListViewMsg!!.setAdapter(FChatListAdapter)
    }

    // Resolves a custom file type from the configured send items whose extensions contain the given one
    private val ParseCustomType = fun(ext: String): HqCustomFileInfo? {
        // Returns null when there are no send items or when none has a fileExt containing ext.
        // Otherwise the first matching item supplies typeName and iconRes.
        var info: HqCustomFileInfo? = null
        HqOptions.getSendItems()
                ?.firstOrNull { it.fileExt.contains(ext) }
                ?.let {
                    info = HqCustomFileInfo()
                    info!!.typeName = it.typeName
                    info!!.fileIcon = it.iconRes
                }
        return info
    }

    /**
     * Receives messages pushed by HqMessageCenter while this screen is registered. Only messages
     * whose userName equals FOther.Name are appended; messages from other conversations are
     * ignored.
     */
    private val FMsgSlot =
            object : HqMessageCenter.IHqChatMessageSlot {
                override fun OnMessageReceived(msg: HqAbsMsg) {
                    if (msg.userName == FOther!!.Name) {
                        FChatListAdapter!!.Add(msg)
                        FChatListAdapter!!.notifyDataSetChanged()
                    }
                }
            }

    /**
     * Loads the page after FCurHistoryMsgPage and inserts it at the top of the list. Walking the
     * page from its last item to its first while inserting at index 0 keeps the page's own order:
     * for [a, b, c], c is inserted, then b in front of it, then a, giving a, b, c ahead of the
     * rows already shown. The callback gets true even for a null or empty page, which leaves the
     * page counter unchanged.
     */
    fun RefreshMsgList(fCallback: (result: Boolean) -> Unit) {
        HqMessageCenter.getInstance()!!
                .LoadHistoryMsgs(
                        FOther!!.Name,
                        this.FCurHistoryMsgPage + 1,
                        fun(list) {
                            runOnUiThread {
                                if (list != null && list.size > 0) {
                                    this.FCurHistoryMsgPage++
                                    for (i in list.size - 1 downTo 0) {
                                        val hqbase = list.get(i)
                                        FChatListAdapter!!.Add(0, hqbase)
                                    }
                                    FChatListAdapter!!.notifyDataSetChanged()
                                }
                                fCallback(true)
                            }
                        }
                )
    }

    /**
     * Appends the page at the current FCurHistoryMsgPage, which is 0 on the first call, in the
     * order received. It then scrolls to the last row when at least one item arrived: with 20
     * rows, the selection is index 19.
     */
    private fun LoadHistoryMsg() {
        HqMessageCenter.getInstance()!!
                .LoadHistoryMsgs(
                        FOther!!.Name,
                        FCurHistoryMsgPage,
                        fun(list) {
                            runOnUiThread {
                                for (hqbase in list) {
                                    FChatListAdapter!!.Add(hqbase)
                                    FChatListAdapter!!.notifyDataSetChanged()
                                }

                                if (list.size > 0) FListViewMsg!!.setSelection(
                                        FListViewMsg!!.getCount() - 1
                                )
                            }
                        }
                )
    }

    /**
     * Drives a three-frame playing animation on one voice bubble. A Timer ticks every 300 ms from
     * the moment playback starts, and each tick posts a frame change to the main thread. stopMusic
     * cancels the timer and puts back the static icon.
     */
    internal inner class HqChatVoiceViewHelper {
        var timer: Timer? = null
        private var curvoiceView: View? = null
        private var curIscoming: Boolean = false
        /**
         * Cycles 0, 1, 2 on timer ticks. It is incremented before the modulo, so the first tick
         * produces 1.
         */
        var timeTipIndex: Int = 0

        /**
         * Cancelling and purging the timer stops further ticks. The icon reset is posted to the
         * handler so it runs on the main thread. Incoming clips use the left drawable slot and
         * outgoing clips the right slot, matching the side the animation used.
         */
        fun stopMusic(curvoiceView: View, curIscoming2: Boolean) {
            timer?.cancel()
            timer?.purge()
            getFHandler()
                    .post {
                        if (curIscoming2) {
                            (curvoiceView as TextView)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.chatto_voice_playing_l,
                                            0,
                                            0,
                                            0
                                    )
                        } else {
                            (curvoiceView as TextView)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            0,
                                            0,
                                            R.drawable.chatto_voice_playing_r,
                                            0
                                    )
                        }
                    }
        }

        /**
         * If this helper already has a timer, the previous bubble's animation is stopped with its
         * own side flag before the state is replaced. The first callback passed to playSound
         * starts the animation, and the second one stops it.
         */
        fun PlaySound(fileurl: String, iscoming: Boolean, voiceView: View) {
            if (timer != null) {
                val curIscoming2 = curIscoming
                // curIscoming is copied before the call because curIscoming is reassigned right
                // after, for the new bubble.
                stopMusic(this.curvoiceView!!, curIscoming2)
            }
            timer = Timer()
            curvoiceView = voiceView
            curIscoming = iscoming
            HqChatSoundPlayer()
                    .playSound(
                            fileurl,
                            {
                                timer!!.schedule(
                                        object : TimerTask() {
                                            override fun run() {
                                                // This runs on the timer thread. The index is copied
                                                // into findex so that the posted block uses this
                                                // tick's value even if another tick advances
                                                // timeTipIndex first.
                                                timeTipIndex++
                                                timeTipIndex %= 3
                                                val findex = timeTipIndex
                                                getFHandler()
                                                        .post {
                                                            // Maps the index to a frame: 0 gives frame 1, 1
                                                            // gives frame 2 and 2 gives frame 3. From the first
                                                            // tick the sequence is therefore 2, 3, 1, 2, and so
                                                            // on.
                                                            var iconres =
                                                                    if (iscoming)
                                                                            R.drawable.chatto_voice_playing_l1
                                                                    else
                                                                            R.drawable.chatto_voice_playing_r1
                                                            if (findex == 1) {
                                                                iconres =
                                                                        if (iscoming)
                                                                                R.drawable.chatto_voice_playing_l2
                                                                        else
                                                                                R.drawable.chatto_voice_playing_r2
                                                            } else if (findex == 2) {
                                                                iconres =
                                                                        if (iscoming)
                                                                                R.drawable.chatto_voice_playing_l3
                                                                        else
                                                                                R.drawable.chatto_voice_playing_r3
                                                            }

                                                            // The animated frame goes in the left compound
                                                            // drawable for incoming clips and in the right one
                                                            // for outgoing clips, the same slots stopMusic
                                                            // restores.
                                                            if (iscoming) {
                                                                (voiceView as TextView)
                                                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                                                iconres,
                                                                                0,
                                                                                0,
                                                                                0
                                                                        )
                                                            } else {
                                                                (voiceView as TextView)
                                                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                                                0,
                                                                                0,
                                                                                iconres,
                                                                                0
                                                                        )
                                                            }
                                                        }
                                            }
                                        },
                                        0,
                                        300
                                )
                            },
                            { this.stopMusic(voiceView, iscoming) }
                    )
        }
    }

    /**
     * Creates a new helper on each call, so the timer and previous-bubble state belong to this
     * single playback.
     */
    fun PlayVoice(voiceView: View, filePath: String, isLeft: Boolean) {
        val helper = HqChatVoiceViewHelper()
        helper.PlaySound(filePath, isLeft, voiceView)
    }

    /**
     * Removes FMsgSlot before destruction so the message center no longer calls into this
     * activity's adapter.
     */
    override fun onDestroy() {
        HqMessageCenter.getInstance()!!.UnRegisterSlot(this.FMsgSlot)
        super.onDestroy()
    }

    /**
     * Chooses a long-press menu by message class. Voice messages get a single Delete entry, at
     * index 0. Text, image and file messages open their own menus. Any other class gets no menu.
     */
    private fun PopMsgOperateMenu(message: HqAbsMsg, view: View) {

        if (message is HqTextMsg) {
            OnLongClickTextMsg(message)
        } else if (message is HqVoiceMsg) {
            var popList =
                    arrayOf<CharSequence>(
                            getString(
                                    R.string.option_delete,
                            )
                    )
            AlertDialog.Builder(this)
                    .setItems(
                            popList,
                            DialogInterface.OnClickListener { di, i ->
                                if (i == 0) FChatListAdapter?.Remove(message)
                            }
                    )
                    .show()
                    .setCanceledOnTouchOutside(true)
        } else if (message is HqImageMsg) {
            OnLongClickImgMsg(message)
        } else if (message is HqFileMsg) {
            OnLongClickFileMsg(message, view)
        }
    }

    /**
     * Menu indexes are 0 forward, 1 delete and 2 view locally. View locally reuses DoMsgClick with
     * the long-pressed row view, which may start a download first. The popList order and the when
     * branches must stay in step.
     */
    private fun OnLongClickFileMsg(message: HqFileMsg, v: View) {

        var popList =
                arrayOf<CharSequence>(
                        getString(R.string.option_forward),
                        getString(
                                R.string.option_delete,
                        ),
                        getString(R.string.option_view_local)
                )
        AlertDialog.Builder(this)
                .setItems(
                        popList,
                        DialogInterface.OnClickListener { di, i ->
                            when (i) {
                                0 -> MyMsgShareListner.ShareMessage(message)
                                1 -> FChatListAdapter?.Remove(message)
                                2 -> {
                                    DoMsgClick(message, v)
                                }
                            }
                            di.dismiss()
                        }
                )
                .show()
                .setCanceledOnTouchOutside(true)
    }

    /**
     * Menu indexes are 0 forward, 1 save and 2 delete. This order differs from the text menu, so
     * each popList and its when branches must be edited together.
     */
    private fun OnLongClickImgMsg(message: HqImageMsg) {

        var popList =
                arrayOf<CharSequence>(
                        getString(R.string.option_forward),
                        getString(R.string.option_save_to_local),
                        getString(
                                R.string.option_delete,
                        )
                )
        AlertDialog.Builder(this)
                .setItems(
                        popList,
                        DialogInterface.OnClickListener { di, i ->
                            when (i) {
                                0 -> MyMsgShareListner.ShareMessage(message)
                                1 -> SaveImageToGallery(message)
                                2 -> FChatListAdapter?.Remove(message)
                            }
                            di.dismiss()
                        }
                )
                .show()
                .setCanceledOnTouchOutside(true)
    }

    /**
     * Ensures a copy of the image exists in the chat resource store. When the file is already
     * there, only the plain saved toast appears. Otherwise the image is downloaded with progress
     * ignored, and the completion toast, posted to the main thread, names the stored path.
     */
    fun SaveImageToGallery(msg: HqImageMsg) {

        var url = "" + HqMessageCenter.getInstance()!!.GetResServer() + "" + msg.link
        var fileres =
                HqChatConfig.GetStoreChatResPath("", "image", QhFileUtils.getFileName(msg.link))
        val file = File(fileres)
        if (!file.exists()) {
            HqChatDownloadUploadUtils
                    .DownloadChatRes(
                            url,
                            fileres,
                            { totalSize, currentSize ->
                            },
                            { filename, filepathh ->
                                getFHandler().post {
                                    Toast.makeText(
                                                    this,
                                                    String.format(
                                                            this.getString(
                                                                    R.string.toast_save_ok_format
                                                            ),
                                                            fileres
                                                    ),
                                                    Toast.LENGTH_SHORT
                                            )
                                            .show()
                                }
                            }
                    )
        } else {
            Toast.makeText(
                            this,
                            this.getString(
                                    R.string.toast_save_ok,
                            ),
                            Toast.LENGTH_SHORT
                    )
                    .show()
        }
    }

    /**
     * Menu indexes are 0 copy, 1 forward and 2 delete. Copy places the message content on the
     * clipboard as plain text labelled "text".
     */
    private fun OnLongClickTextMsg(message: HqTextMsg) {
        var popList =
                arrayOf<CharSequence>(
                        getString(R.string.option_copy),
                        getString(R.string.option_forward),
                        getString(
                                R.string.option_delete,
                        )
                )
        AlertDialog.Builder(this)
                .setItems(
                        popList,
                        DialogInterface.OnClickListener { di, i ->
                            when (i) {
                                0 ->
                                        FClipboard!!.setPrimaryClip(
                                                ClipData.newPlainText("text", message.content)
                                        )
                                1 -> MyMsgShareListner.ShareMessage(message)
                                2 -> FChatListAdapter?.Remove(message)
                            }

                            di.dismiss()
                        }
                )
                .show()
                .setCanceledOnTouchOutside(true)
    }

    /**
     * Starts a forward: the message is stored in FTransmitMsg, then the user picker opens with
     * REQUESTCODE_SELECT_USER so that onActivityResult can pass the chosen users to ShareMsg.
     */
    private val MyMsgShareListner =
            object : HqChatListViewAdapter.IHqChatMsgShareEventListner {
                override fun ShareMessage(msg: HqAbsMsg) {
                    FTransmitMsg = msg
                    HqBaseActivityLauncher.ShowSelectUserActivity(
                            this@HqChatingActivity,
                            getString(R.string.option_forward),
                            3,
                            REQUESTCODE_SELECT_USER
                    )
                }
            }

    /**
     * Turns input bar events into HqMessageCenter sends from FSelf to FOther. Incoming copies
     * reach the list through FMsgSlot, not through this handler.
     */
    var ChatCoreEventHandler: IHqChatCoreViewEvent =
            object : IHqChatCoreViewEvent {
                override fun OnImageSend(uri: Uri) {
                    HqMessageCenter.getInstance()!!.SendImageMessage(FSelf!!, FOther!!, uri)
                }

                // TextUtils.isEmpty is true for both null and zero-length text, so nothing is sent
                // in either case.
                override fun OnTextMsgSend(msg: String) {
                    if (!TextUtils.isEmpty(msg)) {
                        HqMessageCenter.getInstance()!!.SendTextMessage(FSelf!!, FOther!!, msg)
                    }
                }

                // Resolves the picked Uri to a path and returns when it cannot be resolved. The
                // file size comes from File.length, and nothing is sent when the file does not
                // exist. Upload progress and the finished message are forwarded to the adapter so
                // the row can update.
                override fun OnFileSend(uri: Uri) {
                    val filepath = QhUriUtils.getFilePathFromUri(this@HqChatingActivity, uri)
                    if (filepath == null) return
                    val filename = QhFileUtils.getFileName(filepath)

                    val file = File(filepath)
                    if (file.exists()) {
                        val filesize: Long = file.length()

                        HqMessageCenter.getInstance()!!
                                .SendFileMessage(
                                        FSelf!!,
                                        FOther!!,
                                        filename,
                                        filesize,
                                        uri,
                                        { totalSize, currentSize ->
                                            FChatListAdapter?.UpdateUploadProgress(
                                                    totalSize!!,
                                                    currentSize!!,
                                            )
                                        },
                                        {
                                            FChatListAdapter?.UploadFinish(
                                                    it!!,
                                            )
                                        }
                                )
                    }
                }

                override fun OnVoiceMsgSend(filePath: String, voiceLen: Int) {
                    HqMessageCenter.getInstance()!!
                            .SendVoiceMessage(
                                    FSelf!!,
                                    FOther!!,
                                    filePath,
                                    voiceLen,
                            )
                }

                // Sending by network URL is accepted but does nothing on this screen.
                override fun OnNetFileSend(fileNetUrl: String, fileSize: Int, fileName: String) {}
            }

    /**
     * Only a RESULT_OK reply to the user picker triggers forwarding, and the "result" extra must
     * hold a list of HqObject. super.onActivityResult runs for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {
                if (requestCode == REQUESTCODE_SELECT_USER) {
                    ShareMsg(
                            data!!.getSerializableExtra("result") as ArrayList<HqObject>,
                    )
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends FTransmitMsg to each picked user, cast to HqUserBase, with FSelf as the sender. Files
     * and images whose link resolves to an existing local file are sent again from that Uri.
     * Otherwise they are forwarded as remote resources using the stored name, link, extension and
     * size. Text is sent again as content. Other types, such as Voice, are skipped, and nothing
     * happens when FTransmitMsg is null.
     */
    private fun ShareMsg(list: ArrayList<HqObject>) {
        if (FTransmitMsg != null) {
            for (hqObject in list) {

                when (FTransmitMsg!!.type) {
                    "File" -> {
                        var bsendLocal = false
                        var len = 0L

                        if (Uri.parse(FTransmitMsg!!.link) != null) {
                            val filepath =
                                    QhUriUtils.getFilePathFromUri(
                                            this@HqChatingActivity,
                                            Uri.parse(FTransmitMsg!!.link)
                                    )
                            if (filepath != null && File(filepath).exists()) {
                                bsendLocal = true
                                len = File(filepath).length()
                            }
                        }

                        // The local resend passes no-op progress and completion callbacks, so no
                        // row in this list tracks the upload.
                        if (bsendLocal) {
                            HqMessageCenter.getInstance()!!
                                    .SendFileMessage(
                                            FSelf!!,
                                            hqObject as HqUserBase,
                                            FTransmitMsg!!.fileName,
                                            len,
                                            Uri.parse(FTransmitMsg!!.link)!!,
                                            { totalSize, currentSize -> },
                                            {}
                                    )
                        } else {
                            HqMessageCenter.getInstance()!!
                                    .ForwardRemoteMessage(
                                            hqObject as HqUserBase,
                                            "File",
                                            FTransmitMsg!!.fileName,
                                            FTransmitMsg!!.link,
                                            FTransmitMsg!!.fileExt,
                                            FTransmitMsg!!.fileSize,
                                    )
                        }
                    }

                    "Text" -> {
                        HqMessageCenter.getInstance()!!
                                .SendTextMessage(
                                        FSelf!!,
                                        hqObject as HqUserBase,
                                        FTransmitMsg!!.content
                                )
                    }

                    "Image" -> {
                        var bsendLocal = false
                        if (Uri.parse(FTransmitMsg!!.link) != null) {
                            val filepath =
                                    QhUriUtils.getFilePathFromUri(
                                            this@HqChatingActivity,
                                            Uri.parse(FTransmitMsg!!.link)
                                    )
                            if (filepath != null && File(filepath).exists()) {
                                bsendLocal = true
                            }
                        }

                        if (bsendLocal) {
                            HqMessageCenter.getInstance()!!
                                    .SendImageMessage(
                                            FSelf!!,
                                            hqObject as HqUserBase,
                                            Uri.parse(FTransmitMsg!!.link)!!
                                    )
                        } else {
                            HqMessageCenter.getInstance()!!
                                    .ForwardRemoteMessage(
                                            hqObject as HqUserBase,
                                            "Image",
                                            FTransmitMsg!!.fileName,
                                            FTransmitMsg!!.link,
                                            FTransmitMsg!!.fileExt,
                                            FTransmitMsg!!.fileSize,
                                    )
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity only handles back itself when FChatCoreView.OnBackPressed returns false; a true
     * result means the input bar used the press.
     */
    override fun onBackPressed() {
        if (!FChatCoreView!!.OnBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * DoMsgClick passes the message's fileExt as msgType. The platform core is only asked to open
     * the file when the file exists and the core has been delivered.
     */
    private fun ShowLocalFile(msgType: String, filepath: String) {
        if (File(filepath).exists()) {
            FPlatformCore?.HandleFileClick(msgType, filepath)
        }
    }

    /**
     * Asks the service manager for the platform service. The callback stores the core in
     * FPlatformCore, which stays null until that callback runs.
     */
    private fun StartPlatformService() {
        HqServiceManager.Instance!!
                .GetService(
                        this,
                        HqActions.HEQIA_PLATFORM_SERVICE,
                        IHqPlatformCore::class.java,
                        { core: IHqPlatformCore -> FPlatformCore = core }
                )
    }
}
