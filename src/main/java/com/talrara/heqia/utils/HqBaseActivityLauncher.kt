/*
 * Companion helpers that open platform screens by action string, each building an intent from an
 * HqActions constant, restricting it to the caller's own package and attaching extras under fixed
 * keys that the receiving screen must read back. The event-list and user-info screens are
 * fire-and-forget starts, while the selection screens use startActivityForResult so the pick comes
 * back to the caller's onActivityResult tagged with the given requestCode. Setting the intent
 * package means only activities inside this app can resolve these actions.
 */
package com.talrara.heqia.utils

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.View

import com.talrara.heqia.HqActions
import com.talrara.heqia.base.HqAction
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.base.HqUserBase

import java.util.ArrayList

class HqBaseActivityLauncher {

    companion object {

        fun ShowAppEventsActivity(context: Context, app: HqUserApp) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_APP_EVENTLIST_ACTIVITY)
            intent.`package` = context.packageName
            intent.putExtra("app", app)

            context.startActivity(intent)
        }

        fun ShowSelectDesignatedUsersActivity(context: Activity, title: String, mode: Int, users: ArrayList<Int>, requestCode: Int) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_SELECT_DESIGNATED_USERS)
            intent.`package` = context.packageName
            intent.putExtra("title", title)
            intent.putExtra("mode", mode)
            intent.putIntegerArrayListExtra("users", users)

            context.startActivityForResult(intent, requestCode)
        }

        /**
         * caller may be an Activity, a platform Fragment or a support Fragment, and the result is
         * delivered to that same object; any other type matches none of the branches, so nothing
         * is started and no result ever arrives.
         */
        fun ShowSelectFilesActivity(caller: Any, title: String, pattern: String, mode: Int, requestCode: Int) {
            val intent = Intent(HqActions.HEQIA_NETDISK_SELECT_FILES)
            intent.putExtra("title", title)
            intent.putExtra("mode", mode)
            // The pattern travels under the key "types", so the file picker must read "types", not
            // "pattern".
            intent.putExtra("types", pattern)
            if (caller is Activity) {
                intent.`package` = caller.packageName
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.app.Fragment) {
                intent.`package` = caller.activity.packageName
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.support.v4.app.Fragment) {
                intent.`package` = caller.activity.packageName
                caller.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Same caller dispatch as ShowSelectFilesActivity, but without a file-type filter.
         */
        fun ShowSelectUserActivity(caller: Any, title: String, mode: Int, requestCode: Int) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_SELECT_USERS)
            intent.putExtra("title", title)
            intent.putExtra("mode", mode)
            if (caller is Activity) {
                intent.`package` = caller.packageName
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.app.Fragment) {
                intent.`package` = caller.activity.packageName
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.support.v4.app.Fragment) {
                intent.`package` = caller.activity.packageName
                caller.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Equivalent to the three-argument overload with forbidChat set to false.
         */
        fun ShowUserInfoActivity(context: Context, user: HqUserBase) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY)
            intent.`package` = context.packageName
            // The cast picks the Serializable overload of putExtra and throws ClassCastException
            // if the given HqUserBase instance does not implement Serializable.
            intent.putExtra("user", user as java.io.Serializable)
            intent.putExtra("forbidChat", false)
            context.startActivity(intent)
        }

        fun ShowUserInfoActivity(context: Context, user: HqUserBase, forbidChat: Boolean) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY)
            intent.`package` = context.packageName
            intent.putExtra("user", user as java.io.Serializable)
            intent.putExtra("forbidChat", forbidChat)
            context.startActivity(intent)
        }

        /**
         * Opens user info with a shared-element transition from the caller's avatar and name
         * views; when list is null the "useractions" extra is left out entirely.
         */
        fun ShowUserInfoActivity(activity: Activity, user: HqUserBase, iconview: View, nameview: View, list: List<HqAction>? = null) {
            val intent = Intent(HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY)
            intent.`package` = activity.packageName
            intent.putExtra("user", user as java.io.Serializable)
            intent.putExtra("forbidChat", false)
            if (list != null) {
                intent.putExtra("useractions", list as java.io.Serializable)
            }

            // The strings "userheadicon" and "usernickname" must equal the transitionName of the
            // matching views in the target layout, or the shared-element animation has nothing to
            // attach to.
            val activityOptionsCompat = ActivityOptions.makeSceneTransitionAnimation(activity,
                    Pair.create(iconview, "userheadicon"), Pair.create(nameview, "usernickname"))
            activity.startActivity(intent, activityOptionsCompat.toBundle())
        }
    }
}
