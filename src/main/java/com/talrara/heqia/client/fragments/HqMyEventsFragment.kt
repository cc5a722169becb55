/*
 * Shows an app-events list under a toolbar and adds menu actions to clear all events or scan a QR
 * code. InitControls creates a child HqAppEventsFragment, and its three callbacks keep
 * FNewEventList, the app ids with unread events, in step. After each change they report through
 * OnAppEventChanged whether any ids remain. A scan runs from the menu item through a camera
 * permission request to FPermissionRequestListener and ScanCode. onActivityResult then routes the
 * scanned text by its prefix.
 */
package com.talrara.heqia.client.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.talrara.heqia.client.R
import com.talrara.heqia.client.utils.HqActivityLauncher
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.os.events.HqAppEventCenter
import com.talrara.heqia.ui.fragments.HqAppEventsFragment
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.talrara.webapi.HqWebApiBase
import com.d.a.PermissionManager
import com.d.a.c.PermissionListener
import com.d.a.c.PermissionRequest
import com.google.gson.Gson
import com.xys.libzxing.zxing.activity.CaptureActivity
import java.util.ArrayList

class HqMyEventsFragment : HqBaseFragmentV4() {
    private val MENUITEM_CLEAR_EVENTS = 709;
    private val MENUITEM_SCAN_QRCODE = 710
    private val REQUESTCODE_SCAN_QRCODE = 1909;
    /**
     * Stays null until InitControls runs; the callbacks and the clear-events action use it with
     * !!, so they depend on InitControls having run first.
     */
    private var FEventFragment: HqAppEventsFragment? = null;
    private val REQUEST_PERMISSION_CAMERA = 9870
    /**
     * Holds each app id at most once, because OnNewEventReceived checks contains before adding;
     * for ids "a", "a", "b" it holds [a, b] and the flag is true, and clicking an "a" event leaves
     * [b], still true.
     */
    private val FNewEventList = ArrayList<String>(0);

    /**
     * Runs at construction, before the fragment has a context, so the title string comes from the
     * HqEEApplication instance, which must already be set.
     */
    init {
        val app: HqEEApplication =
            HqEEApplication.Instance!!;
        val title: String = app.getString(R.string.fragment_events);
        this.setTitle(title);
        setHasOptionsMenu(true);
    }

    override fun GetActionBar(): Toolbar? {
        return this.getFRootView()!!.findViewById<View>(R.id.toolbar) as Toolbar;
    }

    override fun InitControls(view: View) {
        val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar;
        InitToolBar(toolbar);

        FEventFragment = HqAppEventsFragment();

        // Only events that carry an app are handled: the event is marked read locally and in
        // HqAppEventCenter, its app id leaves the unread list, the new flag is reported, and then
        // the app's events screen opens.
        FEventFragment!!.OnEventItemClicked = { view, event ->
            if (event.app != null) {
                event.readed = true;
                HqAppEventCenter.Instance!!.SetAppEventsStatus(event.appId, true);
                FNewEventList.remove(event.appId);
                OnAppEventChanged?.invoke(FNewEventList.size > 0);
                HqBaseActivityLauncher.ShowAppEventsActivity(activity, event.app!!);
            }
        };

        FEventFragment!!.OnNewEventReceived = { appid ->
            if (!FNewEventList.contains(appid))
                FNewEventList.add(appid);
            OnAppEventChanged?.invoke(FNewEventList.size > 0);
        };

        FEventFragment!!.OnEventItemRemoved = { event ->
            FNewEventList.remove(event.appId);
            OnAppEventChanged?.invoke(FNewEventList.size > 0);
        };

        // replace swaps out any fragment already in R.id.myevents, so a second InitControls call
        // leaves one list, not two.
        val fragtran = childFragmentManager.beginTransaction();
        fragtran.replace(R.id.myevents, FEventFragment);
        fragtran.commit();
    }

    override fun OnBackKeyPressed(): Boolean {
        return false;
    }

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Receives true while at least one app id is still unread and false once the list is empty;
     * when null, changes are only tracked.
     */
    var OnAppEventChanged: ((Boolean) -> Unit)? = null;

    override fun getViewResourceId(): Int {
        return R.layout.fragment_myevents;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for the scanner request code are handled; cancelled scans and
        // other request codes fall through silently.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUESTCODE_SCAN_QRCODE) {
                var str = data!!.getStringExtra("result");
                if (!TextUtils.isEmpty(str)) {
                    // Prefixes are checked in this order; text matching none of them is shown as a
                    // toast, and empty text is ignored.
                    if (str.startsWith("hqlogin://")) {
                        // The code carries an encrypted, url-encoded JSON login request
                        try {
                            // The steps run in reverse of how the payload was packed: strip the
                            // prefix, decrypt, URL-decode, then parse the JSON. An exception at
                            // any step shows error_qrcode, and a false result from
                            // SendCometRequest shows install_netdisk_first.
                            str = str.replace("hqlogin://", "");
                            val key = "<COMET_LOGIN_KEY>";
                            str = HqWebApiBase.Decrypt(key, str);
                            str = Uri.decode(str);
                            val req = Gson().fromJson<HqLoginRequest>(str, HqLoginRequest::class.java);
                            if (!HqPlatformCore.Instance!!.SendCometRequest(HqPlatformCore.Instance!!, req.Url, req.Code))
                                Toast.makeText(this.activity, R.string.install_netdisk_first, Toast.LENGTH_SHORT).show();
                        } catch (e: Exception) {
                            Toast.makeText(this.activity, R.string.error_qrcode, Toast.LENGTH_SHORT).show();
                        }
                    } else if (str.startsWith("heqia://")) {
                        // The rest of the scanned text is not used; this request code is not
                        // matched by onActivityResult here.
                        HqActivityLauncher.ShowSelectEnterpriseActivity(this.activity, 1000);
                    } else if (str.startsWith("http://") || str.startsWith("https://")) {
                        Toast.makeText(this.activity, R.string.opening_use_browser, Toast.LENGTH_LONG).show();
                        // The empty second argument is passed through unchanged alongside the
                        // scanned URL.
                        HqAppLauncher.RunUrl(this.activity, "", str);
                    } else {
                        Toast.makeText(this.activity, str, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The scanner returns its text under the "result" extra, which onActivityResult reads.
     */
    fun ScanCode() {
        val intent = Intent(this.activity, CaptureActivity::class.java)
        startActivityForResult(intent, REQUESTCODE_SCAN_QRCODE);
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // These ids are the values onOptionsItemSelected matches, so they must stay distinct.
        var item = menu!!.add(0, MENUITEM_CLEAR_EVENTS, 0, R.string.clearevents);
        item.setIcon(R.drawable.ic_delete_forever_24dp);
        menu!!.add(0, MENUITEM_SCAN_QRCODE, 0, R.string.scanqrcode);
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            MENUITEM_CLEAR_EVENTS -> {
                var confirmclearevents: AlertDialog.Builder =
                    AlertDialog.Builder(this.activity);
                confirmclearevents.setTitle(R.string.title_clear_events);
                confirmclearevents.setMessage(R.string.confirm_clear_events);
                // Events are cleared only when OK is pressed; the negative button has no listener
                // and just closes the dialog.
                confirmclearevents.setPositiveButton(
                    R.string.ok,
                    DialogInterface.OnClickListener { dialog, which ->
                        FEventFragment!!.ClearAllEvents();
                    });
                confirmclearevents.setNegativeButton(R.string.cancel, null);
                confirmclearevents.create().show();
            }
            MENUITEM_SCAN_QRCODE -> {
                // The scanner is not opened here; it opens only from permissionGranted once camera
                // access is granted.
                val request: PermissionRequest = PermissionManager.with(this.activity);
                request.permissions(Manifest.permission.CAMERA);
                request.requestCodes(REQUEST_PERMISSION_CAMERA);
                request.listener(FPermissionRequestListener);
                request.request();
            }
        }

        // Both handled items still return the base class result.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results go to PermissionManager with this fragment and the request code, the same code
        // given to requestCodes, before the base class sees them.
        PermissionManager.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * None of the three callbacks checks requestCode: a denial shows a short toast, a grant starts
     * the scan, and a rationale request does nothing.
     */
    val FPermissionRequestListener = object : PermissionListener {
        override fun permissionDenied(requestCode: Int) {
            Toast.makeText(this@HqMyEventsFragment.context, "\u6ca1\u6709\u83b7\u53d6\u5230\u62cd\u7167\u6743\u9650", Toast.LENGTH_SHORT).show();
        }

        override fun permissionGranted(requestCode: Int) {
            ScanCode()
        }

        override fun permissionRationale(requestCode: Int) {

        }
    }

    /**
     * Gson fills Url and Code by field name from the decoded JSON; they are passed on as the
     * address and code for SendCometRequest.
     */
    inner class HqLoginRequest {
        var Url: String = "";
        var Code: String = "";
    }
}
