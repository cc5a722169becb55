/*
 * Shows the members of one contact group in a list split into letter sections with pinned headers,
 * and lets the user add members, remove one, rename the group or delete it. SetContentView reads
 * the group from the launching intent, builds the adapter, wires its click callbacks and then
 * calls LoadGroupUsers to fill it from HqPlatformCore. Every change goes through an asynchronous
 * HqPlatformCore call. The activity updates the adapter or title, or broadcasts the group ID for a
 * rename or delete, only when that call's callback reports true.
 */
package com.talrara.heqia.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.R
import com.talrara.heqia.base.HqGroup
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.core.consts.HqPlatFormConst
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.ui.controls.HqOrgUserViewer
import com.talrara.hqcommon.HqBackableActivity
import com.talrara.hqcommon.controls.PinnedHeaderListView
import com.talrara.hqcommon.controls.SectionedBaseAdapter

import java.util.TreeMap

class HqGroupUserListActivity : HqBackableActivity() {
    lateinit var FAdapter: HqGroupUsersAdapter
    /**
     * Set from the "group" intent extra in SetContentView; loading, the dialogs and
     * onActivityResult all read it, so none of them may run before that method.
     */
    lateinit var FGroup: HqGroup
    lateinit var ToolbarTitle: TextView
    private lateinit var FListView: PinnedHeaderListView

    /**
     * Item IDs added in onCreateOptionsMenu and matched again in onOptionsItemSelected.
     */
    private val MENUITEM_ADD_GROUPUSER = 801
    private val MENUITEM_RENAME_GROUP = 802
    private val MENUITEM_DELETE_GROUP = 803

    /**
     * Passed when launching user selection and checked in onActivityResult to recognise that
     * result.
     */
    private val REQUEST_CODE_SELECTUSER = 900

    /**
     * Adapter that groups users by first letter; each key of FContacts is one section and its list
     * holds that section's rows.
     */
    inner class HqGroupUsersAdapter : SectionedBaseAdapter() {

        var onUserClicked: ((view: View, user: HqUserBase) -> Unit)? = null
        var onUserLongClicked: ((view: View, user: HqUserBase) -> Unit)? = null
        /**
         * TreeMap keeps keys sorted, so sections appear in key order (for example "A" before "C");
         * each list keeps users in the order they were added.
         */
        private val FContacts = TreeMap<String, ArrayList<HqUserBase>>()

        /**
         * Walks the sorted keys, counting up to position. With keys A, C, M, position 2 gives "M";
         * any position past the last key gives null.
         */
        private fun GetSectionName(position: Int): String? {
            var index = 0

            for (name in FContacts.keys) {
                if (index == position) {
                    return name
                }
                index++
            }

            return null
        }

        /**
         * Returns null when the section index is past the last key, which getCountForSection turns
         * into 0.
         */
        private fun GetSetionList(position: Int): List<HqObject>? {
            val secName = GetSectionName(position)

            if (secName != null) {
                return FContacts[secName]
            } else {
                return null
            }
        }

        // Caches looked-up child views in the view's tag
        private fun <T : View> findViewOften(convertView:View,viewId:Int):T{
            // The first lookup on a freshly inflated row stores a new SparseArray in its tag.
            // Later binds of the recycled row reuse it, so findViewById runs once per view ID per
            // row.
            val viewHolder:SparseArray<View>;
            if(convertView.tag is SparseArray<*>){
                viewHolder = convertView.tag as SparseArray<View>;
            }else{
                viewHolder = SparseArray();
            }
            convertView.tag = viewHolder;

            var childView:View? = viewHolder.get(viewId);
            if(childView==null){
                childView = convertView.findViewById<View>(viewId);
                viewHolder.put(viewId,childView);
            }

            return childView as T;
        }

        /**
         * Creates the section list the first time a key is seen. A user already in the list is
         * skipped, so loading the same user twice adds one row.
         */
        fun Add(key: String, user: HqUserBase) {
            var list: ArrayList<HqUserBase>

            if (FContacts.containsKey(key)) {
                list = FContacts[key] as ArrayList<HqUserBase>
            } else {
                list = ArrayList()
                FContacts[key] = list
            }

            if (!list.contains(user)) {
                list.add(user)
            }
        }

        /**
         * Looks the section up by the user's current FirstLetter; the !! throws if no list exists
         * under that key.
         */
        fun Remove(user: HqUserBase) {
            FContacts[user.FirstLetter]!!.remove(user)
        }

        /**
         * Header rows are recycled like item rows, and only their text is rebound to the section
         * key.
         */
        override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView

            if (convertView == null) {
                convertView = LayoutInflater.from(this@HqGroupUserListActivity).inflate(R.layout.item_section, parent, false)

            }

            val tvSection = findViewOften<TextView>(convertView!!,R.id.sectionname)
            tvSection.text = GetSectionName(section)

            return convertView
        }

        override fun getCountForSection(section: Int): Int {
            val list = GetSetionList(section)

            if (list != null) {
                return list.size
            } else {
                return 0
            }
        }

        /**
         * Resolves the section index to its key, then indexes into that key's list.
         */
        override fun getItem(section: Int, position: Int): Any {
            val name = GetSectionName(section)

            return FContacts[name]!!.get(position)
        }

        /**
         * Row IDs are not used, so every row reports 0.
         */
        override fun getItemId(section: Int, position: Int): Long {
            return 0
        }

        /**
         * Binds the nickname, organisation and icon, and hides the arrow image. Click handlers are
         * reassigned on every bind, so a recycled row reports the user it now shows.
         */
        override fun getItemView(section: Int, position: Int, convertView: View?, parent: ViewGroup?): View {
            val obj = getItem(section, position) as HqObject
            var convertView = convertView

            if (convertView == null) {
                convertView = LayoutInflater.from(this@HqGroupUserListActivity).inflate(R.layout.item_contact, parent, false)

            }

            if (obj is HqUserBase) {
                val user = obj
                val tvUserName = findViewOften<TextView>(convertView!!,R.id.username)
                tvUserName.text = user.NickName

                val tvOrgName = findViewOften<TextView>(convertView!!,R.id.orgname);
                tvOrgName.text = user.OrgName
                tvOrgName.visibility = View.VISIBLE

                findViewOften<ImageView>(convertView!!,R.id.imggo).setVisibility(View.GONE);
                // The icon is loaded asynchronously through the xUtils image manager with the
                // small head-icon options.
                val imageManager = org.xutils.x.image();
                imageManager.bind(findViewOften<ImageView>(convertView!!,R.id.usericon),
                        user.Icon,HqImageOptions.getSmallHeadIconOptions());

                convertView!!.setOnClickListener {
                    if (onUserClicked != null) {
                        onUserClicked!!.invoke(convertView!!, obj)
                    }
                }

                convertView!!.setOnLongClickListener {
                    if (onUserLongClicked != null) {
                        onUserLongClicked!!.invoke(convertView!!, obj)
                    }
                    // Returning true consumes the long press, so the click handler does not fire
                    // after it.
                    true
                }

            }

            return convertView!!
        }

        /**
         * One section per distinct first-letter key.
         */
        override fun getSectionCount(): Int {
            return FContacts.keys.size
        }
    }

    /**
     * Adds the fetched users to whatever the adapter already holds. A null user list, such as on
     * error, leaves the list unchanged.
     */
    private fun LoadGroupUsers() {
        HqPlatformCore.instance!!.GetContactsInGroup(FGroup.ID) { users, error ->
            if (users != null) {
                for (user in users) {
                    FAdapter.Add(user.FirstLetter, user)
                }

                FAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun ShowDeleteGroupDialog() {
        val builder = AlertDialog.Builder(this)

        // The dialog lists a single option, so only position 0 triggers the delete request.
        builder.setItems(arrayOf<CharSequence>(getString(R.string.option_deletegroup)), DialogInterface.OnClickListener { dlgInterface, position ->
            if (position == 0) {
                HqPlatformCore.instance!!.DeleteContactGroup(FGroup.ID) { b, ex ->
                    if (b == true) {
                        // Tells other screens which group was removed, then closes this screen
                        // because the group no longer exists.
                        val intent = Intent(HqPlatFormConst.BROADCAST_GROUP_REMOVE);
                        intent.putExtra("groupid", FGroup.ID);
                        sendBroadcast(intent);

                        finish();
                    }
                }
            }
        })

        // show() returns the created dialog, which allows tapping outside it to close it.
        builder.show().setCanceledOnTouchOutside(true)
    }

    /**
     * Prompts for a new name and sends the rename only if it is 1 to 20 characters long. For
     * example, a 21-character name shows the too-long toast and sends no request.
     */
    private fun ShowRenameGroupDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.view_commoneditor, null)
        val lblEditLabel = view.findViewById<View>(R.id.editlabel) as TextView
        lblEditLabel.setText(R.string.option_enter_newgroupname)

        val editorValue = view.findViewById<View>(R.id.editvalue) as EditText
        editorValue.hint = getString(R.string.option_enter_newgroupname)

        AlertDialog.Builder(this)
                .setTitle("")
                .setView(view)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    val groupName = editorValue.text.toString()

                    if (TextUtils.isEmpty(groupName)) {
                        Toast.makeText(this@HqGroupUserListActivity, R.string.option_enter_newgroupname, Toast.LENGTH_SHORT).show()
                    } else if (groupName.length > 20) {
                        Toast.makeText(this@HqGroupUserListActivity, R.string.err_groupname_toolong, Toast.LENGTH_SHORT).show()
                    } else {
                        HqPlatformCore.instance!!.RenameContactGroup(FGroup.ID, groupName) { b, ex ->
                            if (b == true) {
                                // The local group object and the toolbar title change only after
                                // the server confirms the rename.
                                FGroup.name = groupName;
                                ToolbarTitle.text = FGroup.name;

                                val intent = Intent(HqPlatFormConst.BROADCAST_GROUP_RENAME);
                                intent.putExtra("groupid", FGroup.ID);
                                intent.putExtra("name", groupName);
                                sendBroadcast(intent);
                            }
                        }

                        dialog.dismiss()
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Order matters: the layout must be set before findViewById, FGroup must be read before the
     * title is set, and the adapter and its callbacks must exist before LoadGroupUsers fills them.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_group_userlist);

        FGroup = intent.getSerializableExtra("group") as HqGroup;

        ToolbarTitle = findViewById<View>(R.id.toolbartitle) as TextView;
        ToolbarTitle.setText(FGroup.name);

        FListView = findViewById<View>(R.id.ph_listview) as PinnedHeaderListView;

        FAdapter = HqGroupUsersAdapter();
        FAdapter.onUserClicked = { view, user ->
            HqAppLauncher.ShowUserInfoActivity(this, user, false)
        }

        // A long press offers one option, removing this user from the group.
        FAdapter.onUserLongClicked =  {view, user ->
            val builder = AlertDialog.Builder(this)

            builder.setItems(arrayOf<CharSequence>(getString(R.string.option_deletegroupuser)), DialogInterface.OnClickListener { dlgInterface, position ->
                if (position == 0) {
                    // Sends a one-element ID array; the row is removed locally only on success.
                    HqPlatformCore.instance!!.RemoveContactsFromGroup(arrayOf<Int>(user.ID), FGroup.ID) { b, ex ->
                        if (b == true) {
                            FAdapter.Remove(user);
                            FAdapter.notifyDataSetChanged();
                        }
                    }
                }
            })

            builder.show().setCanceledOnTouchOutside(true)
        }

        FListView.adapter = FAdapter
        LoadGroupUsers()
    }

    override fun SetupActivity() {
        super.SetupActivity()
        // Installs the toolbar view as the action bar.
        SetupActionbar(R.id.toolbar);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only a successful return from the user picker started by MENUITEM_ADD_GROUPUSER;
        // data!! expects the picker to always return an intent.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECTUSER) {
            val selectedUsers = data!!.getSerializableExtra("result") as ArrayList<HqUserBase>
            // Builds the ID array in the same order as the selected users.
            val userIds = Array<Int>(selectedUsers.size, { selectedUsers[it].ID });

            HqPlatformCore.instance!!.AddContactsToGroup(userIds, FGroup.ID) { b, ex ->
                if (b!!) {
                    for (user in selectedUsers) {
                        FAdapter.Add(user.FirstLetter, user)
                    }

                    FAdapter.notifyDataSetChanged()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Items are added in the order add, rename, delete, which matches their order values 0 to
        // 2.
        menu!!.add(0, MENUITEM_ADD_GROUPUSER, 0, getString(R.string.menu_addgroupuser))
        menu.add(0, MENUITEM_RENAME_GROUP, 1, getString(R.string.menu_renamegroup))
        menu.add(0, MENUITEM_DELETE_GROUP, 2, getString(R.string.menu_deletegroup))

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        val id = item?.itemId

        if (id == MENUITEM_ADD_GROUPUSER) {
            val selectContactTitle = getString(R.string.selectcontact)
            HqAppLauncher.ShowSelectUserActivity(this@HqGroupUserListActivity, selectContactTitle, HqOrgUserViewer.HqUserViewMode.MultiUser, REQUEST_CODE_SELECTUSER)
        } else if (id == MENUITEM_RENAME_GROUP) {
            ShowRenameGroupDialog()
        } else if (id == MENUITEM_DELETE_GROUP) {
            ShowDeleteGroupDialog()
        }


        // The base result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }
}
