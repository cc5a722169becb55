/*
 * Hosts a web app in a group of web views and bridges its JavaScript to native Android features.
 * The page loads a generated qhplatform.js, built from an asset file plus one stub per
 * @JavascriptInterface method of QhJsInterface. Each stub calls CallNativeMethod, and
 * OnNativeMethodCall finds the matching bridge method by name and argument count, then invokes it
 * by reflection. Answers go back through RunPlatformCallBack, which runs qhplatform.CallFromNative
 * in the calling page. Asynchronous requests park a HqWebFuncCallBack in FWebMap under a request
 * code until onActivityResult or onRequestPermissionsResult picks it up. SetupActivity must run
 * InitControls before opening the start URL, because every later callback relies on the views and
 * listener it sets.
 */
package com.talrara.heqia.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Parcelable
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.controls.hqwebgroup.IQhCallBackArg
import com.talrara.controls.hqwebgroup.ITommWebBrowser
import com.talrara.controls.hqwebgroup.TTommWebViewGroup
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.R
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.IHqNetDiskCore
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.core.HqEEApplication
import com.talrara.heqia.core.utils.HqAppLauncher
import com.talrara.heqia.core.utils.HqLocationProvider
import com.talrara.heqia.os.HqPlatformCore
import com.talrara.hqcommon.HqAppActivity
import com.talrara.webapi.HqWebApiBase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melnoto.fileutils.QhUriUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Method

import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that shows one web app; the start URL comes from fServerUrl plus the "args" map extra,
 * and the toolbar title comes from the "title" extra.
 */
class HqAppRunActivity : HqAppActivity() {

    private var FRefreshLayout:SmartRefreshLayout? = null
    private var FWebGroup: TTommWebViewGroup? = null
    private var FTitle:TextView? = null
    private var FProgressbar:ProgressBar? = null
    private var FCloseBtn:View? = null
    private var FMenu:Menu? = null
    /**
     * Holds the upload callback handed over by OnGetCamera until onActivityResult delivers the
     * chosen image and clears it.
     */
    protected var mUploadMessage: Any? = null
    private val SELECT_FILECHOOSER = 103
    private val FEventHandler = Handler()
    /**
     * Camera output target; onActivityResult falls back to it when the chooser returns RESULT_OK
     * without a data URI.
     */
    protected var mCapturedImageURI: Uri? = null

    /**
     * Both service handles stay null until StartCoreService's asynchronous callbacks arrive, so
     * bridge methods reach them with ?. and get nothing before then.
     */
    private var FPlatform:IHqPlatformCore? = null
    private var FNetDisk:IHqNetDiskCore? = null

    /**
     * Holds at most one pending callback per request code; a newer request under the same code
     * replaces the older one, and entries are never removed after use.
     */
    val FWebMap = HashMap<Int,HqWebFuncCallBack>()
    val REQUEST_PERMISSION_LOCATION = 909
    private val REQUEST_CODE_SELECT_USER = 890
    /**
     * Works out to 890 + 9091 = 9981, so it cannot clash with the user-select code.
     */
    private val REQUEST_CODE_SELECT_FILES = REQUEST_CODE_SELECT_USER + 9091
    /**
     * Page menu items use IDs 1401 to 1500 (index 1 to 100); 1399 is the refresh item and 1400 is
     * never assigned.
     */
    private val MENUITEM_START_ID = 1400
    private val MENUITEM_END_ID = MENUITEM_START_ID + 100


    /**
     * Records which browser asked and which JavaScript callback id to answer; args carries request
     * data needed later, such as the field list for user selection.
     */
    inner class HqWebFuncCallBack(web: ITommWebBrowser, cb: String, var args: Any?){
        var web: ITommWebBrowser? = web
        var callBackFunc: String? = cb
    }

    /**
     * Back() returning false means there is no history left, so the activity closes; otherwise the
     * close button is shown so the user can leave in one tap.
     */
    internal fun DoGoBack(){
        if(!FWebGroup!!.Back()){
            finish()
        }else{
            FCloseBtn!!.visibility = View.VISIBLE
        }
    }

    // Builds the JavaScript stub on the qhplatform object that forwards a call to the native method
    private fun GetMethodJs(method:Method):String{
        // Worked example: SelectFiles(title, pattern, mutable, callback) with the callback marked
        // at index 3 yields "function (arg0,arg1,arg2,arg3)", registers arg3 under a fresh
        // methodid and calls CallNativeMethod("SelectFiles",arg0,arg1,arg2,methodid).
        var retstr = "qhplatform.%s = function ".format(method.name)
        // Stays -1 when no parameter carries IQhCallBackArg; break only leaves the inner loop, so
        // if several parameters are marked, the last one wins.
        var callbackindex = -1
        val pramaas = method.parameterAnnotations
        for(i in pramaas.indices){
            for(obj in pramaas[i]){
                if(obj is IQhCallBackArg){
                    callbackindex = i
                    break
                }
            }
        }
        val paras = method.parameterTypes
        retstr += "("
        for(i in paras.indices){
            retstr += if(i != paras.size - 1) "arg%s,".format(i) else "arg%s".format(i)
        }
        // Non-void methods get a trailing JS callback parameter, because their value comes back
        // through CallFromNative rather than as a return value; GetClientVer() becomes "function
        // (callback)" calling CallNativeMethod("GetClientVer",callback).
        if(method.returnType != Void.TYPE){
            retstr += "%scallback".format(if(paras.isNotEmpty()) "," else "")
        }
        retstr += ")\r\n{\r\n"
        if(callbackindex >= 0){
            // The '$' escape emits a literal dollar sign, so ids look like "$SelectFiles_"
            // followed by the millisecond time and a random 0 to 9999, making ids for repeated
            // calls unlikely to collide.
            retstr += """var methodid = "${'$'}%s_" + (new Date()).getTime() + parseInt(Math.random() * 10000);
    this.CallBackMethods.add(methodid, arg%s);
    var func = this.CallBackMethods.items(methodid);
""".format(method.name,callbackindex)
        }
        retstr += "this.CallNativeMethod(\"%s\"".format(method.name)
        if(paras.isNotEmpty()){
            retstr += ","
        }
        for(i in paras.indices){
            // The marked callback position passes methodid in place of the JS function, so the
            // native method receives a string id that it later hands to RunPlatformCallBack.
            if(i != callbackindex) {
                retstr += if (i != paras.size - 1) "arg%s,".format(i) else "arg%s".format(i)
            }else{
                retstr += if (i != paras.size - 1) "%s,".format("methodid") else "%s".format("methodid")
            }
        }
        if(method.returnType != Void.TYPE){
            retstr += ",callback"
        }
        retstr += ");\r\n}"
        return retstr
    }

    /**
     * Class.getMethods also returns inherited public methods, but only annotated ones get stubs;
     * their order follows getMethods, which Java does not guarantee.
     */
    fun GetQhplatformJs():String{
        var jsStr = ""
        for(tt in QhJsInterface::class.java.methods){
            if(tt.getAnnotation(JavascriptInterface::class.java)!=null) {
                jsStr += GetMethodJs(tt)
                jsStr += "\r\n\r\n"
            }
        }
        return jsStr
    }

    /**
     * Rebuilds the asset text with "\r\n" after each line; on any failure it returns whatever was
     * read so far, which is empty when the asset cannot be opened.
     */
    private fun getFromAssets(fileName:String):String{
        var result:String = ""
        try
        {
            val inputReader = InputStreamReader( assets.open(fileName) )
            BufferedReader(inputReader).use { bufReader ->
                do {
                    val line = bufReader.readLine()
                    if(line != null) {
                        result += line + "\r\n"
                    }
                }while (line !=null )
            }
            return result
        }
        catch(e:Exception){
           e.printStackTrace()
        }
        return result
    }

    /**
     * Wires the views and registers the single state listener through which the web group reports
     * loads, titles, console output and native calls.
     */
    private fun InitControls(){
        FCloseBtn = findViewById(R.id.btn_close)
        // The close button stays hidden until DoGoBack moves back inside the history.
        FCloseBtn!!.visibility = View.GONE
        FCloseBtn!!.setOnClickListener{finish()}
        FRefreshLayout = findViewById<View>(R.id.refreshlayout) as SmartRefreshLayout
        FWebGroup = findViewById<View>(R.id.appweb) as TTommWebViewGroup
        FTitle = findViewById<View>(R.id.toolbartitle) as TextView
        FTitle!!.text = intent.getStringExtra("title")
        FProgressbar = findViewById<View>(R.id.progressbar) as ProgressBar
        FWebGroup!!.SetOnStateChangedEvent(object :TTommWebViewGroup.IOnStateChangedEvent{
            override fun OnConsoleMessage(consoleMessage: ConsoleMessage) {
                val level = when(consoleMessage.messageLevel()){
                    ConsoleMessage.MessageLevel.DEBUG -> "Debug"
                    ConsoleMessage.MessageLevel.LOG -> "Log"
                    ConsoleMessage.MessageLevel.TIP -> "Tip"
                    ConsoleMessage.MessageLevel.ERROR -> "Error"
                    else -> "Debug"
                }
                // Every console message is logged at error priority whatever its level; the level
                // only appears inside the text.
                val message = "WebView Javascript %s : Source %s,第%d行, %s".format(level,consoleMessage.sourceId(),consoleMessage.lineNumber(),consoleMessage.message())
                Log.e("exception",message)
            }

            // JavaScript alerts become long toasts, so the page gets no modal dialog.
            override fun OnShowJsAlert(sender: Any?, web: ITommWebBrowser?, url: String?, message: String) {
                ShowTextToast(message)
            }

            override fun OnTitleChanged(sender: Any?, title: String?) {
                FTitle!!.text = title
            }

            // Each web view gets its own QhJsInterface bound to it, so bridge answers return to
            // the browser that made the call.
            override fun OnCreateJsInterface(sender: Any, web: ITommWebBrowser): Any? {
                return QhJsInterface(FWebGroup!!,web)
            }

            // args must be JSON array text; if parsing fails, jsonarray stays empty, so only a
            // zero-argument method with that name can match.
            override fun OnNativeMethodCall(sender: Any, webBrowser: ITommWebBrowser, methodid:String, methodname: String, args: String?) {
                Log.d("[qhplatform]","OnNativeMethodCall,method=%s,args=%s".format(methodname, args))
                if(args == null){
                    Log.d("[qhplatform]","OnNativeMethodCall error, args=null , the args must be not null!")
                    return
                }
                val jsinterface = webBrowser.GetJsInterface() as HqAppRunActivity.QhJsInterface
                var jsonarray = JSONArray()
                try{
                    jsonarray = JSONArray(args)
                }catch (e:Exception){
                    e.printStackTrace()
                }
                val tt = jsinterface.javaClass
                // A method matches on exact name and exact argument count, and the first match
                // ends the search; when nothing matches, the call is dropped and the page gets no
                // answer.
                for(m in tt.methods){
                    var javaInterfaceMethod = false
                    // return@forEach only skips to the next annotation and does not stop the loop,
                    // but once the flag is set it stays true.
                    m.declaredAnnotations.forEach { a ->
                        if(a is JavascriptInterface){
                            javaInterfaceMethod = true
                            return@forEach
                        }
                    }
                    if(!javaInterfaceMethod){
                        continue
                    }
                    if(m.name == methodname){
                        val cktypes = m.parameterTypes
                        if(jsonarray.length() == cktypes.size) {
                            try {
                                // JSONObject.NULL becomes Kotlin null; other values keep the types
                                // org.json produced (String, Integer, Boolean, JSONArray and so
                                // on), so a type that does not fit the parameter makes invoke
                                // throw into the catch below.
                                var retobjs = Array<Any?>(jsonarray.length(), {null})
                                for (i in 0 until jsonarray.length()) {
                                    val value = jsonarray.get(i)
                                    val obj = if(value == JSONObject.NULL) null else jsonarray.get(i)
                                    retobjs[i] = obj
                                }
                                val invokeobj = m.invoke(jsinterface, *retobjs)
                                // Void methods send no answer here; those with a callback id
                                // answer later through RunPlatformCallBack themselves.
                                if(m.returnType != Void.TYPE){
                                    RunPlatformCallBack(webBrowser,methodid,invokeobj)
                                }
                                return
                            }catch (e:Exception){
                                Log.e("[qhplatform]","OnNativeMethodCall error, method=%s".format(methodname), e)
                                if(m.returnType != Void.TYPE){
                                    RunPlatformCallBack(webBrowser,methodid,null)
                                }
                                return
                            }
                        }
                    }
                }
            }

            override fun OnBeforeLoad(sender: Any?, url: String?) {
                FProgressbar!!.visibility = View.VISIBLE
            }

            // Besides injecting the bridge script, this sets the activity title to the second
            // argument.
            override fun OnWebViewLoaded(sender: Any?, web: String?, url: String?) {
                InjectJavascript(FWebGroup!!.GetCurrWebView())
                FProgressbar!!.visibility = View.GONE
                title = web
            }

            override fun OnNewWebViewCreated(group: Any?, web: ITommWebBrowser?) {
                InjectJavascript(web!!)
            }

            // Returning true claims the chooser request; the upload callback is answered later in
            // onActivityResult.
            override fun OnGetCamera(sender: Any,web: ITommWebBrowser,uploadMsg: Any, params: Any) : Boolean {
                ShowChooseFileDialog(sender,web,uploadMsg,params)
                return true
            }

            // "qhplatform.js" is served as the asset file followed by the generated stubs,
            // "[system]" and "[static]" URLs map to files in app storage, and any other name is
            // opened from assets; an empty URL, a rejected path or any error yields null.
            override fun OnGetLocalResources(url: String): InputStream? {
                var inputstream: InputStream? = null
                if(!TextUtils.isEmpty(url)) {
                    try {
                        if (url == "qhplatform.js") {
                            val jsstr = GetQhplatformJs()
                            val filestr = getFromAssets("qhplatform.js") + jsstr
                            inputstream = ByteArrayInputStream(filestr.toByteArray())
                        } else if(url.startsWith("[system]")) {
                            val path = url.replace("[system]", "")
                            // canonicalFile resolves ".." and symlinks before the prefix test, and
                            // the appended separator stops a sibling such as "store2/a" from
                            // matching a storage folder named "store"; replace removes every
                            // occurrence of the marker, not only the leading one.
                            val tt = File(path).canonicalFile
                            // Only a file inside the app's storage folder is handed to the page.
                            if(tt.path.startsWith(File(HqEEApplication.instance!!.GetAppStoragePath()).canonicalPath + File.separator))
                                inputstream = FileInputStream(tt)
                        }else if(url.startsWith("[static]")) {
                            // Same handling as the "[system]" branch.
                            val path = url.replace("[static]", "")
                            val tt = File(path).canonicalFile
                            // Only a file inside the app's storage folder is handed to the page.
                            if(tt.path.startsWith(File(HqEEApplication.instance!!.GetAppStoragePath()).canonicalPath + File.separator))
                                inputstream = FileInputStream(tt)
                        }else{
                            inputstream = assets.open(url)
                        }
                    } catch (e: Exception) {
                        Log.e("qhplatform.js", e.message)
                    }
                }
                return inputstream
            }

            override fun OnGetLoadProgress(sender: Any?, browser: ITommWebBrowser?, progress: Int) {
                FProgressbar!!.progress = progress
                // Injection runs on every progress update as well; InjectJavascript's element-id
                // check keeps this to one script per document.
                InjectJavascript(browser!!)
            }

            override fun OnLoadError(sender: Any?, browser: ITommWebBrowser?, errorCode: Int, description: String?,  failingUrl: String?) {
                FProgressbar!!.visibility = View.GONE
            }

            // Runs when the group switches to a browser, so the title and page menu items follow
            // the visible page.
            override fun OnGetWebView(sender: Any?, browser: ITommWebBrowser?) {
               if(browser!= null)
                   RunWebOnActive(browser)
            }

            // Does not close anything directly; OnGoBack only asks the page to fire its GoBack
            // event.
            override fun OnNeedCloseWebView(sender: Any?, browser: ITommWebBrowser?) {
                OnGoBack()
            }

            override fun OnProcessUrl(sender: Any,browser: ITommWebBrowser, url: String): Boolean {
                var rettrue = false
                if(url.startsWith("melnoto://") && url.startsWith("melnoto://app/")){
                    HqAppLauncher.RunMelnotoProtocol(this@HqAppRunActivity,HqPlatformCore.instance!!,url)
                    rettrue = true
                }
                return rettrue
            }
        })
    }

    /**
     * The script tag gets the id '$qhjs' and is added only when document.head exists and no such
     * element is present, so repeated calls add it at most once per document.
     */
    private fun InjectJavascript(browser:ITommWebBrowser){
        val jstxt = StringBuilder()
        jstxt.appendLine("var qhjs = document.getElementById('\$qhjs');")
        jstxt.appendLine("if(document.head !=null && qhjs==null)")
        jstxt.appendLine("{")
        jstxt.appendLine("var platformjs = document.createElement('script');")
        jstxt.appendLine("platformjs.id = '\$qhjs';")
        jstxt.appendLine("platformjs.src = 'https://localres/qhplatform.js';")
        jstxt.appendLine("document.head.appendChild(platformjs);")
        jstxt.appendLine("console.log('EEE:platformjs injected')")
        jstxt.appendLine("}")
        browser.RunJavascript(jstxt.toString())
    }

    /**
     * Refreshes the toolbar for the now active browser and fires the page's 'Active' event when
     * qhplatform.FireEvent is a function.
     */
    private fun RunWebOnActive(browser:ITommWebBrowser){
        FTitle!!.text = browser.getTitle()
        if(FMenu!=null){
            // The list is the per-browser tag filled by AddOptionMenuItem; every menu item not in
            // it, including the refresh item, is hidden, and with no list all items are hidden.
            val list = browser.GetTagEx() as ArrayList<Any>?
            for (i in 0..FMenu!!.size() -1){
                FMenu!!.getItem(i).isVisible = if (list!=null) list.indexOf(FMenu!!.getItem(i)) > -1 else false
            }
        }
        browser.RunJavascript("if(typeof(qhplatform.FireEvent)=='function')qhplatform.FireEvent('Active');")
    }

    internal fun ShowTextToast(msg:String){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Each annotated public method here becomes a qhplatform function through GetMethodJs. Work
     * that must touch the UI is posted to FEventHandler, which is bound to the thread that created
     * the activity.
     */
    inner class QhJsInterface(webgroup:TTommWebViewGroup , webbrowser:ITommWebBrowser) : Object(){
        var FWebBrowser:ITommWebBrowser = webbrowser
        /**
         * Shadows the activity's own FWebGroup with the group passed in.
         */
        private val FWebGroup:TTommWebViewGroup = webgroup
        @JavascriptInterface
        public fun OpenUrl(url:String){
            FEventHandler.post { HqAppLauncher.OpenExternalUrl(this@HqAppRunActivity, url) }
        }
        @JavascriptInterface
        public fun SetScreenOrentation(type: Int) {
            setRequestedOrientation(type)
        }
        @JavascriptInterface
        public fun ClearHistory(){
            FEventHandler.post { FWebBrowser.clearHistory() }
        }
        @JavascriptInterface
        public fun Close(result: String){
            runOnUiThread(){
                setResult(Activity.RESULT_OK,intent.putExtra("closeresult",result))
                finish()
            }
        }
        @JavascriptInterface
        public fun ShowToast(msg: String){
            FEventHandler.post { ShowTextToast(msg) }
        }
        @JavascriptInterface
        public fun EnableScreenRotate(enabled: Boolean) {
            val mConfiguration = resources
            val ori = mConfiguration.getConfiguration().orientation
            if(enabled){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            }else {
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }
            }
        }
        @JavascriptInterface
        public fun SelectOrgUser(title: String, mutable: Int, fields:JSONArray , @IQhCallBackArg callback: String) {
            val itemType = object :TypeToken<List<String>>(){}.type
            val fieldlist = Gson().fromJson<List<String>>(fields.toString(),itemType)
            FWebMap[REQUEST_CODE_SELECT_USER] = HqWebFuncCallBack(FWebBrowser,callback,fieldlist)
            HqAppLauncher.ShowSelectUserActivity(this@HqAppRunActivity,title,mutable,REQUEST_CODE_SELECT_USER)
        }
        @JavascriptInterface
        public fun SelectFiles(title:String,pattern:String,mutable:Int, @IQhCallBackArg callback: String){
            FWebMap[REQUEST_CODE_SELECT_FILES] = HqWebFuncCallBack(FWebBrowser,callback,null)
            HqAppLauncher.ShowSelectFilesActivity(this@HqAppRunActivity,title,pattern,mutable,REQUEST_CODE_SELECT_FILES)
        }
        @JavascriptInterface
        public fun GetGPSLocation(@IQhCallBackArg callback:String) {
            val cb = HqWebFuncCallBack(FWebBrowser,callback,null)
            FEventHandler.post {
                if (ActivityCompat.checkSelfPermission(this@HqAppRunActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //未拥有权限
                    if(FWebMap.containsKey(REQUEST_PERMISSION_LOCATION)){
                        FWebMap.remove(REQUEST_PERMISSION_LOCATION)
                    }
                    FWebMap[REQUEST_PERMISSION_LOCATION] = cb
                    ActivityCompat.requestPermissions(this@HqAppRunActivity,arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSION_LOCATION)
                } else {
                    TryToGetGpsLocation(cb)
                }
            }
        }
        @JavascriptInterface
        public fun Run(protocol: String){
            HqAppLauncher.RunMelnotoProtocol(this@HqAppRunActivity,HqPlatformCore.instance!!,protocol)
        }
        @JavascriptInterface
        public fun SendAppEvent(event: String, args: String, badge: String) {
            val intent = Intent(HqActions.BROADCAST_RECEIVED_APP_EVENT)
            intent.putExtra("appid",FAppIdentify)
            intent.putExtra("event",event)
            intent.putExtra("args",args)
            intent.putExtra("badge",badge)
            sendBroadcast(intent)
        }
        @JavascriptInterface
        public fun CallWebApi(url: String,@IQhCallBackArg callback_method: String) {
            HqWebApiBase.HttpGetString(url,null){
                s, i ->
                RunPlatformCallBack(FWebBrowser,callback_method,s)
            }
        }
        @JavascriptInterface
        public fun EncryptUrl(src: String, @IQhCallBackArg callback_method: String) {
            val s = HqPlatformCore.instance!!.Encrypt(src)
            RunPlatformCallBack(FWebBrowser,callback_method,s)
        }
        @JavascriptInterface
        public fun GetPlatformUser(@IQhCallBackArg callback_method: String) {
            var obj:JSONObject? = null
            val gson = Gson()
            val jsstr = gson.toJson(FPlatform?.GetCurrUser())
            if(!TextUtils.isEmpty(jsstr) && jsstr!="null")
                obj = JSONObject(jsstr)
            RunPlatformCallBack(FWebBrowser,callback_method, obj)
        }
        @JavascriptInterface
        public fun ShowGPSSettings() {
            FEventHandler.post { ShowGPSSettingsActivity() }
        }
        @JavascriptInterface
        public fun IsGPSEnabled(@IQhCallBackArg callback_method:String) {
            FEventHandler.post {
                val locationManager = this@HqAppRunActivity.getSystemService(LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    RunPlatformCallBack(FWebBrowser,callback_method,true)
                }else{
                    RunPlatformCallBack(FWebBrowser,callback_method,false)
                }
            }
        }
        @JavascriptInterface
        public fun GetClientVer(): String{
            return HqEEApplication.instance!!.GetVersion()
        }
        @JavascriptInterface
        public fun GetDeviceModel(): String{
            // Produces "manufacturer;model;serial" in that order.
            return "%s;%s;%s".format(Build.MANUFACTURER,Build.MODEL,Build.SERIAL)
        }
        @JavascriptInterface
        public fun GetDeviceName(): String {
            return "Android"
        }
        @JavascriptInterface
        public fun Vibrate(vr:Int){
            val vibrator = application.getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // 震动指定时间
                vibrator.vibrate(vr.toLong())
            }
        }
        @JavascriptInterface
        public fun SetWebOverScrollEnabled(isEnable:Boolean){
            FRefreshLayout!!.setEnableHeaderTranslationContent(isEnable)
        }
        @JavascriptInterface
        public fun ShowConfirmDialog(title: String, msg: String, btn1: String, btn2: String,@IQhCallBackArg callback_method: String) {
            val btnclick = DialogInterface.OnClickListener{
                dialog, which ->
                RunPlatformCallBack(FWebBrowser,callback_method,which)
            }
            val builder = AlertDialog.Builder(this@HqAppRunActivity)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton(btn1,btnclick)
            builder.setNegativeButton(btn2,btnclick)
            builder.create().show()
        }
        @JavascriptInterface
        public fun AddOptionMenuItem(index: Int, title: String, @IQhCallBackArg callback_method: String) {
            if(index <= 0 || MENUITEM_START_ID + index > MENUITEM_END_ID){
                return
            }
            var item = FMenu!!.findItem(MENUITEM_START_ID + index)
            if(item != null){
                item.setTitle(title)
            }else{
                item = FMenu!!.add(1,MENUITEM_START_ID + index,0,title)
            }
            item.setIntent(Intent(callback_method))
            var list = FWebBrowser.GetTagEx() as ArrayList<Any>?
            if(list == null){
                list = ArrayList<Any>()
                FWebBrowser.SetTagEx(list)
            }
            if(list.indexOf(item) == -1){
                list.add(item)
            }
        }
        @JavascriptInterface
        public fun RemoveOptionMenuItem(index:Int) {
            FMenu!!.removeItem(MENUITEM_START_ID + index)
        }
        @JavascriptInterface
        public fun SetKeepScreenOn(keep: Boolean) {
            if(keep) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        @JavascriptInterface
        public fun OpenNetDiskFile(id: Int) {
            FNetDisk?.OpenFile(id)
        }
        @JavascriptInterface
        public fun OnGoBack(ret: Boolean) {
            if(ret) {
                FEventHandler.post {
                    DoGoBack()
                }
            }
        }
    }

    /**
     * args arrives as the vararg array, and each element becomes one JSON array entry, with null
     * written as JSON null.
     */
    fun GetJsStringArgs(args: Any): String {
        val jsarr = JSONArray()
        for(tt in args as Array<*>){
            jsarr.put(tt)
        }
        return jsarr.toString()
    }

    /**
     * Example: func "$GetGPSLocation_17" with 12.5 and 3.25 runs
     * qhplatform.CallFromNative('$GetGPSLocation_17',[12.5,3.25]); func is placed between single
     * quotes as is.
     */
    fun RunPlatformCallBack(web:ITommWebBrowser,func:String,vararg args: Any?) {
        val strs = GetJsStringArgs(args)
        val strjs = "qhplatform.CallFromNative('%s',%s)".format(func,strs)
        web.RunJavascript(strjs)
    }

    /**
     * A failure to open location settings is swallowed without feedback.
     */
    internal fun ShowGPSSettingsActivity(){
        val intent = Intent()
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try{
            startActivity(intent)
        }catch (ex:Exception){

        }
    }

    /**
     * The location provider is created on first use; with no known location, the answer is sent
     * from the change listener instead of right away, with latitude then longitude as arguments.
     */
    internal fun TryToGetGpsLocation(cb: HqWebFuncCallBack){
        if(HqLocationProvider.Instance == null)
            HqLocationProvider.Create(this)
        val location = HqLocationProvider.Instance!!.GetLocation()
        if(location == null)
        {
            HqLocationProvider.Instance!!.SetLocationChangeEvent(2000,object : HqLocationProvider.IQhLocationChangedEvent{
                override fun OnLocationChanged(latitude: Double, longitude: Double) {
                    RunPlatformCallBack(cb.web!!,cb.callBackFunc!!,latitude,longitude)
                }
            })
        }
        else{
            RunPlatformCallBack(cb.web!!,cb.callBackFunc!!,location.latitude,location.longitude)
        }
    }

    /**
     * Binding is asynchronous, so FPlatform and FNetDisk are assigned only when each callback
     * fires.
     */
    private fun StartCoreService(){
        HqServiceManager.Instance!!.GetService(this,HqActions.HEQIA_PLATFORM_SERVICE,IHqPlatformCore::class.java) { c: IHqPlatformCore -> FPlatform = c}
        HqServiceManager.Instance!!.GetService(this,HqActions.HEQIA_NETDISK_SERVICE,IHqNetDiskCore::class.java) { c: IHqNetDiskCore -> FNetDisk = c }
    }


    private fun ShowChooseFileDialog(sender:Any,web:ITommWebBrowser,uploadMsg: Any,params: Any){
        mUploadMessage = uploadMsg
        try {
            val imageStorageDir = File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder")

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs()
            }

            val file = File(
                    imageStorageDir.toString() + File.separator + "IMG_"
                            + System.currentTimeMillis().toString() + ".jpg")
            mCapturedImageURI = QhUriUtils.GetUriForFileByFileProvider(this,file)
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            val chooserIntent = Intent.createChooser(i, "Image Chooser")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
            startActivityForResult(chooserIntent, SELECT_FILECHOOSER)


        } catch (e: Exception) {
            Toast.makeText(baseContext, "Exception:" + e,
                    Toast.LENGTH_LONG).show()
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_app_run)
    }

    /**
     * Order matters: the toolbar and controls come first, then the start URL is built, session
     * cookies are cleared, the first window is opened and the core services are requested.
     */
    override fun SetupActivity(){
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        InitControls()
        var url = fServerUrl
        try{
            val args = intent.getSerializableExtra("args") as HashMap<String,String>?
            var asargs = ""
            args?.let { it ->
                it.forEach {
                    asargs += "${it.key}=${it.value}&"
                }
            }
            asargs = asargs.trim('&')
            url = if(!url.contains("?") )"$url?$asargs" else "$url&$asargs"
        }catch (ex:Exception){}
        SyncWebCookies(FWebGroup!!,url,"")
        FWebGroup!!.NewWindow(url)
        StartCoreService()
    }

    /**
     * Called with "" from SetupActivity: split yields [""], dropLastWhile empties it, and no
     * cookie is set, so the effect is clearing session cookies and enabling cookies.
     */
    private fun SyncWebCookies(group: TTommWebViewGroup,url:String,cookies:String){
        //同步COOKIE
        val manager = CookieManager.getInstance()
        manager.removeSessionCookies(ValueCallback<Boolean>{})
        manager.setAcceptCookie(true)
        for(s in cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }){
            val uri = Uri.parse(url)
            if(!TextUtils.isEmpty(uri.authority)) {
                manager.setCookie(uri.authority, s)
            }
        }
        manager.flush()

    }

    private fun SyncWebCookies2(group: TTommWebViewGroup,url:String,cookies: String,extra:String) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookies(ValueCallback<Boolean>{})
        var uri = Uri.parse(url)
        if (uri != null) {
            uri = Uri.parse(uri.scheme + "://" + uri.authority + "/")

            cookieManager.setCookie(uri.toString(), cookies + " Domain=" + uri.getAuthority())
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
            group.SetCookies(uri.toString(), cookies)
        }
    }

    /**
     * The refresh item uses ID 1399, just below the page item range, so onOptionsItemSelected can
     * tell the two apart.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        FMenu = menu
        if(menu != null) {
            menu.add(0,MENUITEM_START_ID-1,0,R.string.refresh)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home goes through OnGoBack, 1399 reloads the current view, IDs outside 1400 to 1500 go to
     * the base class, and the rest answer the page callback stored as the item's Intent action,
     * with the single argument null.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var handled = true
        val id = item!!.itemId
        if(id == android.R.id.home){
            handled = OnGoBack()
        }else if(id == MENUITEM_START_ID-1){
            val web = FWebGroup!!.GetCurrWebView()
            web?.let { web.reload() }
        }
        else if(id < MENUITEM_START_ID || id > MENUITEM_END_ID) {
            handled = super.onOptionsItemSelected(item)
        }else {
            val web = FWebGroup!!.GetCurrWebView()
            val intent = item.intent
            val callback = intent.action
            RunPlatformCallBack(web,callback,null)
        }
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == SELECT_FILECHOOSER){
            // Cancelling delivers null rather than an empty array; mUploadMessage is cleared
            // before delivery so one upload callback is answered only once.
            val result = if(Activity.RESULT_OK == resultCode) (data?.data ?: mCapturedImageURI) else null
            @Suppress("UNCHECKED_CAST")
            val callback = mUploadMessage as? ValueCallback<Array<Uri>>
            mUploadMessage = null
            callback?.onReceiveValue(if(result != null) arrayOf(result) else null)
        }
        if(Activity.RESULT_OK == resultCode){
            // Each selected HqObject is reduced to the field list saved by SelectOrgUser before
            // the JSON array is sent.
            if(requestCode == REQUEST_CODE_SELECT_USER){
                if(data!=null){
                    val back = FWebMap[requestCode]!!
                    val resultArr = JSONArray()
                    val arr = data.getSerializableExtra("result") as java.util.ArrayList<HqObject>
                    for (tt in arr){
                        val rr = tt.ToJsonObject(back.args as List<String>)
                        resultArr.put(rr)
                    }
                    RunPlatformCallBack(back.web!!,back.callBackFunc!!,resultArr)
                }
            }else if(requestCode == REQUEST_CODE_SELECT_FILES){
                if(data!=null) {
                    val back = FWebMap[requestCode]!!
                    // Each HqFile is serialized with Gson and re-parsed into a JSONObject, so the
                    // page receives an array of objects.
                    val resultArr = data.getSerializableExtra("result") as HashSet<HqFile>
                    val arr = JSONArray()
                    for(rr in resultArr){
                        val json = Gson().toJson(rr,HqFile::class.java)
                        arr.put(JSONObject(json))
                    }
                    RunPlatformCallBack(back.web!!, back.callBackFunc!!, arr)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * OnGoBack always returns true, so super.onBackPressed is never reached; leaving depends on
     * the page answering OnGoBack(true) or calling Close.
     */
    override fun onBackPressed() {
        if(!OnGoBack()) {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a grant resumes the parked GPS request.
        if(requestCode == REQUEST_PERMISSION_LOCATION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            val cb = FWebMap[requestCode]!!
            TryToGetGpsLocation(cb)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected fun CanGoBack(): Boolean {
        return FWebGroup!!.CanBack()
    }

    /**
     * Fires the page's 'GoBack' event when qhplatform.FireEvent exists, swallowing script errors;
     * otherwise it writes a fixed console line. It always reports the press as handled.
     */
    protected fun OnGoBack(): Boolean {
        val web = FWebGroup!!.GetCurrWebView()!!
        web.RunJavaScript("if (typeof (qhplatform) == 'object' && typeof(qhplatform.FireEvent)=='function'){try{qhplatform.FireEvent('GoBack');}catch (e){}}else{console.log('native:OnGoBack@OnGoBack14377307892612853([true])');}" ,{_-> })
        return true
    }
}
