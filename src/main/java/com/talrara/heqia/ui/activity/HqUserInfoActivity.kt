/*
 * Shows a contact's profile screen and lets the viewer call them, chat with them, add or remove
 * them as a common contact, or pick one of the actions the caller passed in. SetupActivity builds
 * the screen: InitControls reads the "user" and "useractions" intent extras, fills the views
 * through ShowUserInfo and wires the listeners. The pull-to-refresh header and the scroll view
 * share mOffset and mScrollY to move the parallax header together. Tapping a phone number stores
 * it in CurrentPhoneNumber, then asks for the call permission; the dialer opens only from the
 * granted callback.
 */
package com.talrara.heqia.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.R
import com.talrara.heqia.HqActions
import com.talrara.heqia.base.HqAction
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.core.consts.HqPlatFormConst
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqImageOptions
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqBackableActivity
import com.d.a.PermissionManager
import com.d.a.c.PermissionListener
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener
import com.scwang.smartrefresh.layout.util.DensityUtil

import java.io.Serializable

import org.xutils.x

class HqUserInfoActivity : HqBackableActivity(), PermissionListener {

    /**
     * Stays null until InitControls reads the "user" extra; every later handler unwraps it with
     * !!.
     */
    var FUser: HqUserBase? = null
    private var mForbidChat: Boolean = false
    /**
     * Half of the header pull distance. The header's translationY is always mOffset - mScrollY, so
     * both listeners must write these fields.
     */
    private var mOffset = 0
    private var mScrollY = 0

    private var FFlag_IsCommonContact: ImageView? = null
    private var FBtn_AddCommonContact: android.widget.Button? = null

    private val REQUEST_CALL_PHONE = 1000
    private val REQUEST_PERMISSION_SETTING = 1002
    /**
     * The last tapped phone number, kept across the asynchronous permission request for
     * permissionGranted to dial.
     */
    private var CurrentPhoneNumber = ""

    /**
     * Adds one full-width button to panel_useractions for each action; a null list adds nothing.
     */
    private fun AddUserActions(list: List<HqAction>?) {
        val panelActions = findViewById(R.id.panel_useractions) as LinearLayout

        list?.forEach { action ->
            val aButton = Button(this)
            aButton.setBackgroundResource(R.drawable.roundedview_blue)
            aButton.text = action.getTitle()
            aButton.setTextColor(Color.WHITE)
            // getDimension already returns pixels, so the size is set in PX units to avoid scaling
            // it a second time.
            aButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.textsize))
            aButton.setTypeface(Typeface.SERIF)
            aButton.height = resources.getDimensionPixelSize(R.dimen.button_height_md)
            aButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val resultData = Intent(HqActions.HEQIA_USER_ACTION_PERFORMED)
                    // Returns the chosen action to the caller as the "data" extra with RESULT_OK
                    // and closes the screen. The cast throws if the HqAction instance is not
                    // Serializable.
                    resultData.putExtra("data", action as Serializable)
                    this@HqUserInfoActivity.setResult(RESULT_OK, resultData)
                    this@HqUserInfoActivity.finish()
                }

            })
            val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A 10dp bottom margin separates the stacked buttons.
            layoutParams.setMargins(0, 0, 0, DensityUtil.dp2px(10F))
            aButton.layoutParams = layoutParams
            panelActions.addView(aButton)
        }

    }

    private fun InitControls() {
        val mListView = findViewById<View>(R.id.parallax)
        val mRefreshLayout = findViewById(R.id.refreshlayout) as RefreshLayout
        val scrollView = findViewById(R.id.scrollView) as NestedScrollView
        val buttonBarLayout = findViewById<View>(R.id.buttonBarLayout)
        val toolbar = findViewById(R.id.toolbar) as Toolbar

        mRefreshLayout.setOnMultiPurposeListener(object : SimpleMultiPurposeListener() {
            override fun onHeaderPulling(header: RefreshHeader?, percent: Float, offset: Int, bottomHeight: Int, extendHeight: Int) {
                // The header moves at half the pull speed. For example, offset 100 gives mOffset
                // 50, and with mScrollY 20 the translationY is 30.
                mOffset = offset / 2
                mListView.translationY = (mOffset - mScrollY).toFloat()
                // The toolbar fades out as the pull reaches its trigger point. Clamping percent to
                // 1 keeps the alpha at 0 on an over-pull.
                toolbar.alpha = 1 - Math.min(percent, 1f)
            }

            override fun onHeaderReleasing(header: RefreshHeader?, percent: Float, offset: Int, bottomHeight: Int, extendHeight: Int) {
                mOffset = offset / 2
                mListView.translationY = (mOffset - mScrollY).toFloat()
                toolbar.alpha = 1 - Math.min(percent, 1f)
            }
        })
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            private val maxHeight = DensityUtil.dp2px(170F)
            // The mask keeps only the RGB part of the primary colour, so an alpha byte can be ORed
            // in later.
            private val primaryColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary) and 0x00ffffff
            private var lastScrollY = 0

            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                var scrollY1 = scrollY
                // Updates happen only while the previously recorded position is below maxHeight.
                // Because the recorded value is clamped, reaching maxHeight stops updates until a
                // lower position is recorded.
                if (lastScrollY < maxHeight) {
                    scrollY1 = Math.min(maxHeight, scrollY1)
                    mScrollY = if (scrollY1 > maxHeight) maxHeight else scrollY1
                    buttonBarLayout.alpha = 1f * mScrollY / maxHeight
                    // The alpha byte is 255 * mScrollY / maxHeight, shifted to the top byte. For
                    // example, mScrollY at half of maxHeight gives 127, which is a half-opaque
                    // primary colour.
                    toolbar.setBackgroundColor(255 * mScrollY / maxHeight shl 24 or primaryColor)
                    mListView.translationY = (mOffset - mScrollY).toFloat()
                }
                lastScrollY = scrollY1
            }

        })
        // The cast throws if the launching intent has no "user" extra, so callers must always
        // supply it.
        FUser = intent.getSerializableExtra("user") as HqUserBase
        ShowUserInfo(FUser!!)
        val btnStartChat = findViewById(R.id.btn_newchat) as View
        btnStartChat.visibility = if (mForbidChat) View.GONE else View.VISIBLE
        btnStartChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val ins = HqPlatformCore.Companion.getInstance()!!
                // Needs a current user in the platform core; a null current user throws here.
                HqAppLauncher.RunChating(this@HqUserInfoActivity, ins.CurrUser!!, FUser!!)
            }
        })

        FFlag_IsCommonContact = findViewById(R.id.isFriend) as ImageView
        FBtn_AddCommonContact = findViewById(R.id.btn_addToCommonContact) as Button

        FBtn_AddCommonContact!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                HqPlatformCore.getInstance()!!.AddFriend(FUser!!.ID) { success, info ->
                    if (success == true && HqPlatformCore.getInstance()!!.FCommonContacts.contains(FUser!!) == false) {
                        HqPlatformCore.getInstance()!!.FCommonContacts.add(FUser!!)
                        RefreshCommonContactFlag()
                    }
                }
            }

        })

        RefreshCommonContactFlag()

        // An unchecked cast. A missing extra gives null, and then no action buttons appear.
        val useractions = intent.getSerializableExtra("useractions") as List<HqAction>?
        AddUserActions(useractions)
    }

    /**
     * Shows exactly one of the contact flag and the add button. It depends on InitControls having
     * assigned both views and FUser first.
     */
    fun RefreshCommonContactFlag() {
        if (HqPlatformCore.getInstance()!!.IsCommonContact(FUser!!.ID)) {
            FFlag_IsCommonContact!!.visibility = View.VISIBLE
            FBtn_AddCommonContact!!.visibility = View.GONE
        } else {
            FFlag_IsCommonContact!!.visibility = View.GONE
            FBtn_AddCommonContact!!.visibility = View.VISIBLE
        }
    }

    private fun ShowUserInfo(u: HqUserBase) {
        val titleView = findViewById(R.id.toolbartitle) as TextView
        val usernameView = findViewById(R.id.txt_username) as TextView
        val usersignView = findViewById(R.id.txt_usersign) as TextView
        val usericonView = findViewById(R.id.usericon) as ImageView
        val userorgnameView = findViewById(R.id.txt_userorgname) as TextView
        val userdutyView = findViewById(R.id.txt_userduty) as TextView
        val mobilephoneView = findViewById(R.id.txt_mobilephone) as TextView
        mobilephoneView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty number is ignored. getText returns the displayed text, so the HTML tags
                // set below never reach the tel: URI.
                if (mobilephoneView.text.length != 0) {
                    CurrentPhoneNumber = mobilephoneView.getText().toString()
                    requestCallPhonePermission()
                }
            }
        })
        val workphoneView = findViewById(R.id.txt_workphone) as TextView
        workphoneView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (workphoneView.text.length != 0) {
                    CurrentPhoneNumber = workphoneView.getText().toString()
                    requestCallPhonePermission()
                }
            }
        })
        val emailView = findViewById(R.id.txt_email) as TextView

        titleView.text = u.NickName
        usernameView.text = u.NickName
        usersignView.text = u.Memo
        userdutyView.text = u.BusinessTitle
        userorgnameView.text = u.OrgName
        // The number is drawn coloured and underlined so it reads as a tappable link.
        mobilephoneView.text = Html.fromHtml("<font color='#2233ff'><u>" + u.MobilePhone + "</u></font>")
        workphoneView.text = Html.fromHtml("<font color='#2233ff'><u>" + u.WorkPhone + "</u></font>")
        emailView.text = u.Email
        // Loads the icon from u.Icon into the avatar view through xUtils, using the small
        // head-icon options.
        x.image().bind(usericonView, u.Icon, HqImageOptions.getSmallHeadIconOptions())
    }

    private fun requestCallPhonePermission() {
        // Asks for CALL_PHONE with rationale enabled. PermissionManager answers through this
        // activity's permissionGranted, permissionDenied or permissionRationale.
        PermissionManager.with(this)
                .rationale(true)
                .permissions(
                        Manifest.permission.CALL_PHONE)
                .requestCodes(
                        REQUEST_CALL_PHONE)
                .listener(this)
                .request()
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_user_info)
    }

    /**
     * InitControls runs after the base setup and the toolbar setup, because it looks up views in
     * the layout that SetContentView inflated.
     */
    override fun SetupActivity() {
        super.SetupActivity()

        SetupActionbar(R.id.toolbar)

        InitControls()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // The item id 0 added here is the id that onOptionsItemSelected checks for.
        menu!!.add(0, 0, 0, R.string.remove_common_contact).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!!.itemId == 0) {
            val alert = AlertDialog.Builder(this)
            alert.setMessage(R.string.remove_common_contact_msg)
            // After confirmation the friend is removed. Only on success is BROADCAST_USER_CHANGED
            // sent and the screen closed, so other listeners can reload. On failure the screen
            // stays open with no message.
            alert.setPositiveButton(R.string.ok) { dialog, whichButton ->
                HqPlatformCore.getInstance()!!.RemoveFriend(FUser!!.ID) { success, info ->
                    if (success == true) {
                        val intent = Intent(HqPlatFormConst.BROADCAST_USER_CHANGED)
                        this@HqUserInfoActivity.sendBroadcast(intent)
                        this@HqUserInfoActivity.finish()
                    }
                }
                // The dialog closes right away, without waiting for the removal callback.
                dialog.dismiss()
            }
            alert.create().show()

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forward results to the permission helper
        if (REQUEST_CALL_PHONE == requestCode) {
            PermissionManager.onRequestPermissionsResult(this, requestCode, grantResults)
        }
    }

    /**
     * The dialog cannot be cancelled. One button only closes it; the other opens this package's
     * app-details settings page so the user can grant the permission by hand.
     */
    override fun permissionDenied(requestCode: Int) {
        val dialog = AlertDialog
                .Builder(this)
                .setTitle("系统提示")
                .setMessage("您拒绝了拨打电话权限！")
                .setCancelable(false)
                .setNegativeButton("退出") { dialogInterface, i -> dialogInterface.dismiss() }
                .setPositiveButton("去设置"
                ) { settingsDialog, which ->
                    settingsDialog.dismiss()
                    val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", getPackageName(), null)
                    intent.data = uri
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                }
        dialog.create().show()
    }

    /**
     * Called when the call-phone permission has been granted; opens the dialer with the selected number.
     *
     * @param requestCode The request code associated with the granted permissions.
     */
    override fun permissionGranted(requestCode: Int) {
        val intent = Intent(Intent.ACTION_DIAL)
        // Uses the number the user last tapped. For example, tapping a work phone of 12345 dials
        // "tel:12345". ACTION_DIAL only fills in the dialer and does not place the call.
        intent.data = Uri.parse("tel:$CurrentPhoneNumber")
        startActivity(intent)
    }

    /**
     * Called when the user should be asked again to allow the call-phone permission.
     *
     * @param requestCode The request code associated with the denied permissions.
     */
    override fun permissionRationale(requestCode: Int) {
        // Only a short toast is shown; no new permission request is made here.
        Toast.makeText(this, "请开启拨打电话权限！", Toast.LENGTH_SHORT).show()
    }
}
