/*
 * Shows a sectioned, pinned-header contact list with three views the user moves between:
 * categories (the all-users root org, contact groups and cached common contacts), an org browser
 * (child orgs plus that org's users) and a group's member list. Each Load method resets the
 * breadcrumb header, sets the adapter's ListType, clears the adapter and refills it, mostly from
 * async HqPlatformCore callbacks that add rows and then notify. ListType, FCurrOrg and FGroup are
 * the shared state that pull-to-refresh, the back key, breadcrumb clicks and broadcasts read to
 * decide what to reload. InitControls must run before any Load method, because those use the
 * header, adapter and refresh layout it sets up.
 */
package com.talrara.heqia.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talrara.heqia.R
import com.talrara.heqia.base.HqGroup
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqOrganization
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.consts.HqPlatFormConst
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.ui.controls.HqSelectHeadView
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.hqcommon.controls.PinnedHeaderListView
import com.talrara.hqcommon.controls.SectionedBaseAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import java.util.Stack
import java.util.TreeMap

import org.xutils.x

class HqContactsFragment : HqBaseFragmentV4() {

    /**
     * Created without a looper argument, so posted blocks run on the looper of the thread that
     * built the fragment; used to deliver notifyDataSetChanged from async callbacks.
     */
    internal val FHandler = Handler()

    private lateinit var FContactListView: PinnedHeaderListView
    internal lateinit var FAdapter: HqContactsAdapter
    private lateinit var FRefreshLayout: SmartRefreshLayout
    private lateinit var FSelHeadView: HqSelectHeadView
    /**
     * Id of the synthetic root org built in InitControls; compared against to choose the all-org
     * icon and to detect the top level on back.
     */
    private var FRootId = 0
    private lateinit var FRootOrg: HqOrganization
    /**
     * Org whose child orgs and users the all-contacts view shows; reassigned by org row clicks,
     * breadcrumb clicks and the back key.
     */
    internal lateinit var FCurrOrg: HqOrganization
    /**
     * Set only by LoadGroupUsers; reading it before any group was loaded throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var FGroup: HqGroup
    /**
     * Host callback for the edit-group menu; passed true only when a group's members are loaded
     * and false by the other Load methods.
     */
    private var FSetEditGroupMenusVisible: ((Boolean) -> Unit)? = null

    init {
        setTitle(HqEEApplication.Instance!!.getString(R.string.contacts))
    }

    /**
     * 当前列表数据的种类
     */
    enum class HqContactListType {
        Category,
        CommonContacts,
        AllContacts,
        GroupUsers
    }

    /**
     * One receiver handles all three actions; it is registered here from onCreateView and
     * unregistered in onDestroyView.
     */
    private fun InitBroadcastFilter() {
        val filter = IntentFilter(HqPlatFormConst.BROADCAST_GROUP_RENAME)
        filter.apply {
            addAction(HqPlatFormConst.BROADCAST_GROUP_REMOVE)
            addAction(HqPlatFormConst.BROADCAST_USER_CHANGED)
        }
        context.registerReceiver(MyBoradcasReceiver, filter)
    }

    /**
     * 获取当前企业下的子企业以及用户信息
     */
    internal fun LoadAllContacts() {
        // Breadcrumb becomes contacts > allusers > ancestors of FCurrOrg > FCurrOrg; child orgs
        // show at once, users only after GetOrgUsers answers.
        FSetEditGroupMenusVisible?.invoke(false)
        var org: HqOrganization? = FCurrOrg
        FSelHeadView.apply {
            ClearItems()
            AddItem(getString(R.string.contacts), "", "")
            AddItem(getString(R.string.allusers), "")
        }
        // Walks up from FCurrOrg, pushing each org until one has a negative parentID or its parent
        // is not in FAllOrgs. Example: 7 (parent 3) and 3 (parent 0) with no org 0 listed gives
        // stack [7, 3]; popping adds crumbs 3 then 7. FRootOrg has parent -3, so at the root
        // nothing is pushed.
        val stack = Stack<HqOrganization>()
        while (org != null) {
            if (org!!.parentID < 0) break
            stack.push(org)
            org = HqPlatformCore.Instance!!.FAllOrgs.firstOrNull { it.ID == org!!.parentID } ?: break
            if (org != null) Log.e("exception", "org.id=${org!!.ID}, parentid=${org!!.parentID}, name=${org!!.name}")
        }

        FAdapter.ListType = HqContactListType.AllContacts
        FAdapter.Clear()
        while (!stack.empty()) {
            FSelHeadView.apply {
                val o = stack.pop()
                AddItem("${o.name}", o)
            }
        }

        // Child orgs go under "#", which sorts before letter keys in the TreeMap, so they are
        // listed first and their section header is hidden.
        HqPlatformCore.Instance!!.FAllOrgs.filter { it.parentID == FCurrOrg.ID }.forEach {
            FAdapter.Add("#", it)
        }

        FAdapter.notifyDataSetChanged()

        // Users are grouped by FirstLetter. The refresh and load-more indicators are finished
        // here, so a pull-to-refresh spins until the users arrive, even when users is null.
        HqPlatformCore.Instance!!.GetOrgUsers(FCurrOrg.ID, { users, error ->
            if (users != null) {
                users.forEach {
                    FAdapter.Add(it.FirstLetter, it)
                }
            }
            FAdapter.notifyDataSetChanged()
            FRefreshLayout.finishRefresh()
            FRefreshLayout.finishLoadmore()
        })
    }

    /**
     * 获取常用联系人信息
     */
    internal fun LoadFriends() {
        val core = HqPlatformCore.Instance!!
        // FCommonContacts is a shared cache; when it is filled, rows are added synchronously with
        // no network call.
        if (core.FCommonContacts.size > 0) {
            core.FCommonContacts.forEach {
                FAdapter.Add(it.FirstLetter, it)
            }
            FAdapter.notifyDataSetChanged()
        } else {
            // First load fetches friends, stores them in the cache for later category loads, then
            // notifies through FHandler.
            HqPlatformCore.Instance!!.LoadFriends { friends, error ->
                if (friends != null) {
                    HqPlatformCore.Instance!!.FCommonContacts.addAll(friends)
                    HqPlatformCore.Instance!!.FCommonContacts.forEach {
                        FAdapter.Add(it.FirstLetter, it)
                    }
                    FHandler.post {
                        FAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * 获取群组中的联系人信息
     */
    internal fun LoadGroupUsers(group: HqGroup) {
        // Unlike the other Load methods this appends to the breadcrumb without clearing it;
        // callers leave it at just the contacts crumb first.
        FSetEditGroupMenusVisible?.invoke(true)
        FGroup = group
        FSelHeadView.apply {
            AddItem(group.name, "")
        }
        FAdapter.ListType = HqContactListType.GroupUsers
        FAdapter.Clear()
        HqPlatformCore.Instance!!.GetContactsInGroup(group.ID) { users, error ->
            if (users != null) {
                users.forEach {
                    FAdapter.Add(it.FirstLetter, it)
                }
                FAdapter.notifyDataSetChanged()
            }
        }
    }

    private val MyBoradcasReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action) {
                HqPlatFormConst.BROADCAST_GROUP_RENAME -> {
                    // -1 marks a missing extra, and the rename is then ignored.
                    val groupId = intent.getIntExtra("groupid", -1)
                    val groupName = intent.getStringExtra("name")
                    if (groupId != -1) {
                        FAdapter.RenameGroup(groupId, groupName)
                    }
                }
                // The && short-circuits, so FGroup is read only while a group is shown; removing
                // any other group simply reloads the current view.
                HqPlatFormConst.BROADCAST_GROUP_REMOVE -> {
                    // The listed group itself is gone, so the categories are shown instead.
                    if (FAdapter.ListType == HqContactListType.GroupUsers && intent.getIntExtra("groupid", -1) == FGroup.ID) LoadCategories() else refreshData()
                }
                HqPlatFormConst.BROADCAST_USER_CHANGED -> {
                    // Emptying the cache makes the next LoadFriends fetch again instead of reusing
                    // stale entries.
                    HqPlatformCore.Instance!!.FCommonContacts.clear()
                    refreshData()
                }
            }
        }
    }

    /**
     * Category reloads the categories and GroupUsers reloads the current group's members; every
     * other list type reloads the org view for FCurrOrg.
     */
    private fun refreshData() {
        FAdapter.Clear()
        when (FAdapter.ListType) {
            HqContactListType.Category -> LoadCategories()
            HqContactListType.GroupUsers -> {
                // Resetting to the contacts crumb lets LoadGroupUsers append the group name,
                // giving contacts > group.
                FSelHeadView.ClearItems()
                FSelHeadView.AddItem(getString(R.string.contacts), "", "")
                LoadGroupUsers(FGroup)
                // LoadGroupUsers never finishes the refresh itself, so it is ended here without
                // waiting for the member fetch.
                FRefreshLayout.finishRefresh()
            }
            else -> LoadAllContacts()
        }
    }

    /**
     * 联系人列表数据适配器
     */
    inner class HqContactsAdapter : SectionedBaseAdapter() {
        /**
         * Section key to rows, kept sorted by key; with keys "#", "A" and "L", section 0 is "#"
         * and section 2 is "L".
         */
        private val FContacts = TreeMap<String, MutableList<HqObject>>()
        private var FListType = HqContactListType.Category
        /**
         * Initialised from FListType but a separate property; assigning ListType leaves FListType
         * unchanged.
         */
        var ListType = FListType

        /**
         * Walks the sorted keys to the given index, so each lookup costs O(sections); an index
         * past the end gives null.
         */
        private fun GetSectionName(section: Int): String? {
            var i = 0
            var ret: String? = null
            for (key in FContacts.keys) {
                if (i == section) {
                    ret = key
                    break
                }
                i++
            }
            return ret
        }

        private fun GetSetionList(section: Int): List<HqObject>? {
            val n = GetSectionName(section)
            if (n != null) {
                return FContacts.get(n)
            }
            return null
        }

        /**
         * Appends with no duplicate check, so adding the same object twice lists it twice. The
         * cast holds because Add is the only place that puts lists into FContacts.
         */
        fun Add(key: String, user: HqObject) {
            var contacts: ArrayList<HqObject>? = null
            if (FContacts.containsKey(key)) {
                contacts = FContacts.get(key) as ArrayList<HqObject>
            } else {
                contacts = ArrayList()
                FContacts.put(key, contacts)
            }
            contacts!!.add(user)
        }

        /**
         * Notifies immediately so the list empties before any async refill arrives.
         */
        fun Clear() {
            FContacts.clear()
            notifyDataSetChanged()
        }

        fun RenameGroup(groupId: Int, newGroupName: String) {
            // Only the group currently loaded is affected. The breadcrumb is rebuilt as contacts >
            // new name.
            if (FGroup.ID == groupId) {
                FGroup.name = newGroupName
                FSelHeadView.apply {
                    ClearItems()
                    AddItem(getString(R.string.contacts), "", "")
                    AddItem(newGroupName, "")
                }
            }
        }

        override fun getCountForSection(section: Int): Int {
            val userlist = GetSetionList(section)
            return if (userlist != null) userlist.size else 0
        }

        /**
         * Section and position must be in range; an out-of-range section gives a null key, which
         * TreeMap rejects, or the !! throws.
         */
        override fun getItem(section: Int, position: Int): Any {
            val key = GetSectionName(section)
            val userlist = FContacts[key]
            return userlist!![position]
        }

        override fun getItemId(section: Int, position: Int): Long {
            return 0
        }

        /**
         * Caches child views per id in a SparseArray stored as the row's tag, so recycled rows
         * skip findViewById. Any non-SparseArray tag is replaced.
         */
        private fun <T : View> View.findViewOften(id: Int): T {
            var views = tag as? SparseArray<View> ?: SparseArray()
            tag = views
            var theview = views[id]
            if (theview == null) {
                theview = findViewById(id)
                views.put(id, theview)
            }
            return theview as T
        }

        override fun getItemView(section: Int, position: Int, convertView: View?, parent: ViewGroup?): View {
            val obj = getItem(section, position) as HqObject
            var theview = convertView
            if (theview == null) {
                theview = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
            }

            // Recycled rows may still carry a group row's long-click handler, so it is cleared
            // before rebinding.
            theview.setOnLongClickListener(null)
            if (obj is HqGroup) {
                theview.findViewOften<TextView>(R.id.username).text = obj.name
                // Visibility is set on every bind because a recycled user row may have left
                // orgname visible.
                theview.findViewOften<TextView>(R.id.orgname).visibility = View.GONE
                theview.findViewOften<ImageView>(R.id.usericon).setImageResource(R.mipmap.group)
                theview.findViewOften<ImageView>(R.id.imggo).visibility = View.VISIBLE
                theview.setOnClickListener {
                    LoadGroupUsers(obj)
                }
                theview.setOnLongClickListener {
                    // Loads the group first so FGroup is obj when it is handed to the member-list
                    // activity.
                    LoadGroupUsers(obj)
                    HqAppLauncher.ShowGroupUserListActivity(context, FGroup)
                    true
                }
            } else if (obj is HqOrganization) {
                theview.findViewOften<TextView>(R.id.username).text = obj.name
                theview.findViewOften<TextView>(R.id.orgname).visibility = View.GONE
                theview.findViewOften<ImageView>(R.id.imggo).visibility = View.VISIBLE
                val iconView = theview.findViewOften<ImageView>(R.id.usericon)
                if (iconView.visibility == View.VISIBLE) {
                }
                // The root org (ID equal to FRootId) gets the all-org icon; every other org gets
                // the generic group icon.
                theview.findViewOften<ImageView>(R.id.usericon).setImageResource(if (obj.ID == FRootId) R.mipmap.all_org else R.drawable.ic_group_24dp)
                theview.setOnClickListener {
                    // Drilling into an org makes it current; LoadAllContacts then rebuilds the
                    // breadcrumb path to it.
                    FCurrOrg = obj
                    LoadAllContacts()
                }
            } else if (obj is HqUserBase) {
                theview.findViewOften<TextView>(R.id.username).text = obj.NickName
                theview.findViewOften<TextView>(R.id.orgname).text = obj.OrgName
                theview.findViewOften<TextView>(R.id.orgname).visibility = View.VISIBLE
                theview.findViewOften<ImageView>(R.id.imggo).visibility = View.GONE
                // Loads the avatar asynchronously through xUtils into the row's icon view.
                x.image().bind(theview.findViewOften<ImageView>(R.id.usericon), obj.Icon, HqImageOptions.getSmallHeadIconOptions())
                theview.setOnClickListener {
                    // Forwards the clicked row and user to the host callback, if one is set.
                    OnUserClicked?.invoke(theview!!, obj)
                }
            }

            return theview!!
        }

        override fun getSectionCount(): Int {
            // Reads FListType, which nothing in this class reassigns, so the section count is the
            // number of distinct keys.
            return if (FListType == HqContactListType.AllContacts) {
                0
            } else {
                FContacts.keys.size
            }
        }

        override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup?): View {
            var theview = convertView
            if (theview == null) {
                theview = LayoutInflater.from(context).inflate(R.layout.item_section, parent, false)
            }
            val header = GetSectionName(section)
            theview.findViewOften<TextView>(R.id.sectionname).text = header
            // The "#" section holds orgs and groups, so its header panel is hidden; letter
            // sections show theirs.
            theview.findViewOften<LinearLayout>(R.id.pnl_head).visibility = if (header == "#") View.GONE else View.VISIBLE

            return theview!!
        }
    }

    override fun OnPermissionGranted(permission: String) {
    }

    var OnUserClicked: ((View, HqObject) -> Unit)? = null

    override fun InitControls(view: View) {
        // The parent id -3 is negative, so the ancestor walk in LoadAllContacts stops at this org.
        FRootOrg = HqOrganization(FRootId, -3, getString(R.string.allusers))
        FCurrOrg = FRootOrg

        FSelHeadView = view.findViewById(R.id.select_headview) as HqSelectHeadView
        FSelHeadView.SetItemClickEventHandler(object : HqSelectHeadView.IOnItemClickEvent {
            override fun OnItemClicked(name: String, tag: Any) {
                // Checked in this order, so a crumb whose name contains the contacts string always
                // goes to the categories. Any other crumb whose tag is an HqOrganization opens
                // that org.
                if (name.contains(getString(R.string.contacts))) {
                    LoadCategories()
                } else if (name.contains(getString(R.string.allusers))) {
                    FCurrOrg = FRootOrg
                    LoadAllContacts()
                } else if (tag is HqOrganization) {
                    FCurrOrg = tag as HqOrganization
                    LoadAllContacts()
                }
            }
        })

        FRefreshLayout = view.findViewById(R.id.refreshlayout) as SmartRefreshLayout
        // A pull reloads whichever view ListType currently names.
        FRefreshLayout.setOnRefreshListener(OnRefreshListener {
            refreshData()
        })

        FContactListView = view.findViewById(R.id.list_contacts) as PinnedHeaderListView
        // The adapter must exist before LoadCategories, which clears and fills it.
        FAdapter = HqContactsAdapter()
        FContactListView.adapter = FAdapter

        LoadCategories()
    }

    /**
     * 加载联系人目录
     */
    fun LoadCategories() {
        // Shows the categories: the root org and contact groups under "#", then common contacts
        // under their letters.
        FSetEditGroupMenusVisible?.invoke(false)
        FSelHeadView.apply {
            ClearItems()
            AddItem(this@HqContactsFragment.context.getString(R.string.contacts), "", "")
        }

        FAdapter.ListType = HqContactListType.Category
        FAdapter.Clear()
        // The root org is added synchronously so the list has an entry before the groups arrive.
        FAdapter.Add("#", FRootOrg)
        HqPlatformCore.Instance!!.GetContactGroups { list, error ->
            list?.forEach {
                FAdapter.Add("#", it)
            }
            FHandler.post {
                FAdapter.notifyDataSetChanged()
            }
            // Common contacts are appended only after the groups callback, so the groups fetch
            // runs first.
            LoadFriends()
        }
        // Shows the root org right away; the callback notifies again once groups are added.
        FAdapter.notifyDataSetChanged()

        FRefreshLayout.finishRefresh()
        FRefreshLayout.finishLoadmore(0, true, true)
    }

    override fun OnBackKeyPressed(): Boolean {
        // Returns true when the fragment handled back; in the Category view it returns false so
        // the host handles it.
        var handled = false
        when (FAdapter.ListType) {
            HqContactListType.GroupUsers -> {
                LoadCategories()
                handled = true
            }
            HqContactListType.AllContacts -> {
                // At the root org back leaves the org browser. Otherwise an org with a positive ID
                // moves to its parent, or to FRootOrg when the parent is not in FAllOrgs: org 7
                // with parent 3 becomes org 3 and reloads.
                if (FCurrOrg.ID == FRootId) {
                    LoadCategories()
                } else {
                    if (FCurrOrg.ID > 0)
                        FCurrOrg = HqPlatformCore.Instance!!.FAllOrgs.firstOrNull { it.ID == FCurrOrg.parentID } ?: FRootOrg
                    // If the org reached has a negative ID, the view is not reloaded, but back
                    // still counts as handled.
                    if (FCurrOrg.ID >= 0) {
                        LoadAllContacts()
                    }
                }
                handled = true
            }
            else -> return handled
        }
        return handled
    }

    /**
     * Throws UninitializedPropertyAccessException if no group has been loaded yet.
     */
    fun getGroup(): HqGroup {
        return FGroup
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_contacts
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered once per view creation, pairing with the unregister in onDestroyView.
        InitBroadcastFilter()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        context.unregisterReceiver(MyBoradcasReceiver)
        super.onDestroyView()
    }

    fun resumeEditGroupMenus() {
        // Re-applies the menu state for the current view, true only while a group's members are
        // listed.
        val bGroupUsers = FAdapter.ListType == HqContactListType.GroupUsers
        FSetEditGroupMenusVisible?.invoke(bGroupUsers)
    }

    /**
     * The handler is called by the Load methods and by resumeEditGroupMenus; it may be left unset,
     * since every call site checks for null.
     */
    fun setEditGroupMenuVisibleHandler(handler: (Boolean) -> Unit) {
        FSetEditGroupMenusVisible = handler
    }
}
