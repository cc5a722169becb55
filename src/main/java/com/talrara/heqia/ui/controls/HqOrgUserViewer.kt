/*
 * Lets the user browse an organization tree and pick users or organizations from it, shown as a
 * list under a breadcrumb header. Init builds two in-memory nodes, a contacts root (ID -1) and a
 * common-users node (ID -2), and opens the root. HqOrgUserAdapter.SetCurrentOrg fills the list
 * with child orgs at once and appends users when HqPlatformCore answers, posting that work through
 * the view's Handler. Row taps descend into orgs and push a crumb, while crumb taps and GoBack
 * move up. Checkbox clicks, select-all, SelectNode and DeSelectNode edit one shared selections
 * list, report through IHqOrgUserViewEvent.OnSelectionChanged, and viewMode decides which
 * checkboxes show and whether selection is single.
 */
package com.talrara.heqia.ui.controls

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.talrara.heqia.R
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqOrganization
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.os.HqPlatformCore
import com.melnoto.drawingutils.QhBitmapUtils

import org.xutils.x

class HqOrgUserViewer
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), View.OnClickListener, AdapterView.OnItemClickListener, HqSelectHeadView.IOnItemClickEvent {
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    // User rows show checkboxes in SingleUser, MultiUser and NormalSelect, and org rows in
    // NormalSelect, SingleOrg and MultiOrg. SingleOrg and SingleUser clear the selection before
    // adding, and only MultiUser gets a select-all row.
    enum class HqUserViewMode {
        View,
        NormalSelect,
        SingleUser,
        MultiUser,
        SingleOrg,
        MultiOrg
    }

    // OnOrgnazationChanged fires on every SetCurrentOrg before its contents load. OnNodeClicked
    // fires for every row tap except select-all.
    interface IHqOrgUserViewEvent {
        fun OnNodeClicked(node: HqObject)
        fun OnOrgnazationChanged(organization: HqOrganization)
        fun OnSelectionChanged()
    }

    private inner class HqOrgUserViewHolder {
        var OrgUserName: TextView? = null
        var UserIcon: ImageView? = null
        var NextOrg: ImageView? = null
        var CheckBox: ImageView? = null
        var Object: HqObject? = null
    }

    // Shared by the adapter and the view. Membership uses HqObject equality, and the list keeps
    // insertion order.
    private val selections: MutableList<HqObject> = ArrayList()
    private var eventHandler: IHqOrgUserViewEvent? = null
    private var orgUserListView: ListView? = null
    private var header: HqSelectHeadView? = null
    private var allOrg: HqOrganization? = null
    private var commonOrg: HqOrganization? = null
    // Virtual root ("contacts") and common-users nodes use negative IDs
    private val allOrgID = -1
    private val commonOrgID = -2
    // Handler() binds to the looper of the constructing thread, so posted refreshes and list
    // updates run there.
    private val handler: Handler = Handler()
    // Written by SetCurrentOrg and GoBack; asynchronous user loads compare against it to detect
    // navigation.
    private var currentOrg: HqOrganization? = null
    private var selectAllUserObject: HqSelectAllUserObject? = null
    // Marker type for the select-all row, recognised only with an is-check.
    inner class HqSelectAllUserObject : HqObject()

    inner class HqOrgUserAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val orgUsers: MutableList<HqObject> = ArrayList()
        /**
         * Three branches: the root lists the common node and org 0 and stops; the common node
         * loads friends only in SingleUser, MultiUser or View mode, otherwise it stays empty; any
         * other org lists its children now and its users later. A null argument throws at the
         * first currentOrg!! dereference.
         */
        fun SetCurrentOrg(organization: HqOrganization?) {
            currentOrg = organization
            orgUsers.clear()
            if (eventHandler != null)
                eventHandler!!.OnOrgnazationChanged(currentOrg!!)
            if (currentOrg!!.id == allOrgID) {
                orgUsers.add(commonOrg!!)
                // firstOrNull followed by !! throws if no org with ID 0 exists.
                val org2 = HqPlatformCore.getInstance()!!.FAllOrgs.filter { it.id == 0 }.firstOrNull()
                orgUsers.add(org2!!)
                this.notifyDataSetChanged()
                return
            }
            if (organization!=null && currentOrg!!.id == commonOrgID) {
                if (viewMode == HqUserViewMode.SingleUser || viewMode == HqUserViewMode.MultiUser || viewMode == HqUserViewMode.View) {
                    // The friends list becomes the common node's users, with its sub-orgs reset to
                    // empty, and a null list counts as no friends.
                    HqPlatformCore.getInstance()!!.LoadFriends { list, _ ->
                        handler.post {
                            currentOrg!!.subOrgs = ArrayList()
                            currentOrg!!.users = if (list == null)
                                ArrayList()
                            else
                                list
                            this.RefreshUserList(currentOrg!!)
                        }
                    }
                }
                return
            }
            // Captured so the callback can tell whether the view still shows this org.
            val requestedOrg = currentOrg!!
            HqPlatformCore.getInstance()!!.GetOrgUsers(requestedOrg.id) { list, _ ->
                if (list != null) {
                    handler.post {
                        // Example: open org 5, then org 7 before org 5's users arrive; currentOrg
                        // is org 7, so org 5's users are dropped.
                        if (currentOrg === requestedOrg) {
                            currentOrg!!.users = list
                            adapter!!.RefreshUserList(currentOrg!!)
                        }
                    }

                }
            }
            // Child orgs are added synchronously, so they always precede the users that
            // RefreshUserList appends later.
            orgUsers.addAll(HqPlatformCore.getInstance()!!.FAllOrgs.filter { it.parentID == currentOrg!!.id })
            this.notifyDataSetChanged()
        }

        /**
         * Appends without clearing. When users is null or empty nothing is added, so no select-all
         * row appears either.
         */
        internal fun RefreshUserList(organization: HqOrganization) {
            if (organization.users != null && organization.users!!.size > 0) {
                if (viewMode == HqUserViewMode.MultiUser)
                    orgUsers.add(selectAllUserObject!!)
                orgUsers.addAll(organization.users!!)
                this.notifyDataSetChanged()
            }
        }

        override fun getCount(): Int = orgUsers.size
        override fun getItem(i: Int): Any = orgUsers[i]
        override fun getItemId(i: Int): Long = 0
        override fun getView(i: Int, view: View?, group: ViewGroup): View? {
            var cv = view
            var holder: HqOrgUserViewHolder?
            val obj = getItem(i) as HqObject
            if (cv == null) {
                holder = HqOrgUserViewHolder()
                cv = inflater.inflate(R.layout.item_select_user, null)
                holder.OrgUserName = cv.findViewById<TextView>(R.id.orgusername)
                holder.UserIcon = cv.findViewById<ImageView>(R.id.usericon)
                holder.NextOrg = cv.findViewById<ImageView>(R.id.nextorg)
                holder.CheckBox = cv.findViewById<ImageView>(R.id.checkbox)
                holder.Object = obj
                cv.tag = holder
            } else holder = cv.tag as HqOrgUserViewHolder
            // The checkbox carries its row's object so onClick can tell which node was toggled.
            holder.CheckBox!!.tag = obj
            holder.CheckBox!!.isEnabled = true
            holder.CheckBox!!.setImageResource(if (selections.contains(obj)) R.drawable.check01 else R.drawable.check00)
            holder.CheckBox!!.setOnClickListener(this@HqOrgUserViewer)
            if (obj is HqOrganization) {
                holder.OrgUserName!!.text = obj.name
                holder.UserIcon!!.visibility = View.GONE
                holder.NextOrg!!.visibility = View.VISIBLE
                holder.CheckBox!!.visibility = if (viewMode == HqUserViewMode.View || viewMode == HqUserViewMode.SingleUser || viewMode == HqUserViewMode.MultiUser) View.GONE else View.VISIBLE
            } else if (obj is HqSelectAllUserObject) {
                holder.OrgUserName!!.text = context.getString(R.string.select_all)
                holder.NextOrg!!.visibility = View.GONE
                holder.CheckBox!!.visibility = if (viewMode == HqUserViewMode.SingleUser || viewMode == HqUserViewMode.MultiUser || viewMode == HqUserViewMode.NormalSelect) View.VISIBLE else View.GONE
                // Select-all counts as checked when every user of the current org is selected.
                holder.CheckBox!!.setImageResource(if (selections.containsAll(currentOrg!!.users!!)) R.drawable.check01 else R.drawable.check00)
                holder.UserIcon!!.visibility = View.GONE
            } else {
                holder.OrgUserName!!.text = (obj as HqUserBase).NickName
                holder.UserIcon!!.visibility = View.VISIBLE
                holder.NextOrg!!.visibility = View.GONE
                holder.CheckBox!!.visibility = if (viewMode == HqUserViewMode.SingleUser || viewMode == HqUserViewMode.MultiUser || viewMode == HqUserViewMode.NormalSelect) View.VISIBLE else View.GONE
                // IDs handed in through SetEnabledSelectedUsers take effect when a matching user
                // row is first drawn. The user moves into selections and its ID is removed, so
                // this happens once, and no OnSelectionChanged fires for it.
                if (listEnabledSelected.contains(obj.ID.toString())) {
                    holder.CheckBox!!.setImageResource(R.drawable.check01)
                    if (!selections.contains(obj)) selections.add(obj)
                    listEnabledSelected.remove(obj.ID.toString())
                }

                // A non-empty Icon is loaded through xUtils as a thumbnail; otherwise a bitmap is
                // drawn from the nickname.
                if (!TextUtils.isEmpty(obj.Icon))
                    org.xutils.x.image().bind(holder.UserIcon, obj.getThumbIcon())
                else
                    holder.UserIcon!!.setImageBitmap(QhBitmapUtils.getBitmapByText(obj.NickName, true))
            }
            return cv
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
        }

        /**
         * Replaces the whole selection with the current org's users, dropping orgs or users
         * selected elsewhere.
         */
        fun selectAllUser() {
            selections.clear()
            for (user in currentOrg!!.users!!) {
                selections.add(user)
            }
        }
    }

    private var adapter: HqOrgUserAdapter? = null

    // Declared before the init block, so it is already set when Init's SetCurrentOrg reads it.
    private var viewMode: HqUserViewMode = HqUserViewMode.MultiUser

    // Only row bindings are redrawn. Rows built by SetCurrentOrg, such as a select-all row or the
    // friends list, stay until the next navigation.
    fun SetViewMode(mode: HqUserViewMode) {
        viewMode = mode
        selections.clear()
        NotifyDataChangeSync()
        if (eventHandler == null)
            return
        eventHandler!!.OnSelectionChanged()
    }

    fun GetViewMode(): HqUserViewMode = viewMode

    fun SetEventHandler(handler: IHqOrgUserViewEvent) {
        this.eventHandler = handler
    }

    // Keeps the caller's list itself, so removals made by getView and onClick show up in it.
    fun SetEnabledSelectedUsers(list : ArrayList<String>) {
        this.listEnabledSelected = list
    }

    fun GetEnabledSelectedUsers() : List<String> {
        return this.listEnabledSelected
    }

    // The refresh is posted, so it runs after the current call returns rather than inside it.
    private fun NotifyDataChangeSync() {
        handler.post {
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    // No duplicate check: selecting a node twice stores it twice, and one DeSelectNode removes
    // only one copy.
    fun SelectNode(node: HqObject) {
        if (viewMode == HqUserViewMode.SingleOrg || viewMode == HqUserViewMode.SingleUser) {
            selections.clear()
        }
        selections.add(node)
        NotifyDataChangeSync()
        if (eventHandler == null)
            return
        eventHandler!!.OnSelectionChanged()
    }

    fun IsNodeSelected(node: HqObject): Boolean {
        return selections.contains(node)
    }

    //如果取消选中某一项，则需要从已选中的列表中删除
    fun DeSelectNode(node: HqObject) {
        selections.remove(node)
        NotifyDataChangeSync()
        if (eventHandler == null)
            return
        eventHandler!!.OnSelectionChanged()
    }

    private var listEnabledSelected : ArrayList<String> = ArrayList<String>()

    // Returns the backing list, so later selection changes are visible to the caller.
    fun GetSelection(): List<HqObject> = selections

    // Moves up only from orgs with a positive ID. The root (-1), the common node (-2) and org 0
    // return false, leaving the back action to the caller. Example: org 5 with parentID 0 moves to
    // org 0 and returns true. If the parent is not found, currentOrg becomes null and true is
    // still returned.
    fun GoBack(): Boolean {
        if (currentOrg != null && currentOrg!!.id > 0) {
            val parent = HqPlatformCore.getInstance()!!.FAllOrgs.filter { it.id == currentOrg!!.parentID }
            currentOrg = parent.firstOrNull()
            if (currentOrg != null) {
                adapter!!.SetCurrentOrg(currentOrg)
                header!!.SetItem(currentOrg!!)
            }

            return true
        }
        return false
    }

    // Without a platform instance, nothing is set up and adapter and header stay null.
    private fun Init(context: Context) {
        if (HqPlatformCore.getInstance() == null) {
            Log.e("exception", "HqOrgUserViewer.Init, Instance is null!!!")
            return
        }
        // The root's sub-orgs are the common node and org 0, matching what SetCurrentOrg lists for
        // the root. The first { } lookup for org 0 throws NoSuchElementException if it is missing.
        allOrg = HqOrganization()
        allOrg!!.parentID = 0
        allOrg!!.id = allOrgID
        allOrg!!.name = context.getString(R.string.contacts)
        allOrg!!.users = ArrayList()
        allOrg!!.subOrgs = ArrayList()
        commonOrg = HqOrganization()
        commonOrg!!.parentID = allOrgID
        commonOrg!!.id = commonOrgID
        commonOrg!!.name = context.getString(R.string.commonusers)
        commonOrg!!.users = ArrayList()
        commonOrg!!.subOrgs = ArrayList()
        (allOrg!!.subOrgs as ArrayList<HqOrganization>).add(commonOrg!!)
        (allOrg!!.subOrgs as ArrayList<HqOrganization>).add(HqPlatformCore.getInstance()!!.FAllOrgs.first { it.id == 0 })
        selectAllUserObject = HqSelectAllUserObject()
        orgUserListView = findViewById<ListView>(R.id.orguserlist) as ListView
        adapter = HqOrgUserAdapter(context)
        orgUserListView!!.adapter = adapter
        currentOrg = allOrg
        // Runs inside init, before SetEventHandler can be called, so the root's
        // OnOrgnazationChanged reaches no handler.
        adapter!!.SetCurrentOrg(currentOrg)

        header = findViewById<HqSelectHeadView>(R.id.crumb) as HqSelectHeadView
        header!!.AddFirstItem(context.getString(R.string.contacts), currentOrg as Any)
        header!!.SetItemClickEventHandler(this)
        orgUserListView!!.onItemClickListener = this
    }

    // Only row checkboxes get this listener. Select-all toggles between clearing everything and
    // selecting all current users.
    override fun onClick(v: View) {
        if (v.id == R.id.checkbox) {
            val obj = v.tag as HqObject
            if (obj is HqSelectAllUserObject) {
                if (selections.containsAll(currentOrg!!.users!!)) {
                    selections.clear()
                } else {
                    adapter!!.selectAllUser()
                }
                adapter!!.notifyDataSetChanged()
                if (eventHandler != null) eventHandler!!.OnSelectionChanged()
                return
            }

            // Read before any clearing, so the toggle still works in single modes. Example: in
            // SingleUser, clicking the selected user clears the list and skips the add, leaving
            // nothing selected.
            val selected = selections.contains(obj)
            if (viewMode == HqUserViewMode.SingleOrg || viewMode == HqUserViewMode.SingleUser) {
                selections.clear()
            }
            if (selected) {
                if (obj is HqUserBase) {
                    selections.remove(obj as HqUserBase)

                    // Dropping the ID stops a later redraw from reselecting this node.
                    if (listEnabledSelected.contains(obj.ID.toString())) {
                        listEnabledSelected.remove(obj.ID.toString())
                    }
                }
                else if (obj is HqOrganization) {
                    selections.remove(obj as HqOrganization)

                    if (listEnabledSelected.contains(obj.id.toString())) {
                        listEnabledSelected.remove(obj.id.toString())
                    }
                }
            }
            else
                selections.add(obj)
        }
        NotifyDataChangeSync()
        if (eventHandler != null) eventHandler!!.OnSelectionChanged()
    }

    // A tap on the select-all row behaves like its checkbox. Other rows notify the handler first;
    // only orgs then descend and push a crumb.
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val item = adapter!!.getItem(i) as HqObject
        if (item is HqSelectAllUserObject) {
            if (selections.containsAll(currentOrg!!.users!!)) {
                selections.clear()
            } else {
                adapter!!.selectAllUser()
            }
            adapter!!.notifyDataSetChanged()
            if (eventHandler != null) eventHandler!!.OnSelectionChanged()
            return
        }
        if (eventHandler != null) eventHandler!!.OnNodeClicked(item)
        if (item is HqOrganization) {
            adapter!!.SetCurrentOrg(item)
            header!!.AddItem((item as HqOrganization).name, item)
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.ctrl_select_user, this, true)
        // The attributes are obtained and recycled without reading any values.
        context.obtainStyledAttributes(attrs, R.styleable.QhOrgUserViewer, 0, 0).recycle()
        Init(context)
    }

    // A crumb tap reloads the list for that org and passes the crumb's name to the header.
    override fun OnItemClicked(name: String, obj: Any) {
        var org = obj as HqOrganization
        adapter!!.SetCurrentOrg(org)
        header!!.SetItem(name)
    }
}
