/*
 * Shows one row per chat partner, filled from the chat groups the message center loads and from
 * messages pushed in later through AddNewMsg. InitControls sets up the list, an empty view whose
 * button opens single-user selection, and long-click deletion. It then loads emoji files on a
 * background task before loading history, and waits for the message center's creation handler if
 * no instance exists yet. Rows fetch missing user details asynchronously and tag each row with its
 * item so a late reply cannot overwrite a recycled row. A picked contact returns through
 * onActivityResult and starts a chat with the current user.
 */
package com.talrara.heqia.ui.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.heqia.R
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.chat.controls.emoji.HqEmojiUtil
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.talrara.heqia.msgcenter.classes.HqAbsMsg
import com.talrara.heqia.msgcenter.classes.HqTextMsg
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.ui.controls.HqOrgUserViewer
import com.talrara.hqcommon.HqBaseFragmentV4
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.xutils.x

class HqChatsFragment : HqBaseFragmentV4() {
    init {
        setTitle(HqEEApplication.Instance!!.getString(R.string.chating))
    }

    inner class HqChatsAdapter : BaseQuickAdapter<HqAbsMsg, BaseViewHolder>(R.layout.item_chating) {
        fun AddDatas(datas: List<HqAbsMsg>) {
            // Keeps at most one row per userName: an incoming message is dropped when a row for
            // its user already exists, so that row is not updated. The check runs only against
            // rows present before this batch. Notifying is left to the caller.
            mData.addAll(datas.filter { d -> mData.none { m -> m.userName == d.userName } })
        }

        // Replaces the existing chat of the same user in place, otherwise appends the message
        fun AddData(msg: HqAbsMsg) {
            var orgMsg = mData.firstOrNull { orgmsg -> orgmsg.userName == msg.userName }
            if (orgMsg == null) {
                addData(msg)
                // The appended message is the last element, so with 3 rows it lands at index 3 and
                // only that position is announced.
                notifyItemInserted(mData.size - 1)
            } else {
                // Removing and re-inserting at the same index keeps the chat in place. If the
                // user's row is at index 2, the new message takes index 2 and only that row
                // rebinds.
                var index = mData.indexOf(orgMsg!!)
                mData.remove(orgMsg!!)
                mData.add(index, msg)
                notifyItemChanged(index)
            }
        }

        override fun convert(holder: BaseViewHolder?, item: HqAbsMsg) {
            // The bound item is stored as the row's tag so the asynchronous lookup below can
            // compare it by identity before writing into the holder.
            holder!!.itemView.setTag(R.id.chatname, item)
            if (item.user != null) {
                holder!!.setText(R.id.chatname, item.user!!.NickName)
                x.image().bind(holder.getView<ImageView>(R.id.chaticon), item.user!!.Icon, HqImageOptions.getSmallHeadIconOptions())
            } else {
                holder!!.setText(R.id.chatname, R.string.loading)
                // The resolved user is cached on the item, so later binds of the same item skip
                // the lookup. If the row has been rebound to another item by the time the reply
                // arrives, only the cache is filled.
                HqPlatformCore.instance!!.GetUserByName(item.userName) { user,_ ->
                    if (user != null) {
                        item.user = user
                        if (holder!!.itemView.getTag(R.id.chatname) === item) {
                            holder!!.setText(R.id.chatname, item.user!!.NickName)
                            x.image().bind(holder!!.getView<ImageView>(R.id.chaticon), item.user!!.Icon, HqImageOptions.getSmallHeadIconOptions())
                        }
                    }
                }
            }
            if (item is HqTextMsg){
                // Text messages are rendered through the emoji helper, whose files InitEmojiModule
                // loads before history rows are added. Other message types show their toString().
                HqEmojiUtil.SetMsgTextWithEmoji(this@HqChatsFragment.context!!,
                        holder.getView<TextView>(R.id.chatmsg), item.content, 30)
            }else{
                holder.setText(R.id.chatmsg, item.toString())
            }

            holder.setText(R.id.chattime, com.zenritec.ZodiacUtils.Companion.formatRelativeTime(item.time))
            // If the user is still unresolved, it is looked up first. OnChatClicked fires only
            // when the lookup returns a user, so a failed lookup makes the click do nothing.
            holder.itemView.setOnClickListener { v ->
                if (item.user != null) {
                    if (OnChatClicked != null) {
                        OnChatClicked!!(v, item)
                    }
                } else {
                    HqPlatformCore.instance!!.GetUserByName(item.userName) { user,_ ->
                        if (user != null) {
                            item.user = user!!
                            if (OnChatClicked != null) {
                                OnChatClicked!!(v, item)
                            }
                        }
                    }
                }
            }
        }
    }

    private val FHandler = Handler()
    private var FChatListView: RecyclerView? = null
    private var FRefreshLayout: SmartRefreshLayout? = null
    private var FAdapter: HqChatsAdapter? = null

    /**
     * Set by the host; while it is null, row clicks have no effect.
     */
    var OnChatClicked: ((View, HqAbsMsg) -> Unit)? = null

    private fun InitEmojiModule(callback: () -> Unit) {
        object : AsyncTask<Unit, Unit, Unit>(){
            /**
             * The emoji files are read off the UI thread. onPostExecute then runs the callback on
             * the UI thread.
             */
            override fun doInBackground(vararg params: Unit) {
                HqEmojiUtil.getInstace().InitEmojiFile(this@HqChatsFragment.context)
            }

            override fun onPostExecute(result: Unit?) {
                callback()
            }
        }.execute()
    }

    override fun InitControls(view: View) {
        FChatListView = view.findViewById<View>(R.id.list_chats) as RecyclerView
        FChatListView!!.layoutManager = LinearLayoutManager(activity)
        FChatListView!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        FAdapter = HqChatsAdapter()
        var emptyview = view.findViewById<View>(R.id.chatemtpyview)
        (emptyview.parent as ViewGroup).removeView(emptyview)
        FAdapter!!.setEmptyView(emptyview)
        FAdapter!!.setOnItemLongClickListener(OnItemLongClicked)
        FChatListView!!.setAdapter(FAdapter)
        // The button sits inside the empty view, so it can only be reached while the list has no
        // chats.
        val btnCreateChat = FAdapter!!.getEmptyView().findViewById<View>(R.id.btn_createchat)
        btnCreateChat!!.setOnClickListener { v ->

            HqAppLauncher.ShowSelectUserActivity(this@HqChatsFragment, getString(R.string.selectcontact), HqOrgUserViewer.HqUserViewMode.SingleUser, REQUEST_CODE_SELECTUSER)
        }
        InitEmojiModule(){
            // History needs the message center. If it has not been created yet, loading is
            // deferred until its creation handler runs.
            if (HqMessageCenter.Instance == null) {
                HqMessageCenter.AddInstanceCreateHandler {
                    LoadHistoryChats()
                }
            } else {
                LoadHistoryChats()
            }
        }

    }

    private fun LoadHistoryChats() {
        HqMessageCenter.Instance!!.LoadChatGroups { msgs ->
            if (msgs.size > 0) {
                // The rows are changed on the UI thread. If the fragment is no longer attached,
                // activity is null and the batch is skipped. An empty result skips the update
                // entirely.
                activity?.runOnUiThread {
                    FAdapter!!.AddDatas(msgs)
                    FAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_chatings
    }

    private fun RemoveUserChats(username: String) {
        // Only clears stored messages; the visible row is removed separately by the long-click
        // handler.
        HqMessageCenter.Instance!!.RemoveUserMsgs(username)
    }

    override fun OnActivated() {
        super.OnActivated()
        if (FAdapter != null) {
            // Rebinding every row recomputes the relative time text and picks up user details
            // cached since the last bind.
            FAdapter!!.notifyDataSetChanged()
        }
    }

    fun AddNewMsg(msg: HqAbsMsg) {
        FAdapter!!.AddData(msg)
    }

    override fun OnPermissionGranted(permission: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    private val REQUEST_CODE_SELECTUSER = 4001

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECTUSER) {
            // The selection screen returns a list under "result"; only its first user is used to
            // start a chat.
            val users = data!!.getSerializableExtra("result") as ArrayList<*>
            if (users.size > 0) {
                HqAppLauncher.RunChating(activity, HqPlatformCore.instance!!.CurrUser!!, (users.get(0) as HqUserBase)!!)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    val OnItemLongClicked: BaseQuickAdapter.OnItemLongClickListener = object : BaseQuickAdapter.OnItemLongClickListener {
        override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, v: View?, position: Int): Boolean {

            AlertDialog.Builder(this@HqChatsFragment.context)
                    .setItems(arrayOf<CharSequence>(context.getString(R.string.item_delete))) { dlg, which ->
                        var item = adapter!!.getItem(position) as HqAbsMsg
                        RemoveUserChats(item.userName)
                        adapter!!.remove(position)
                    }.show().setCanceledOnTouchOutside(true)
            // Returning true consumes the long press, so no click is delivered as well.
            return true
        }
    }

    override fun onResume() {
        super.onResume()
        // FAdapter stays null until InitControls runs, hence the check.
        if (FAdapter != null) {
            FAdapter!!.notifyDataSetChanged()
        }
    }
}
