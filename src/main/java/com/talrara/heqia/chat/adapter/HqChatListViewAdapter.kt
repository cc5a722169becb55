/*
 * Binds a list of chat messages to ListView rows. Each row uses a left or right layout depending
 * on whether the message was received or sent, and caches its child views in a view holder stored
 * as the row's tag. getView resets the optional panels and fills the shared parts: avatar, name,
 * and a time header shown when enough time has passed since the previous message. It then
 * dispatches on the message type string to the helper that fills text, image, file or voice
 * content. Upload state comes in through UpdateUploadProgress and UploadFinish, which run
 * per-message-id callbacks registered when a sent file message is first bound with status 0. Taps
 * on the bubble read the message from the view tag and go to the optional OnMessageClick and
 * OnMessageLongClick handlers.
 */
package com.talrara.heqia.chat.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.chat.HqCustomFileInfo
import com.talrara.heqia.chat.R
import com.talrara.heqia.chat.controls.HqChatProgressView
import com.talrara.heqia.chat.controls.emoji.HqEmojiUtil
import com.talrara.heqia.chat.utils.HqChatImageOptions
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.talrara.heqia.msgcenter.classes.HqAbsMsg
import com.talrara.heqia.msgcenter.classes.HqFileMsg
import com.talrara.heqia.msgcenter.classes.HqImageMsg
import com.talrara.heqia.msgcenter.classes.HqTextMsg
import com.talrara.heqia.msgcenter.classes.HqVoiceMsg
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.melnoto.drawingutils.LinkUtils
import com.melnoto.drawingutils.QhDensityUtils
import com.melnoto.drawingutils.QhUIUtils
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.fileutils.QhFileUtils
import com.melnoto.fileutils.QhUriUtils

import org.xutils.x

import java.util.ArrayList
import java.util.HashMap

/**
 * Description: Chat Message ListView Adapter
 */
class HqChatListViewAdapter
/**
 * Chat Message List Adapter Constructor
 *
 * @param context  Android Context
 * @param isGroup  Group Message Mode or not
 * @param selfUser MyselfInfo Model
 * @param otherUser Him(her) Model
 */
(
        context: Context,
        isGroup: Boolean,
        selfUser: HqUserBase,
        otherUser: HqUserBase
) : BaseAdapter() {

    // Messages in display order. The Add methods keep duplicates out with contains, which relies
    // on the message's equals.
    private val FList = ArrayList<HqAbsMsg>()
    // Private and only read in getView, where it decides whether the name label is visible.
    private var FShowName: Boolean = true
    private var FContext: Context
    private var FOther: HqUserBase
    private var FSelf: HqUserBase
    private var FIsGroup: Boolean = false
    // getView skips the type-specific content binding whenever this helper is null.
    private var FChatViewHelper: HqChatViewHelper? = HqChatViewHelper()
    // The no-argument Handler is tied to the Looper of the thread that builds the adapter. The
    // holder's FileStatus setter posts through it, so the message update and list refresh run on
    // that thread.
    private val FHandler: Handler = Handler()

    interface IHqChatMsgShareEventListner {
        /**
         * Message Sharing Event
         *
         * @param msg MessageInfo Object
         */
        fun ShareMessage(msg: HqAbsMsg)
    }

    // Upload progress callbacks keyed by message id. put overwrites, so a later registration for
    // the same id replaces the earlier one.
    private val FUploadProgressActions = HashMap<Int, ((i: Int) -> Unit)>()

    private fun RegisterUploadProgressAction(msgId: Int, action: (i: Int) -> Unit) {
        FUploadProgressActions.put(msgId, action)
    }


    private fun RegisterUploadFinishAction(msgId: Int, action: () -> Unit) {
        FUploadFinishActions.put(msgId, action)
    }

    // Finish callbacks, keyed like the progress map. UploadFinish removes the entries from both
    // maps together.
    private val FUploadFinishActions = HashMap<Int, () -> Unit>()

    init {
        this.FContext = context
        this.FSelf = selfUser
        this.FOther = otherUser
        this.FIsGroup = isGroup
    }

    /**
     * insert msg at position if it is not in the list yet
     * @param msg msg to add
     */
    fun Add(position: Int, msg: HqAbsMsg) {
        // The duplicate check is a linear scan. position must lie in 0..size or ArrayList.add
        // throws IndexOutOfBoundsException. The list is not notified, so the caller must call
        // notifyDataSetChanged.
        if (!FList.contains(msg)) {
            FList.add(position, msg)
        }
    }

    // Appends to the end. Like the positional form, it does not notify the list.
    fun Add(msg: HqAbsMsg) {
        if (!FList.contains(msg)) {
            FList.add(msg)
        }
    }

    /**
     * clear all messages
     */
    fun ClearMsges() {
        // Does not notify the list either, so the caller refreshes afterwards.
        FList.clear()
    }

    fun Remove(message: HqAbsMsg) {
        if (FList.contains(message)) {
            FList.remove(message)
        }
        // The message is removed from the message center even when it was not in this list, and
        // the list is then refreshed.
        HqMessageCenter.getInstance()!!.RemoveMsg(message)
        notifyDataSetChanged()

    }

    /**
     * 消息长按，转发给自定义长按事件
     */
    private val OnLongClickListnerHandler: (view: View) -> Boolean = View@{
        // getView puts the message in the bubble's default tag. Returning true consumes the long
        // press, so no click follows it.
        view ->
        val msg: HqAbsMsg = view.getTag() as HqAbsMsg
        if (OnMessageLongClick != null) {
            OnMessageLongClick!!.invoke(msg, view)
        }
        true
    }

    /**
     * 消息点击，转发给自定义点击事件
     */
    val OnClickListnerHandler: (view: View) -> Unit = View@ { view ->
        if (QhUIUtils.isFastClick()) {
            // Returns early, ignoring the tap, whenever QhUIUtils.isFastClick reports true.
            return@View
        }
        val msg = view.getTag() as HqAbsMsg
        if (OnMessageClick != null) {
            OnMessageClick!!.invoke(msg, view)
        }
    }

    /**
     * 自定义消息长点击事件
     */
    var OnMessageLongClick: ((msg: HqAbsMsg, view: View) -> Unit)? = null

    /**
     * 自定义消息点击事件
     */
    var OnMessageClick: ((msg: HqAbsMsg, view: View) -> Unit)? = null


    // Maps a file extension to custom display info. When it returns non-null, SetFileMsgView shows
    // that icon and type name instead of the file's own name and size.
    var OnParseCustomFileType: ((extName: String) -> HqCustomFileInfo?)? = null

    fun UpdateUploadProgress(msgId: Int, progress: Int) {
        // Does nothing for ids without a registered action, such as messages never bound with
        // status 0 or whose upload already finished.
        val action = FUploadProgressActions[msgId]
        if (action != null) {
            action.invoke(progress)
        }
    }


    fun UploadFinish(msgId: Int) {
        val action: (() -> Unit)? = FUploadFinishActions[msgId]
        if (action != null) {
            action.invoke()
        }
        // Both entries are dropped after the finish action runs, so later progress reports for
        // this id are ignored.
        FUploadProgressActions.remove(msgId)
        FUploadFinishActions.remove(msgId)
    }

    override fun getItem(position: Int): Any {
        return FList[position]
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the id, so ids shift when messages are inserted or removed ahead
        // of a row.
        return position.toLong()
    }


    override fun getCount(): Int {
        return FList.size
    }


    fun getConvertView(convertView: View?, msg: HqAbsMsg): View {
        val isComing = !msg.isSendOut
        var convertView: View? = convertView
        val inflater = LayoutInflater.from(FContext)
        // A recycled view is reused only if its stored direction matches this message. The tag
        // holds a Boolean and is compared through toString().toBoolean(). Example: a recycled left
        // row (tag true) for a sent message (isComing false) fails the match, and the right layout
        // is inflated.
        if (convertView == null || (convertView!!.getTag(R.id.tag_key_iscoming).toString().toBoolean() != isComing)) {
            if (isComing) {
                //如果消息由他人发出
                //加载消息方布局
                convertView = inflater.inflate(R.layout.item_msg_left, null)
            } else {
                convertView = inflater.inflate(R.layout.item_msg_right, null)
            }
            convertView.setTag(R.id.tag_key_iscoming, isComing)
            // The holder is built once per inflated view, with the message that caused the
            // inflation.
            val holder: HqChatMsgViewHolder = HqChatMsgViewHolder(msg)
            holder.pnlBg = convertView!!.findViewById(R.id.pnlChatBg) as LinearLayout
            holder.tvUserName = convertView!!.findViewById(R.id.tv_username) as TextView
            holder.tvContent = convertView!!.findViewById(R.id.tv_chatcontent) as TextView
            holder.tvTime = convertView!!.findViewById(R.id.tv_time) as TextView
            holder.pnlTime = convertView!!.findViewById(R.id.pnl_time) as LinearLayout
            holder.isComMsg = isComing
            holder.pnlImage = convertView!!.findViewById(R.id.pnl_img) as FrameLayout
            holder.ivImage = convertView!!.findViewById(R.id.img_msg) as ImageView
            // progress_view and iv_alert are only looked up for the sent-side layout. Received
            // rows leave them null, which is why later code checks progressView for null.
            if (!isComing) {
                holder.progressView = convertView!!.findViewById(R.id.progress_view) as HqChatProgressView
            }
            holder.imgProgressBar = convertView!!.findViewById(R.id.progress) as ProgressBar
            holder.ivHead = convertView!!.findViewById(R.id.iv_userhead) as ImageView
            holder.pnlFile = convertView!!.findViewById(R.id.pnl_file) as LinearLayout
            holder.progressBar = convertView!!.findViewById(R.id.progressbar) as ProgressBar
            holder.ivFileTypeIcon = convertView!!.findViewById(R.id.img_file_icon) as ImageView
            holder.tvFileName = convertView!!.findViewById(R.id.tv_file_name) as TextView
            holder.tvFileSize = convertView!!.findViewById(R.id.tv_file_size) as TextView
            holder.tvFileStatus = convertView!!.findViewById(R.id.tv_file_status) as TextView
            holder.tvToNetfile = convertView!!.findViewById(R.id.tv_to_netfile) as TextView
            if (!isComing) {
                holder.ivAlert = convertView!!.findViewById(R.id.iv_alert) as ImageView
            }
            // The default tag holds the holder and R.id.tag_key_iscoming holds the direction. Both
            // stay with the view when it is recycled.
            convertView!!.setTag(holder)
        }
        return convertView!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val msg = FList[position]
        val isComing = !msg.isSendOut//判断消息是来自对方还是自己
        val localConvertView: View = getConvertView(convertView, msg)
        val holder = localConvertView.getTag() as HqChatMsgViewHolder
        holder.tvUserName!!.visibility = (if (FShowName) View.VISIBLE else View.GONE)//是否显示用户昵称
        // The listener is set again on every bind so it captures the current message. Only a
        // received message opens the other user's profile.
        holder.tvUserName!!.setOnClickListener {
            if (!msg.isSendOut) {
                HqBaseActivityLauncher.ShowUserInfoActivity(FContext, FOther, true)
            }
        }
        //消息时间
        holder.tvTime!!.textSize = 12f
        // Converts 2dp to pixels for the current screen density.
        val padding = QhDensityUtils.dip2px(FContext, 2f)
        holder.tvTime!!.setPadding(padding, padding, padding, padding)
        holder.tvTime!!.text = QhDateUtils.FormatDate(msg.time)
        // The first row compares against 0, so its time shows for any timestamp over the
        // threshold. The threshold is 1000*5*60 = 300000, five minutes in milliseconds. Example:
        // previous 1,000,000 and current 1,240,000 differ by 240,000, so the time is hidden; a
        // current of 1,400,000 shows it.
        var msgTime: Long = 0
        if (position > 0) {
            msgTime = (getItem(position - 1) as HqAbsMsg).time
        }
        holder.tvTime!!.visibility = (if (msg.time - msgTime > 1000 * 5 * 60) View.VISIBLE else View.GONE)
        holder.pnlTime!!.visibility = holder.tvTime!!.visibility


        // Clears the message tag that SetVoiceMsgView sets, so a recycled voice row does not carry
        // it into another type.
        holder.tvContent!!.tag = null
        holder.pnlBg!!.setBackgroundResource(if (isComing) R.drawable.bg_chatfrom else R.drawable.bg_chatto)
        // The bubble carries the holder under a key and the message in the default tag, which both
        // click handlers read.
        holder.pnlBg!!.setTag(R.id.tag_key_viewholder, holder)
        holder.pnlBg!!.setTag(msg)
        holder.pnlBg!!.setOnLongClickListener(OnLongClickListnerHandler)
        holder.pnlBg!!.setOnClickListener(OnClickListnerHandler)

        holder.pnlFile!!.tag = msg

        if (msg.isSendOut) {
            // Avatar and name are chosen by direction, and xUtils loads the avatar asynchronously
            // into the image view.
            x.image().bind(holder.ivHead, FSelf.Icon, HqChatImageOptions.getHeadIconOptions())
            holder.tvUserName!!.text = FSelf.NickName
        } else {
            x.image().bind(holder.ivHead, FOther.Icon, HqChatImageOptions.getHeadIconOptions())
            holder.tvUserName!!.text = FOther.NickName
        }

        //the item is clicked then dealth with the user info
        holder.ivHead!!.tag = msg
        holder.ivHead!!.setOnClickListener {
            if (!msg.isSendOut) HqBaseActivityLauncher.ShowUserInfoActivity(FContext, FOther, true)
        }
        // Returns every content view to its default, because the row may have been recycled from a
        // different message type. The type helper below then shows what it needs.
        holder.tvContent!!.visibility = View.VISIBLE
        holder.pnlImage!!.visibility = View.GONE
        holder.ivImage!!.visibility = View.GONE
        if (!isComing) {
            holder.progressView?.visibility = (View.GONE)
        }
        holder.imgProgressBar!!.visibility = View.GONE
        holder.pnlFile!!.visibility = View.GONE
        //显示消息内容
        if (msg.type == "Text") {
            if (FChatViewHelper != null)
                FChatViewHelper!!.SetTextMsgView(msg as HqTextMsg, holder)
        } else if (msg.type == "Image") {
            if (FChatViewHelper != null)
                FChatViewHelper!!.SetImageMsgView(msg as HqImageMsg, holder)
        } else if (msg.type == "File") {
            if (FChatViewHelper != null)
                FChatViewHelper!!.SetFileMsgView(msg as HqFileMsg, holder)
        } else if (msg.type == "Voice") {
            if (FChatViewHelper != null)
                FChatViewHelper!!.SetVoiceMsgView(msg as HqVoiceMsg, holder)
        }

        return localConvertView
    }


    /**
     * Chat ListView Item ViewHolder Class
     */
    inner class HqChatMsgViewHolder(msg: HqAbsMsg) {
        /**
         * Set once from the message passed in getConvertView, and not changed on later binds of
         * the row.
         */
        private val FMessage: HqAbsMsg = msg
        /* setting it posts the new transfer status to the file message */
        var FileStatus: Int = 0
            set(status) {
                // For file messages, the setter posts a task to FHandler. The task writes the
                // status onto the message, persists it through the message center and refreshes
                // the list.
                if (FMessage is HqFileMsg) {
                    FHandler.post({
                        (FMessage as HqFileMsg).setFileTransferStatus(status)
                        HqMessageCenter.getInstance()!!.UpdateMessage(FMessage)
                        notifyDataSetChanged()
                    })
                }
            }
        var imgProgressBar: ProgressBar? = null
        /* avatar of user */
        var ivHead: ImageView? = null
        var ivAlert: ImageView? = null
        /* name of user */
        var tvUserName: TextView? = null
        /* time of msg sent*/
        var tvTime: TextView? = null
        /* panel of msg time*/
        var pnlTime: LinearLayout? = null
        /* content of msg*/
        var tvContent: TextView? = null
        /* chatpanel of msg*/
        var pnlBg: LinearLayout? = null
        /* msg is from others */
        var isComMsg: Boolean = true
        /* file display view  */
        var pnlFile: LinearLayout? = null
        var ivFileTypeIcon: ImageView? = null
        var tvFileName: TextView? = null
        var tvFileSize: TextView? = null
        var tvFileStatus: TextView? = null
        var tvToNetfile: TextView? = null
        var progressBar: ProgressBar? = null

        /* image display view */
        var pnlImage: FrameLayout? = null
        var ivImage: ImageView? = null
        /**
         * Non-null only in sent rows; also resized to match the image in SetImageMsgView.
         */
        var progressView: HqChatProgressView? = null
    }

    /**
     * Chat ListView Item View Helper
     */
    inner class HqChatViewHelper {

        fun SetTextMsgView(message: HqTextMsg, viewHolder: HqChatMsgViewHolder) {
            val tvContent = viewHolder.tvContent
            // Removes any voice icon left on a recycled row before the emoji text is set.
            tvContent!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            HqEmojiUtil.SetMsgTextWithEmoji(FContext, tvContent, message.content)
            // Turns URLs in the text into links. A tapped link starts an activity for the action
            // "heqia.core.runurl" with the url and empty title and appid extras.
            LinkUtils.autoLink(viewHolder.tvContent, object : LinkUtils.OnClickListener {
                override fun onClicked() {
                    Log.i("SensibleUrlSpan", "SensibleUrlSpan Clicked")
                }

                override fun onLinkClicked(url: String) {
                    val intent: Intent = Intent("heqia.core.runurl")
                    // Restricting the intent to this app's package means only this application's
                    // components can receive it.
                    intent.setPackage(FContext.getPackageName())
                    intent.putExtra("url", url)
                    intent.putExtra("title", "")
                    intent.putExtra("appid", "")
                    FContext.startActivity(intent)
                }

            })
        }


        /**
         * shows file name, icon and transfer status of a file message
         * @param msg
         * @param viewHolder
         */

        fun SetFileMsgView(msg: HqFileMsg, viewHolder: HqChatMsgViewHolder) {
            viewHolder.pnlFile!!.visibility = View.VISIBLE
            viewHolder.tvContent!!.visibility = View.GONE
            viewHolder.pnlFile!!.setTag(msg)
            viewHolder.pnlFile!!.setTag(R.id.tag_key_viewholder, viewHolder)
            // The extension is taken from msg.fileExt and used both for the default icon and for
            // the custom-type hook.
            val fileExt = QhFileUtils.getExtensionName(msg.fileExt)

            var fileIcon = QhFileUtils.getFileIconResId(FContext, fileExt)
            val info: HqCustomFileInfo? = if (OnParseCustomFileType == null) null else OnParseCustomFileType!!.invoke(fileExt)
            // With custom info, the name line shows the type name and the size line shows the file
            // name without its extension. Otherwise they show the file name and the formatted
            // size.
            if (info != null) {
                fileIcon = info.fileIcon
                viewHolder.tvFileName!!.text = info.typeName
                viewHolder.tvFileSize!!.text = QhFileUtils.getFileNameNoEx(msg.fileName)
            } else {
                viewHolder.tvFileName!!.text = msg.fileName
                viewHolder.tvFileSize!!.text = QhFileUtils.getFileSize(msg.fileSize)
            }

            viewHolder.ivFileTypeIcon!!.setImageResource(fileIcon)
            viewHolder.ivFileTypeIcon!!.adjustViewBounds = true

            //是否上传/下载成功
            viewHolder.tvFileStatus!!.visibility = (View.VISIBLE)
            viewHolder.tvFileStatus!!.tag = msg
            viewHolder.tvFileStatus!!.setTag(R.id.tag_key_viewholder, viewHolder)
            // Status codes: 0 not transferred, 1 transferring, 2 done. A new received file shows
            // the "new" string and a new sent one shows blank. Any other value leaves the text
            // from the previous bind.
            if (msg.fileTransferStatus == 0) {
                //未传输
                viewHolder.tvFileStatus!!.text = (if (!msg.isSendOut) FContext.getString(R.string.file_new) else "")
            } else if (msg.fileTransferStatus == 1) {
                //传输中
                viewHolder.tvFileStatus!!.text = (if (!msg.isSendOut) FContext.getString(R.string.file_recieving) else FContext.getString(R.string.file_sending))
            } else if (msg.fileTransferStatus == 2) {
                //传输成功
                viewHolder.tvFileStatus!!.text = (if (!msg.isSendOut) FContext.getString(R.string.file_recieved) else FContext.getString(R.string.file_sent))
            }

            //文件是否存储到了服务器
            viewHolder.tvToNetfile!!.visibility = (View.GONE)
            viewHolder.tvToNetfile!!.tag = msg
            viewHolder.tvToNetfile!!.setTag(R.id.tag_key_viewholder, viewHolder)
            viewHolder.tvToNetfile!!.setOnClickListener {
            }
            viewHolder.progressBar!!.visibility = View.VISIBLE
            // Binding a sent file with status 0 starts tracking it. The status is set to 1 and
            // persisted, the list is refreshed, and callbacks are registered under the message id.
            // Because the status is now 1, later binds do not register again.
            if (msg.fileTransferStatus == 0) {
                viewHolder.progressBar!!.progress = 0
                if (msg.isSendOut) {
                    msg.fileTransferStatus = 1
                    HqMessageCenter.getInstance()!!.UpdateMessage(msg)
                    notifyDataSetChanged()

                    RegisterUploadProgressAction(msg.id,  {
                        // Progress is applied only while the panel still shows this message, since
                        // the row may have been recycled. The value is a byte count. Example: 512
                        // of 2048 bytes gives 512/2048*100 = 25.
                        if (viewHolder.pnlFile!!.tag === msg) {
                            viewHolder.progressBar!!.progress = (it * 1.0F / msg.fileSize * 100F).toInt()
                        }
                    })

                    // Sets status 2 and refreshes the list. The next bind takes the status 2
                    // branch and hides the bar.
                    RegisterUploadFinishAction(msg.id, {
                        viewHolder.progressBar!!.progress = 100
                        msg.fileTransferStatus = 2
                        HqMessageCenter.getInstance()!!.UpdateMessage(msg)
                        notifyDataSetChanged()
                    })
                }
            } else if (msg.fileTransferStatus == 2) {
                viewHolder.progressBar!!.progress = 100
                viewHolder.progressBar!!.visibility = View.GONE
            }
        }


        fun SetImageMsgView(message: HqImageMsg, viewHolder: HqChatMsgViewHolder) {
            viewHolder.pnlImage!!.visibility = View.VISIBLE
            viewHolder.ivImage!!.visibility = View.VISIBLE
            viewHolder.tvContent!!.visibility = View.GONE
            viewHolder.tvContent!!.text = ""
            viewHolder.ivImage!!.setTag(message)
            viewHolder.ivImage!!.adjustViewBounds = true
            //设置消息容器
            viewHolder.pnlBg!!.setTag(message)
            viewHolder.pnlBg!!.isFocusable = true
            // 根据原图大小得到需要显示图片的大小
            val realW = message.imageSize.width
            val realH = message.imageSize.height
            // Scales the image so its longer side equals the item_size_xlg dimension while keeping
            // the aspect ratio, using integer division. Example: 800x400 with a 300px dimension
            // gives width 300 and height 400*300/800 = 150. Non-positive sizes keep the current
            // layout params.
            if (realW > 0 && realH > 0) {
                val layoutParam = viewHolder.ivImage!!.layoutParams
                val margin = FContext.resources.getDimensionPixelSize(R.dimen.item_size_xlg)
                if (realW > realH) {
                    // 宽度固定，高度调整
                    layoutParam.width = margin
                    layoutParam.height = realH * layoutParam.width / realW
                } else {
                    layoutParam.height = margin
                    layoutParam.width = realW * layoutParam.height / realH
                }
                viewHolder.ivImage!!.layoutParams = layoutParam

                // Gives the sent-side progress overlay the same size as the image it covers.
                if (viewHolder.progressView != null) {
                    val pnlParams = viewHolder.progressView!!.layoutParams
                    pnlParams.width = layoutParam.width
                    pnlParams.height = layoutParam.height
                    viewHolder.progressView!!.layoutParams = pnlParams
                }
            }


            // Clears the previous bitmap so a recycled row does not show the old image while the
            // new one loads.
            viewHolder.ivImage!!.setImageResource(0)
            val link = message.link
            var imagePath: String? = null
            //检测是否发送方
            if (message.isSendOut && Uri.parse(link) != null && QhUriUtils.getFilePathFromUri(FContext, Uri.parse(link)) != null) {
                //从URI中得到本地文件路径
                imagePath = QhUriUtils.getFilePathFromUri(FContext, Uri.parse(link))
                //显示图片
                x.image().bind(viewHolder.ivImage, imagePath, HqChatImageOptions.getChatImageOptions())
            } else {
                //通过url拿到图片的imagePath值
                imagePath = "" + HqMessageCenter.getInstance()!!.GetResServer() + "" + link
                //显示图片
                x.image().bind(viewHolder.ivImage, imagePath!!, HqChatImageOptions.getChatImageOptions())
            }
        }

        fun SetVoiceMsgView(message: HqVoiceMsg, viewHolder: HqChatMsgViewHolder) {
            // The duration is divided by 1000 as an integer, so 3500 becomes 3 and is shown with a
            // '' seconds mark. The icon sits left for received messages and right for sent ones,
            // with spaces between it and the number.
            val voiceTime = message.duration / 1000
            viewHolder.tvContent!!.tag = message
            if (!message.isSendOut) {
                viewHolder.tvContent!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatto_voice_playing_l, 0, 0, 0)
                viewHolder.tvContent!!.text = "   " + voiceTime + "''"
            } else {
                viewHolder.tvContent!!.text = voiceTime.toString() + "''   "
                viewHolder.tvContent!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_r, 0)
            }
        }
    }


}
