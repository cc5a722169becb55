/*
 * Hosts a two-page pager, with a chats page and a contacts page, and runs the toolbar menu for
 * starting a chat and for creating, renaming or deleting a contact group. InitControls builds the
 * pages, wires their click callbacks and adds a page-change listener that keeps FCurrFragment in
 * step with the pager. The back key, activation and every menu decision read FCurrFragment.
 * Incoming chat messages reach the chats page through a message-center slot that InitControls
 * registers and onDestroyView removes. Group operations call HqPlatformCore with a callback and,
 * on success, reload the contacts page or send a broadcast.
 */
package com.talrara.heqia.client.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.client.R
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.consts.HqPlatFormConst
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.msgcenter.HqMessageCenter
import com.talrara.heqia.msgcenter.classes.HqAbsMsg
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.ui.controls.HqOrgUserViewer
import com.talrara.heqia.ui.fragments.HqChatsFragment
import com.talrara.heqia.ui.fragments.HqContactsFragment
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.astuetz.PagerSlidingTabStrip

class HqMyContactsFragment : HqBaseFragmentV4() {
    private var FViewPager: ViewPager? = null
    private var FTabLayout: PagerSlidingTabStrip? = null
    private var FChatFragment: HqChatsFragment? = null
    internal var FContactFragment: HqContactsFragment? = null
    /**
     * Null until InitControls runs, which sets it to the chats page. OnBackKeyPressed dereferences
     * it with !!, so a back key before that throws.
     */
    internal var FCurrFragment: HqBaseFragmentV4? = null
    private val REQUEST_CODE_SELECT_CONTACT = 4001
    private val MENUITEM_NEW_CHAT = 789
    private val MENUITEM_NEW_GROUP = 788

    private var FMenuNewGroup: MenuItem? = null
    private var FMenuRenameGroup: MenuItem? = null
    private var FMenuDeleteGroup: MenuItem? = null
    private var FMenuNewChat: MenuItem? = null


    private val MENUITEM_RENAME_GROUP = 802
    private val MENUITEM_DELETE_GROUP = 803
    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
     * on this fragment.
     */
    init {
        title = HqEEApplication.Instance!!.getString(R.string.fragment_contacts)
        setHasOptionsMenu(true)
    }
    override fun OnPermissionGranted(permission: String) {

    }
    override fun getViewResourceId(): Int {
        return R.layout.fragment_mycontacts
    }

    override fun GetActionBar(): Toolbar {
        return fRootView!!.findViewById<Toolbar>(R.id.toolbar)
    }

    override fun OnBackKeyPressed(): Boolean {
        // The back key is handed to whichever page is showing, and its answer is returned
        // unchanged.
        return FCurrFragment!!.OnBackKeyPressed()
    }

    override fun OnActivated() {
        super.OnActivated()
        // Only the chats page is passed the activation here; the contacts page gets OnActivated
        // only when the pager selects it.
        if (FCurrFragment != null && FCurrFragment == FChatFragment) {
            FChatFragment!!.OnActivated()
        }
    }

    override fun InitControls(view: View) {
        InitToolBar(view.findViewById<Toolbar>(R.id.toolbar))
        FViewPager = view.findViewById<ViewPager>(R.id.viewpager)
        FTabLayout = view.findViewById<PagerSlidingTabStrip>(R.id.tablayout)

        // The pages are made once: when this view is rebuilt (its tab left and come back to), the
        // child fragment manager still holds them and the pager shows those again.
        FChatFragment = FChatFragment ?: Fragment.instantiate(context, HqChatsFragment::class.java.name) as HqChatsFragment
        FContactFragment = FContactFragment ?: Fragment.instantiate(context, HqContactsFragment::class.java.name) as HqContactsFragment
        // The contacts page reports whether group editing is on, and that flag drives the rename
        // and delete items.
        FContactFragment!!.setEditGroupMenuVisibleHandler { isedit -> setGroupMenusVisibility(isedit) }
        val list = arrayOf<HqBaseFragmentV4>(FChatFragment!!, FContactFragment!!)

        // The pages are added through the child fragment manager, so they live under this
        // fragment; getItem hands back the prebuilt instances from the array.
        FViewPager!!.adapter = HqContactFragmentAdapter(childFragmentManager, list)
        FTabLayout!!.setViewPager(FViewPager)

        // Opens a chat between the signed-in user and the clicked chat's user; both are asserted
        // non-null.
        FChatFragment!!.OnChatClicked = { v, chat -> HqAppLauncher.RunChating(activity, HqPlatformCore.Instance!!.CurrUser!!, chat.user!!) }

        FContactFragment!!.OnUserClicked = {v, user -> HqBaseActivityLauncher.ShowUserInfoActivity(context, user as HqUserBase, false)}

        FViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Position 0 is the chats page and 1 the contacts page, matching the order of the
                // list array above.
                FCurrFragment = (if (position == 0) FChatFragment else FContactFragment)
                FMenuNewGroup?.setVisible(position == 1)
                FMenuNewChat?.setVisible(position == 0)
                FCurrFragment?.OnActivated()
                if (FCurrFragment == FChatFragment)
                    setGroupMenusVisibility(false)
                else
                    FContactFragment!!.resumeEditGroupMenus()
                super.onPageSelected(position)
            }
        })

        // The listener is added after the adapter, so the first page shown never passes through
        // onPageSelected and must be marked current here.
        FCurrFragment = FChatFragment
        HqMessageCenter.Instance?.RegisterSlot(FMsgSlot)
    }

    override fun onDestroyView() {
        // The slot registered in InitControls goes with the view, so the message center keeps no
        // page that is gone; a rebuilt view registers it again and its chat page reloads the
        // history.
        HqMessageCenter.Instance?.UnRegisterSlot(FMsgSlot)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and any other request code fall through to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_CONTACT) {
            // The picker runs in SingleUser mode, so only the first entry is used; an empty list
            // would throw here.
            val users = data!!.getSerializableExtra("result") as ArrayList<HqObject>
            val user = users[0] as HqUserBase
            HqAppLauncher.RunChating(activity, HqPlatformCore.Instance!!.CurrUser!!, user)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Created once with the fragment, so the same instance is passed to RegisterSlot and to
     * UnRegisterSlot.
     */
    private val FMsgSlot = object : HqMessageCenter.IHqChatMessageSlot {
        override fun OnMessageReceived(msg: HqAbsMsg) {
            // FChatFragment is set in InitControls before the slot is registered.
            FChatFragment!!.AddNewMsg(msg)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        // Items are added in code rather than inflated, and New chat starts visible only while the
        // chats page is current.
        FMenuNewChat = menu!!.add(0, MENUITEM_NEW_CHAT, 0, R.string.newchat)
        FMenuNewChat?.setVisible(FCurrFragment == FChatFragment)
        FMenuNewGroup = menu.add(0, MENUITEM_NEW_GROUP, 0, R.string.newgroup)
        // Order values 1 and 2 place Rename and Delete after the two items added with order 0.
        FMenuRenameGroup = menu.add(0, MENUITEM_RENAME_GROUP, 1,getString(R.string.menu_renamegroup))

        FMenuDeleteGroup = menu.add(0, MENUITEM_DELETE_GROUP, 2, getString(R.string.menu_deletegroup))
        // Starts with editing off: on the chats page all three group items are hidden, and on the
        // contacts page only New group is shown.
        setGroupMenusVisibility(false)

        super.onCreateOptionsMenu(menu, inflater)

    }

    /**
     * The flag is ignored while the chats page is current. For example, with the contacts page
     * current, true hides New group and shows Rename and Delete, while false does the opposite.
     */
    private fun setGroupMenusVisibility(vis: Boolean)
    {
        if (FCurrFragment == FChatFragment) {
            FMenuNewGroup?.setVisible(false)
            FMenuRenameGroup?.setVisible(false)
            FMenuDeleteGroup?.setVisible(false)

        } else {
            FMenuNewGroup?.setVisible(!vis)
            FMenuRenameGroup?.setVisible(vis)
            FMenuDeleteGroup?.setVisible(vis)

        }
    }
    /**
     * Rename and delete act only when the contacts page is current, because the group they change
     * is taken from FContactFragment. The superclass result is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item!!.itemId == MENUITEM_NEW_CHAT) {
            val title = getString(R.string.selectusers)
            HqAppLauncher.ShowSelectUserActivity(this, title, HqOrgUserViewer.HqUserViewMode.SingleUser, REQUEST_CODE_SELECT_CONTACT)
        } else if (item.itemId == MENUITEM_NEW_GROUP) {
            AddGroup()
        } else if (item.itemId == MENUITEM_RENAME_GROUP) {
            if (FCurrFragment is HqContactsFragment)
                ShowRenameGroupDialog()
        } else if (item.itemId == MENUITEM_DELETE_GROUP) {
            if (FCurrFragment is HqContactsFragment)
                ShowDeleteGroupDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Deletes the group currently open on the contacts page after confirmation. There is no cancel
     * button, so the dialog is closed by touching outside it.
     */
    private fun ShowDeleteGroupDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.option_deletegroup))
                .setPositiveButton(R.string.ok) { dg, which ->
                    HqPlatformCore.Instance!!.DeleteContactGroup(FContactFragment!!.getGroup().id) { isok, msg ->
                        if (isok == true) {

                            // Receivers of this broadcast read the id under the key groupid.
                            val intent = Intent(HqPlatFormConst.BROADCAST_GROUP_REMOVE)
                            intent.putExtra("groupid", FContactFragment!!.getGroup().id)
                            context.sendBroadcast(intent)

                            // After deletion, the back key is passed to the current page, as if
                            // the user had pressed it.
                            OnBackKeyPressed()
                        }
                    }
                }
                .show()
                .setCanceledOnTouchOutside(true)
    }
    /**
     * A name must be non-empty and at most 20 characters; a 21-character name only shows a toast
     * and sends no request.
     */
    private fun AddGroup() {

        val view = LayoutInflater.from(context).inflate(R.layout.view_commoneditor, null)

        val FLabelName = view.findViewById(R.id.editlabel) as TextView
        FLabelName.setText(R.string.newgroup)
        val FFieldGroupName = view.findViewById<View>(R.id.editvalue) as EditText
        FFieldGroupName.setHint(getString(R.string.input_group_name))

        AlertDialog.Builder(context)
                .setTitle("").setView(view)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    val name = FFieldGroupName.text.toString()
                    if (TextUtils.isEmpty(name))
                        Toast.makeText(context, R.string.require_groupname, Toast.LENGTH_SHORT).show()
                    else if (name.length > 20) {
                        Toast.makeText(context, R.string.groupname_too_long, Toast.LENGTH_SHORT).show()

                    } else {
                        // The new group is created with the signed-in user's ID as its only
                        // member.
                        HqPlatformCore.Instance!!.CreateContactGroup(name, arrayOf(HqPlatformCore.Instance!!.CurrUser!!.ID)) { group, msg ->

                            if (group != null) {
                                // The contacts page is reloaded only if it is still current when
                                // the callback arrives. The toast goes through runOnUiThread so
                                // that it shows on the UI thread.
                                if (FCurrFragment == FContactFragment) {
                                    FContactFragment!!.LoadCategories()
                                    activity.runOnUiThread { Toast.makeText(context, getString(R.string.group_create_suc), Toast.LENGTH_SHORT).show() }
                                }
                            }
                        }
                        dialog.dismiss()

                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Uses the same editor layout and the same 1 to 20 character rule as AddGroup; an empty name
     * repeats the prompt as a toast.
     */
    private fun ShowRenameGroupDialog() {
        val view = LayoutInflater.from(context).inflate(R.layout.view_commoneditor, null)
        val FLabelName = view.findViewById(R.id.editlabel) as TextView
        FLabelName.setText(R.string.option_enter_newgroupname)
        val FFieldGroupName = view.findViewById<View>(R.id.editvalue) as EditText
        FFieldGroupName.setHint(getString(R.string.option_enter_newgroupname))

        AlertDialog.Builder(context)
                .setTitle("").setView(view)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    val name = FFieldGroupName.text.toString()
                    if (TextUtils.isEmpty(name))
                        Toast.makeText(context, R.string.option_enter_newgroupname, Toast.LENGTH_SHORT).show()
                    else if (name.length > 20) {
                        Toast.makeText(context, R.string.err_groupname_toolong, Toast.LENGTH_SHORT).show()

                    } else {
                        // The group id is read from the contacts page when OK is pressed, so the
                        // rename applies to the group open at that moment.
                        HqPlatformCore.Instance!!.RenameContactGroup(FContactFragment!!.getGroup().id, name) { isok, msg ->

                            if (isok == true) {
                                // The local group object is updated before the broadcast, so the
                                // contacts page shows the new name without reloading.
                                FContactFragment!!.getGroup().name = name
                                val intent = Intent(HqPlatFormConst.BROADCAST_GROUP_RENAME)
                                intent.putExtra("groupid", FContactFragment!!.getGroup().id)
                                // The broadcast carries the id under groupid and the new name
                                // under name.
                                intent.putExtra("name", name)
                                context.sendBroadcast(intent)
                            }
                        }
                        dialog.dismiss()

                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * The page count is fixed by the array passed in, which holds two pages as built in
     * InitControls.
     */
    inner class HqContactFragmentAdapter(fragmentManager: FragmentManager, private val list: Array<HqBaseFragmentV4>) : FragmentPagerAdapter(fragmentManager) {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Fragment {
            return list[position]

        }

        override fun getPageTitle(position: Int): CharSequence {
            // Tab titles come from each page's own title property.
            val fragm = getItem(position) as HqBaseFragmentV4
            return fragm.title
        }
    }


}
