/*
 * Starts screens of the host app and external viewers through intents, from a static companion
 * with no shared state. RunApp is the core path: it picks an intent from the app's start URL, then
 * adds common extras and launches. That intent is either a named action with query pairs copied
 * into extras, or the in-app run screen with a combined URL whose {token} and {user} placeholders
 * are filled from the current user. RunMelnotoProtocol parses an app link into an app id and
 * argument string and hands both to RunApp. The other methods build one intent each, pin it to
 * this package, and start it directly or for a result.
 */
package com.talrara.heqia.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import com.talrara.heqia.HqActions
import com.talrara.heqia.base.HqGroup
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.heqia.ui.activity.HqAppRunActivity
import com.talrara.heqia.ui.controls.HqOrgUserViewer
import com.melnoto.netutils.QhUrlUtils
import java.io.Serializable
import java.util.regex.Pattern

class HqAppLauncher {
    companion object {

        /**
         * Opens the URL with whatever handles ACTION_VIEW; unlike the other launchers the intent
         * is not pinned to this package, so any installed app can handle it.
         */
        fun OpenExternalUrl(context: Context, url: String) {

            val uri = Uri.parse(url)

            if(uri != null) {
                val it = Intent(Intent.ACTION_VIEW,uri)
                context.startActivity(it)
            }
        }


        @Suppress("NAME_SHADOWING")
                /**
                 * 启动应用呈现
                 * @param context  主容器
                 * @param app      应用实例
                 * @return         是否已启动
                 */
        fun RunApp(context: Context, platform: HqPlatformCore, app: HqUserApp):Boolean{

            // Delegates with no argument string, so no "args" extra is added.
            return RunApp(context, platform,app,null)

        }

        /**
         * Requires application and its startUrl to be non-null. Returns true only when
         * startActivity does not throw; a failure shows a toast with the app name and returns
         * false.
         */
        fun RunApp(context: Context, platform: HqPlatformCore, app: HqUserApp, appArgs:String?):Boolean{

            var url : String

            var intent : Intent

            // A start URL beginning with "action:" in any letter case is treated as an intent
            // action rather than a page; for "action:com.x.OPEN?a=1" the action becomes
            // "com.x.OPEN" and a=1 becomes a string extra.
            if(app.application!!.startUrl!!.lowercase().startsWith("action:")){

                var action = app.application!!.startUrl!!.replace("action:","").replace("Action:","")
                action = action.trim()
                if(app.application!!.startUrl!!.contains("?")) {


                    action = app.application!!.startUrl!!.split("?")[0].replace("action:","").replace("Action:","")
                    action = action.trim()

                    intent = Intent(action)

                    val params = app.application!!.startUrl!!.split("?")[1]

                    // Only pairs that split into exactly two parts become extras: "a=1" adds a→1,
                    // while "b=" leaves one part once trailing empties are dropped and "x=1=2"
                    // leaves three, so both are skipped.
                    for (p in params.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                        if (p.contains("=")) {
                            val pv = p.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if(pv.count() == 2){
                                intent.putExtra(pv[0], pv[1])
                            }
                        }
                    }


                } else {

                    intent = Intent(action)

                }




                // In the action branch the url extra carries only the base URL, since the start
                // URL was used up as the action.
                url = app.application!!.baseUrl

            } else {


                intent = Intent(context, HqAppRunActivity::class.java)


                // The page URL joins base and start URLs; placeholders are substituted only when a
                // user is logged in, otherwise they stay literal in the URL.
                url = QhUrlUtils.Combin(app.application!!.baseUrl, app.application!!.startUrl)

                // 若是登陆登陆用户，需要的替换token值
                if (platform.CurrUser != null) {
                    url = url.replace("{token}", platform.CurrUser!!.Token)
                    url = url.replace("{user}", platform.CurrUser!!.Name)
                }

            }


            // Limits resolution to this app's own package, so both the action intent and the
            // explicit one launch only components inside it.
            intent.setPackage(context.packageName)

            try {
                // With no current user the extra is null; if the ID cannot be cast to Serializable
                // the exception is swallowed and launching continues without a uid.
                intent.putExtra("uid", platform.CurrUser?.ID as Serializable?)
            } catch (ex: Exception) {
            }

            intent.putExtra("url", url)
            intent.putExtra("title", app.application!!.name)
            intent.putExtra("appidentify", app.application!!.identify)
            intent.putExtra("appid", app.appId)
            intent.putExtra("apikey", platform.encryptKey)

            // The argument string becomes a map sent as the "args" extra: each piece is split at
            // its first '=', so "k=a=b&flag&k2=" gives k→"a=b" and k2→"" and skips "flag", and a
            // repeated key keeps its last value.
            if(!TextUtils.isEmpty(appArgs)){

                var args = mutableMapOf<String, String>()

                for(arg in appArgs!!.split("&")){
                    if(!arg.contains("=")){
                        continue
                    }

                    val index = arg.indexOf('=')
                    val key = arg.substring(0,index)
                    val value = arg.substring(index+1)

                    args.put(key, value)
                }

                intent.putExtra("args", args as Serializable)
            }

            try {

                context.startActivity(intent)

                return true

            } catch (ex: Exception) {
                Toast.makeText(context, "运行应用" + app.application!!.name + "失败.", Toast.LENGTH_LONG).show()
            }

            return false
        }

        /**
         * Starts the chat screen by its action name, passing both users as serializable extras; if
         * the action does not resolve, startActivity throws to the caller.
         */
        fun RunChating(context: Context, from: HqUserBase, to: HqUserBase) {
            val chatingIntent = Intent("heqia.apps.chating")
            chatingIntent.setPackage(context.packageName)
            chatingIntent.putExtra("self", from as Serializable)
            chatingIntent.putExtra("other", to as Serializable)

            context.startActivity(chatingIntent)
        }


        fun RunMelnotoProtocol(context: Context, platform: HqPlatformCore, url: String){

            var pattern = Pattern.compile("qianhe://app/((\\w|\\.)+)\\??.*?")
            val matcher = pattern.matcher(url)
            if (matcher.matches()) {
                val appId = matcher.group(1)
                val app = platform.GetAppByAppId(appId)
                if (app != null) {

                    var appArgs : String? = null

                    // Everything after the first '?' becomes the argument string, here "x=1"; with
                    // no '?' RunApp gets null.
                    val p = url.indexOf("?")
                    if(p > 0) {
                        appArgs = url.substring(p + 1)
                    }

                    HqAppLauncher.RunApp(context, platform, app, appArgs)
                }

            }
        }

        /**
         * Opens an arbitrary URL in the run screen with an empty app id. Returns false for an
         * empty url or when startActivity throws, silently in both cases.
         */
        fun RunUrl(context: Context, title: String, url: String):Boolean {

            if(TextUtils.isEmpty(url)){
                return false
            }

            val intent = Intent(context, HqAppRunActivity::class.java)

            intent.setPackage(context.packageName)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("appid", "")

            try {

                context.startActivity(intent)

                return true

            } catch (ex: Exception) {


            }

            return false

        }

        /**
         * Same intent as RunUrl but started for a result, so the outcome arrives in the activity's
         * onActivityResult under requestCode.
         */
        fun RunUrlForResult(activity: Activity, title: String, url: String, requestCode: Int):Boolean {

            if(TextUtils.isEmpty(url)){
                return false
            }

            val intent = Intent(activity, HqAppRunActivity::class.java)

            intent.setPackage(activity.packageName)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("appid", "")

            try {

                activity.startActivityForResult(intent, requestCode)

                return true

            } catch (ex: Exception) {

            }

            return false

        }

        /**
                 * 跳转至群组用户列表页面
                 * @param context   上下文
                 */
        fun ShowGroupUserListActivity(context: Context, group: HqGroup) {
                    // Passes the group whole as a serializable extra, resolved by action within
                    // this package.
                    val intent = Intent("heqia.core.groupuserlist")
                    intent.putExtra("group", group as Serializable)
                    intent.setPackage(context.packageName)
                    context.startActivity(intent)
                
        }

        /**
         * 跳转至选文件页面
         * */
        fun ShowSelectFilesActivity(caller: Any, title: String,pattern: String, mode: Int,requestCode: Int) {

            // The file pattern travels under the "types" key. A caller that is not an Activity or
            // a platform or support Fragment starts nothing and gets no error. A fragment must be
            // attached, since its activity supplies the package name.
            val intent = Intent(HqActions.HEQIA_NETDISK_SELECT_FILES)

            intent.putExtra("title", title)
            intent.putExtra("mode", mode)
            intent.putExtra("types", pattern)

            if (caller is Activity) {
                intent.setPackage(caller.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.support.v4.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            }

        }

        /**
         * 跳转至选用户页面
         *
         * @param caller       调用者
         * @param title       标题
         * @param mode       模式
         * @param requestCode 请求码
         */
        fun ShowSelectUserActivity(caller: Any, title: String, mode: Int, requestCode: Int) {
            // Sends the mode as a raw int under "mode", the same key the enum overload uses, so
            // the selection screen reads both alike.
            val intent = Intent("heqia.core.selectcontact")
            intent.putExtra("title", title)
            intent.putExtra("mode", mode)

            if (caller is Activity) {
                intent.setPackage(caller.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.support.v4.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            }

        }

        /**
         * 跳转至选用户页面
         *
         * @param caller         调用者
         * @param title         标题
         * @param mode          模式
         * @param requestCode   请求码
         */
        fun ShowSelectUserActivity(
                caller: Any,
                title: String,
                mode: HqOrgUserViewer.HqUserViewMode,
                requestCode: Int) {
            val intent = Intent("heqia.core.selectcontact")
            intent.putExtra("title", title)

            // The enum is sent by its ordinal, so reordering the HqUserViewMode constants changes
            // the number the selection screen receives.
            intent.putExtra("mode", mode.ordinal)

            if (caller is Activity) {
                intent.setPackage(caller.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            } else if (caller is android.support.v4.app.Fragment) {

                intent.setPackage(caller.activity.packageName)
                caller.startActivityForResult(intent, requestCode)
            }

        }

        /**
         * 跳转至用户详细信息页面
         *
         * @param context    上下文
         * @param user       用户实例
         * @param forbidChat 禁止聊天
         */
        fun ShowUserInfoActivity(context: Context, user: HqUserBase, forbidChat: Boolean) {
            // Starts the user detail screen; forbidChat is passed through as a boolean extra for
            // that screen to read.
            val rintent = Intent(HqActions.HEQIA_PLATFORM_USERINFO_ACTIVITY)
            rintent.setPackage(context.packageName)
            rintent.putExtra("user", user as Serializable)
            rintent.putExtra("forbidChat", forbidChat)

            context.startActivity(rintent)
        }
    }
}
