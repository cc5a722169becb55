/*
 * Client-side hub for a platform web API: constructing it stores the object in the companion's
 * FInstance, and it wraps HqWebApiBase calls for product setup, login, contacts, organizations,
 * users and installed apps. Most methods send one module/function request through CallWebApi and
 * pass the decoded result and error string to a caller callback, often after prefixing relative
 * image paths with the server address. Init or RemoteInit comes first, then InitPlatform, whose
 * product is needed by Login and by the platform-app lookup, then Login, which loads organizations
 * and friends, and LoadUserApps. Progress is broadcast through DispatchPlatformStatus to handlers
 * registered with OnPlatformStatus, and InitWebHeaders puts the current user's token into the
 * User-Agent header.
 */
package com.talrara.heqia.os

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.talrara.heqia.HqOptions
import com.talrara.heqia.base.HqAppBase
import com.talrara.heqia.base.HqDevice
import com.talrara.heqia.base.HqGroup
import com.talrara.heqia.base.HqLoginResult
import com.talrara.heqia.base.HqOrganization
import com.talrara.heqia.base.HqProduct
import com.talrara.heqia.base.HqStoreApp
import com.talrara.heqia.base.HqUserApp
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.core.enterprises.HqEnterprise
import com.talrara.webapi.HqWebApiBase
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 平台核心类，提供所有平台应用程序都需要使用到的功能。
 */
class HqPlatformCore(
    enterprise: HqEnterprise,
    apiurl: String,
    //设备码
    imei: String,
    //APP版本号
    appver: String
) : com.talrara.webapi.HqWebApiBase(apiurl, HqPlatformCore.FDefaultApiKey) {

    // 读取时返回内部状态，写入只保存到自身字段
    var IsInialized: Boolean = false
        get() = FInitialized
    /**
     * Reads FProduct, which stays null until InitPlatform's response reaches OnProductInited.
     */
    var Product: HqProduct? = null
        get() = FProduct
    var CurrDevice: HqDevice? = null
        get() = FCurrDevice
    var CurrUser: HqUserBase? = null
        get() = FCurrUser

    /**
     * Identify given to the synthetic platform app built in OnProductInited; FindUserAppById
     * returns that app for ID 0.
     */
    val PlatformAppId: String = "[system]"

    private var FImei: String = ""
    private var FVersion: String = ""
    /**
     * Installed apps of the current user: LoadUserApps replaces the contents, UnInstallApp removes
     * entries, and the app lookups below scan it.
     */
    private var FUserApps = ArrayList<HqUserApp>()
    /**
     * User cache keyed by user ID; only GetUserById fills it, GetUserById and GetUserByName read
     * it, and Destroy empties it.
     */
    private val FUserCaches = ConcurrentHashMap<Int, HqUserBase>()

    private var FProduct: HqProduct? = null
    // 设置当前用户时同步更新用户令牌
    private var FCurrUser: HqUserBase? = null
        set(value) {
            field = value
            // The token follows the assigned user, and a null user gives an empty token, so
            // RemoteInit and Logout keep the request header in step.
            FUserToken = if (FCurrUser != null) FCurrUser!!.Token else ""
        }
    private var FCurrDevice: HqDevice? = null
    /**
     * Synthetic app entry for the platform itself, null until OnProductInited runs;
     * FindUserAppByAppId dereferences it with !!.
     */
    private var FPlatformApp: HqUserApp? = null
    /**
     * Set by OnProductInited; InitPlatform's callback checks it so a later product response does
     * not rerun setup.
     */
    private var FInitialized: Boolean = false
    // 始终返回当前的服务器地址
    private var FIconUrl: String = HqPlatformCore.FServerIP
        get() = HqPlatformCore.FServerIP

    /**
     * Friends of the logged-in user, cleared and refilled by LoadOrgsAndGroups and scanned by
     * IsCommonContact.
     */
    val FCommonContacts: ArrayList<HqUserBase> = ArrayList<HqUserBase>()
    /**
     * Organizations; index 0 holds the entry added in init, and LoadOrgsAndGroups replaces only
     * the entries after it.
     */
    val FAllOrgs: ArrayList<HqOrganization> = ArrayList<HqOrganization>()

    init {
        // Storing the object here means each new core replaces the previous one, so Init needs no
        // return value.
        HqPlatformCore.FInstance = this
        FImei = imei
        FVersion = appver
        // Handlers must be registered with OnPlatformStatus before construction to receive
        // InstanceCreated.
        DispatchPlatformStatus(HqPlatformStatus.InstanceCreated, this)
        FAllOrgs.clear()
        FAllOrgs.add(HqOrganization(0, -3, "所有联系人"))
    }

    /**
     * Prefixes the icon path with the server address without checking it, so each app object must
     * pass through once; server S with icon /a.png gives S/a.png, and a second pass would give
     * SS/a.png.
     */
    private fun FixAppIcon(base: HqAppBase) {
        base.icon = FIconUrl + base.icon
    }

    /**
     * Rewrites the splash file, banner, store ad image, feedback URL and help URL to absolute
     * form, skipping null objects and empty strings; FProduct must already be set, which
     * OnProductInited does first.
     */
    private fun FixProductImages() {
        if (FProduct!!.splash != null) {
            FProduct!!.splash!!.file = "" + FIconUrl + "" + FProduct!!.splash!!.file
        }
        if (!TextUtils.isEmpty(FProduct!!.banner))
            FProduct!!.banner = "" + FIconUrl + "" + FProduct!!.banner
        if (FProduct!!.appStoreAd != null) {
            FProduct!!.appStoreAd!!.image = "" + FIconUrl + "" + FProduct!!.appStoreAd!!.image
        }
        if (!TextUtils.isEmpty(FProduct!!.feedBackUrl))
            FProduct!!.feedBackUrl = "" + FIconUrl + "" + FProduct!!.feedBackUrl
        if (!TextUtils.isEmpty(FProduct!!.helpUrl))
            FProduct!!.helpUrl = "" + FIconUrl + "" + FProduct!!.helpUrl
    }

    /**
     * Unlike FixAppIcon, leaves a null or empty icon untouched, so users without an icon do not
     * end up with the bare server address.
     */
    private fun FixUserIcon(base: HqUserBase) {
        if (!base.Icon.isNullOrEmpty())
            base.Icon = FIconUrl + base.Icon
    }

    //初始化应用配置信息
    private fun InitAppOptions() {
        // Hands the freshly loaded app list and FEncryptKey to HqOptions; LoadUserApps calls this
        // after its own callback.
        HqOptions.InitItems(FUserApps, FEncryptKey)
    }

    fun GetAllMarkets() {
    }

    //向用户添加一个好友
    fun AddFriend(fid: Int, callback: (Boolean?, String?) -> Unit) {
        // Like the other Boolean wrappers below, passes the server's result and error straight to
        // the caller without changing local lists such as FCommonContacts.
        CallWebApi("User", "AddFriend",
            mapOf(Pair("friendid", fid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //从用户联系人中移除一个好友
    fun RemoveFriend(fid: Int, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("User", "RemoveFriend",
            mapOf(Pair("friendid", fid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    fun UnInstallApp(appid: Int, callback: (Boolean?, String?) -> Unit) {
        // On response the app is looked up by ID, announced with AppUnInstalled while it is still
        // in FUserApps, then removed, and only then is the caller told; an ID not found in
        // FUserApps skips the local steps.
        CallWebApi("Application", "UnInstall",
            mapOf(Pair("appid", appid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                val app: HqUserApp? = FindUserAppById(appid)
                if (app != null) {
                    DispatchPlatformStatus(HqPlatformStatus.AppUnInstalled, app)
                    FUserApps.remove(app)
                }
                callback(r, err)
            })
    }

    /**
     * Synchronized so two product responses cannot interleave setup; FInitialized is set before
     * the images are rewritten, and InitializedOK is dispatched last, after the platform app
     * exists.
     */
    @Synchronized
    private fun OnProductInited(_product: HqProduct) {
        FProduct = _product
        FInitialized = true
        //补全产品图标的url
        FProduct!!.icon = "" + FIconUrl + "" + FProduct!!.icon
        val app = HqUserApp()
        app.application = HqAppBase(0, FProduct!!.product)
        // Copied after the prefix above, so the platform app carries the absolute icon path; its
        // application ID 0 is what FindUserAppById maps to FPlatformApp.
        app.application!!.icon = FProduct!!.icon
        app.application!!.identify = PlatformAppId
        FPlatformApp = app
        FixProductImages()
        DispatchPlatformStatus(HqPlatformStatus.InitializedOK, this)
    }

    /**
     * 初始化数据
     * @param code 平台代码
     */
    fun InitPlatform(code: String) {
        DispatchPlatformStatus(HqPlatformStatus.Initializing, this)
        // A null product reports InitializedErr; a product arriving after setup already ran is
        // dropped by the FInitialized check, and the two trailing 5s are passed unchanged to
        // CallWebApi.
        CallWebApi("Platform", "Platform",
            mapOf(Pair("code", code)),
            HqProduct::class.java,
            { product: HqProduct?, err: String? ->
                if (product != null) {
                    if (!FInitialized) {
                        OnProductInited(product)
                    }
                } else {
                    DispatchPlatformStatus(HqPlatformStatus.InitializedErr, this)
                }
            }, 5, 5)
    }

    /**
     * The header value is a JSON-like object with IMEI, device model, OSType 1, app version and
     * the current token; before login or after Logout the Token field is empty.
     */
    override fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
        headers.put(
            "User-Agent",
            "{IMEI:\"" + FImei + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + FVersion + "\",Token:\"" + FUserToken + "\"}"
        )
    }

    /**
     * 获取用户信息
     */
    fun GetUserByName(name: String, callback: (HqUserBase?, String?) -> Unit) {
        // Checks the cache by Name first and answers a hit synchronously; a server result gets its
        // icon fixed but is not added to the cache.
        val b = FUserCaches.values.firstOrNull { it.Name == name }
        if (b != null) {
            callback(b, null)
        } else {
            CallWebApi("User", "GetUserByName",
                mapOf(Pair("name", name)),
                HqUserBase::class.java,
                { r: HqUserBase?, err: String? ->
                    if (r != null)
                        FixUserIcon(r)
                    callback(r, err)
                })
        }
    }

    //添加联系人到指定的联系人分组
    fun AddContactsToGroup(contacts: Array<Int>, groupid: Int, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("UserContact", "AddContactsToGroup",
            mapOf(Pair("contacts", contacts), Pair("groupid", groupid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //绑定新设备
    fun AddNewDevice(ostype: Int, imei: String, imsi: String, model: String, callback: (Boolean?, String?) -> Unit) {
        // The caller's callback is passed directly rather than wrapped, and FCurrDevice is not
        // updated here.
        CallWebApi(
            "Device", "AddNewDevice2",
            mapOf(Pair("ostype", ostype), Pair("imei", imei), Pair("imsi", imsi), Pair("model", model)),
            Boolean::class.java,
            callback
        )
    }

    //修改用户密码
    fun ChangePassword(oldpass: String, newpass: String, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("User", "ChangePassword",
            mapOf(Pair("oldpass", oldpass), Pair("newpass", newpass)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //向Comet服务发送加密的请求
    fun SendCometRequest(core: HqPlatformCore, url: String, code: String): Boolean {
        android.util.Log.e("exception", "url=" + url + ", code=" + code)
        // The lookup goes through the given core, while IMEI and token below come from this
        // instance; if the app is missing nothing is sent and false is returned.
        val app = core.FindUserAppByAppId("melnoto.netdisk")
        if (app != null) {
            val baseUrl = app.application!!.baseUrl
            val serverurl = HqPlatformCore.FServerIP
            // Requires a product from InitPlatform, and the lookup above requires FPlatformApp, so
            // both must exist before this is called.
            val product = core.Product!!.product
            // The query string of product, server address, code, IMEI, token and the app's baseUrl
            // is encrypted with FCometApiKey, URL-encoded and appended to url.
            val url2 = url + Uri.encode(
                HqWebApiBase.Encrypt(
                    HqPlatformCore.FCometApiKey,
                    "product=" + product + "&serverurl=" + serverurl + "&code=" + code + "&imei=" + FImei + "&token=" + this.FUserToken + "&netdiskurl=" + baseUrl
                )
            )
            // The return value of HttpGetString is discarded, so true means the app was found and
            // the request was made, not what the server replied.
            HqWebApiBase.HttpGetString(url2, null, null)
            android.util.Log.e("exception", "invoke!!!!!!!!!!!!")
            return true
        }
        return false
    }

    //从用户的联系人组中移除联系人
    fun RemoveContactsFromGroup(
        contacts: Array<Int>,
        groupid: Int,
        callback: (Boolean?, String?) -> Unit
    ) {
        CallWebApi("UserContact", "RemoveContactsFromGroup",
            mapOf(Pair("contacts", contacts), Pair("groupid", groupid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //移动联系人到另一个组中
    fun MoveContactsToGroup(
        contacts: Array<Int>,
        groupid: Int,
        callback: (Boolean?, String?) -> Unit
    ) {
        CallWebApi("UserContact", "MoveContactsToGroup",
            mapOf(Pair("contacts", contacts), Pair("groupid", groupid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //创建一个联系人分组
    fun CreateContactGroup(
        name: String,
        fcontacts: Array<Int>?,
        callback: (HqGroup?, String?) -> Unit
    ) {
        // fcontacts may be null and is put into the map as is; the server returns the created
        // group.
        CallWebApi("UserContact", "CreateContactGroup",
            mapOf(Pair("name", name), Pair("contacts", fcontacts)),
            HqGroup::class.java,
            { grp: HqGroup?, err: String? ->
                callback(grp, err)
            })
    }

    //重命名一个联系人分组
    fun RenameContactGroup(groupid: Int, name: String, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("UserContact", "RenameContactGroup",
            mapOf(Pair("groupid", groupid), Pair("name", name)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    //删除一个联系人分组
    fun DeleteContactGroup(groupid: Int, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("UserContact", "DeleteContactGroup",
            mapOf(Pair("groupid", groupid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    /**
     * Empties the shared handler list as well as the cache and the instance reference, so every
     * handler must register again before a new core is created.
     */
    fun Destroy() {
        FHandlerList.clear()
        FUserCaches.clear()
        FInstance = null
    }

    /**
     * 加载所有机构和用户的好友
     */
    private fun LoadOrgsAndGroups() {
        //加载所有机构
        GetAllOrg(CallBack = { orgs, err ->
            if (orgs != null) {
                // Keeps the entry at index 0 and drops the rest before appending; a failed load
                // leaves the old list in place.
                if (FAllOrgs.size > 1) FAllOrgs.subList(1, FAllOrgs.size).clear()
                FAllOrgs.addAll(orgs)
            }
        })

        //加载用户的好友
        FCommonContacts.clear()
        // FCommonContacts is cleared before the request is sent, so IsCommonContact returns false
        // for everyone until the friends arrive; the two loads run independently and neither
        // reports completion.
        LoadFriends({ list, err ->
            if (list != null) {
                FCommonContacts.addAll(list)
            }
        })
    }

    /**
     * 获取所有机构
     */
    private fun GetAllOrg(CallBack: (List<HqOrganization>?, String?) -> Unit) {
        // The anonymous TypeToken subclass keeps the generic List<HqOrganization> type so Gson can
        // decode a JSON array; the same pattern is used by each list call below.
        val collectionType = object : TypeToken<List<HqOrganization>>() {

        }.type
        CallWebApi("Organization", "GetAllOrg",
            null,
            collectionType,
            { list: List<HqOrganization>?, err: String? ->
                CallBack(list, err)
            })
    }

    /**
     * 获取下级机构（子机构）
     */
    fun GetSubOrgs(callback: (List<HqOrganization>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqOrganization>>() {

        }.type
        CallWebApi("Organization", "GetSubOrgs",
            null,
            collectionType,
            { list: List<HqOrganization>?, err: String? ->
                callback(list, err)
            })
    }

    /**
     * 获取上级机构
     */
    fun GetUpLevelOrgs(orgid: Int, callback: (List<HqOrganization>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqOrganization>>() {

        }.type
        CallWebApi("Organization", "GetUpLevelOrgs",
            mapOf(Pair("orgid", orgid)),
            collectionType,
            { list: List<HqOrganization>?, err: String? ->
                callback(list, err)
            })
    }

    /**
     * 获取指定机构下的用户
     */
    fun GetOrgUsers(orgid: Int, callback: (List<HqUserBase>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqUserBase>>() {

        }.type
        CallWebApi("User", "GetOrgUsers",
            mapOf(Pair("orgid", orgid)),
            collectionType,
            { list: List<HqUserBase>?, err: String? ->
                if (list != null) for (u in list) FixUserIcon(u)
                callback(list, err)
            })
    }

    /**
     * 获取指定机构下的所有子机构
     */
    fun GetAllSubOrgs(orgid: Int, callback: (List<HqOrganization>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqOrganization>>() {

        }.type
        CallWebApi("Organization", "GetAllSubOrgs",
            mapOf(Pair("orgid", orgid)),
            collectionType,
            { list: List<HqOrganization>?, err: String? -> callback(list, err) })
    }

    /**
     * 获取用户的好友列表
     */
    fun LoadFriends(callback: (List<HqUserBase>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqUserBase>>() {

        }.type
        // Does not update FCommonContacts itself; only the callback that LoadOrgsAndGroups passes
        // in does.
        CallWebApi("User", "GetFriends", null,
            collectionType,
            { list: List<HqUserBase>?, err: String? ->
                if (list != null) for (u in list) FixUserIcon(u)
                callback(list, err)
            })
    }

    /**
     * 判断指定用户是否为常用联系人
     */
    fun IsCommonContact(userid: Int): Boolean {
        // Linear scan by ID over the cached friends; it never calls the server.
        for (u in FCommonContacts) {
            if (u.ID == userid)
                return true
        }
        return false
    }

    /**
     * 获取指定联系人组中的成员
     */
    fun GetContactsInGroup(groupid: Int, callback: (List<HqUserBase>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqUserBase>>() {

        }.type
        CallWebApi("UserContact", "GetContactsInGroup",
            mapOf(Pair("groupid", groupid)),
            collectionType,
            { list: List<HqUserBase>?, err: String? ->
                if (list != null) for (u in list) {
                    FixUserIcon(u)
                }
                callback(list, err)
            })
    }

    /**
     * 获取用户的联系人组
     */
    fun GetContactGroups(callback: (List<HqGroup>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqGroup>>() {

        }.type
        CallWebApi("UserContact", "GetContactGroups",
            null,
            collectionType,
            { list: List<HqGroup>?, err: String? ->
                callback(list, err)
            })
    }


    /**
     * 用户登录
     * @param name 用户名
     * @param pass 密码
     */
    fun Login(name: String, pass: String, callback: (Boolean, String?) -> Unit) {
        DispatchPlatformStatus(HqPlatformStatus.Logining, null)
        // FProduct!!.ID goes in the code parameter, so a null FProduct throws before any request
        // is sent.
        CallWebApi(
            "User", "Login",
            mapOf(
                Pair("name", name), Pair("pass", pass),
                Pair("code", FProduct!!.ID)
            ),
            HqLoginResult::class.java,
            { r: HqLoginResult?, err: String? ->
                if (r != null) {
                    // The login result is assigned as the current user, so HqLoginResult must be
                    // an HqUserBase; the setter also updates FUserToken.
                    FCurrUser = r
                    FCurrDevice = r.device
                    FUserToken = if (FCurrUser != null) FCurrUser!!.Token else ""
                }
                // Success is judged by FCurrUser being set: the icon is fixed, UserLoginOK is
                // dispatched, organizations and friends load in the background, and then the
                // caller is told.
                if (FCurrUser != null) {
                    FixUserIcon(FCurrUser!!)
                    DispatchPlatformStatus(HqPlatformStatus.UserLoginOK, FCurrUser)
                    LoadOrgsAndGroups()
                } else
                    DispatchPlatformStatus(HqPlatformStatus.UserLoginError, null)
                callback(FCurrUser != null, err)
            })
    }

    /**
     * The base class signals that a logon is needed here; after its handling the user, device and
     * token are cleared, and no status is dispatched.
     */
    override fun OnNeedLogon() {
        super.OnNeedLogon()
        Logout()
    }

    /**
     * 用户注销
     */
    fun Logout() {
        FCurrUser = null
        FCurrDevice = null
        FUserToken = ""
    }


    /**
     * 获取所有已安装到账户的App，异步获取
     */
    fun LoadUserApps(callback: (List<HqUserApp>, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqUserApp>>() {

        }.type
        CallWebApi("Application", "GetUserApplications",
            null,
            collectionType,
            { list: List<HqUserApp>?, err: String? ->
                FUserApps.clear()
                if (list != null) {
                    for (app in list) {
                        // Each returned entry must have a non-null application, or the !! throws
                        // partway through the list.
                        FixAppIcon(app.application!!)
                        FUserApps.add(app)
                    }
                }
                // Order: UserAppsLoaded fires first, then the caller gets FUserApps itself rather
                // than a copy, so a later reload changes what it holds, then HqOptions is
                // initialized from the new list.
                HqPlatformCore.DispatchPlatformStatus(HqPlatformCore.HqPlatformStatus.UserAppsLoaded, FUserApps)
                callback(FUserApps, err)
                InitAppOptions()
            })
    }


    /**
     * 获取应用市场应用，异步执行
     * @param page 页码
     */
    fun LoadUserStoreApps(page: Int, callback: (List<HqStoreApp>?, String?) -> Unit) {
        val collectionType = object : TypeToken<List<HqStoreApp>>() {

        }.type
        // Sends the page number with PageSize_App; FixAppIcon is applied to each store app
        // directly, since HqStoreApp is an HqAppBase.
        CallWebApi("Application", "GetUserStoreApplications",
            mapOf(Pair("pageno", page), Pair("pagesize", HqPlatformCore.PageSize_App)),
            collectionType,
            { list: List<HqStoreApp>?, err: String? ->
                if (list != null) {
                    for (app in list) {
                        FixAppIcon(app)
                    }
                }
                callback(list, err)
            })
    }

    fun InstallApp(appid: Int, callback: (Boolean?, String?) -> Unit) {
        CallWebApi("Application", "Install",
            mapOf(Pair("appid", appid)),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
                // AppInstalled carries the integer ID rather than an HqUserApp and fires after the
                // caller's callback; FUserApps is not changed until LoadUserApps runs again.
                DispatchPlatformStatus(HqPlatformStatus.AppInstalled, appid)
            })
    }

    fun CheckNewVersion() {
        CallWebApi("Setting", "GetCurrentVersions", null, String::class.java,
            { s: String?, err: String? ->

            })
    }

    fun GetUserCanAccessMarkets() {

    }

    fun GetUserDevices() {

    }

    fun GetMarkets(name: String, pageno: Int, pagesize: Int) {

    }

    fun GetAppByPackageId(packageid: String, callback: (HqAppBase?, String?) -> Unit) {

    }

    fun GetAppByAppId(appid: String): HqUserApp? {
        return null
    }


    /**
     * 通过文件类型查找能打开的APP列表
     * @param fileext 文件类型，如doc、docx、xlsx、txt
     */
    fun GetAppForFileType(fileext: String): List<HqUserApp> {
        // Matches by contains on supportedFileTypes, the same scan as FindUserAppBySupportType;
        // the platform app is not in FUserApps and is never returned.
        val fapps = ArrayList<HqUserApp>()
        for (a in FUserApps) {
            if (a.application!!.supportedFileTypes.contains(fileext))
                fapps.add(a)
        }
        return fapps
    }

    /**
     * 查找支持指定文件类型的APP列表
     */
    fun FindUserAppBySupportType(type: String): List<HqUserApp> {
        val fapps = ArrayList<HqUserApp>()
        for (a in FUserApps) {
            if (a.application!!.supportedFileTypes.contains(type))
                fapps.add(a)
        }
        return fapps
    }

    /**
     * ID 0 returns FPlatformApp, which is null before initialization; other IDs return the first
     * match in FUserApps or null.
     */
    fun FindUserAppById(appid: Int): HqUserApp? {
        if (appid != 0) {
            for (app in FUserApps) {
                if (app.application!!.ID == appid)
                    return app
            }
            return null
        } else
            return FPlatformApp
    }

    /**
     * Searches FUserApps only, so unlike FindUserAppByAppId it never returns the platform app.
     */
    fun FindUserAppByIdentify(identify: String): HqUserApp? {
        for (app in FUserApps) {
            if (app.application!!.identify == identify)
                return app
        }
        return null
    }

    fun FindUserAppByAppId(appid: String): HqUserApp? {
        // Compares against FPlatformApp's appIdentify, so this throws before InitPlatform has
        // completed; other values are matched against application.identify in FUserApps.
        if (appid != FPlatformApp!!.appIdentify) {
            for (app in FUserApps) {
                if (app.application!!.identify == appid)
                    return app
            }
            return null
        } else
            return FPlatformApp
    }

    fun GetUserById(userid: Int, callback: (HqUserBase?, String?) -> Unit) {
        // A cache hit is answered synchronously; a miss fetches the user, fixes its icon and
        // caches it under the returned ID, so later GetUserById and GetUserByName calls can be
        // served locally.
        if (FUserCaches.containsKey(userid))
            callback(FUserCaches[userid], null)
        else {
            CallWebApi("User", "GetUserById", mapOf(Pair("id", userid)),
                HqUserBase::class.java,
                { u: HqUserBase?, err: String? ->
                    if (u != null) {
                        FixUserIcon(u)
                        FUserCaches.put(u.ID, u)
                    }
                    callback(u, err)
                })
        }
    }

    fun GetUserByIds(ids: String, callback: (List<HqUserBase>?, String?) -> Unit) {
        val collectionType = object : com.google.gson.reflect.TypeToken<List<HqUserBase>>() {

        }.type
        // ids is one string sent as is, so its format is left to the caller and the server.
        CallWebApi("User", "GetUserBaseInfo", mapOf(Pair("ids", ids)),
            collectionType,
            { list: List<HqUserBase>?, err: String? ->
                if (list != null) for (u in list)
                    FixUserIcon(u)
                callback(list, err)
            })
    }

    fun GetUserByNames(names: String, callback: (List<HqUserBase>?, String?) -> Unit) {
        val collectionType = object : com.google.gson.reflect.TypeToken<List<HqUserBase>>() {

        }.type
        CallWebApi("User", "GetUserBaseInfoByName", mapOf(Pair("names", names)),
            collectionType,
            { list: List<HqUserBase>?, err: String? ->
                if (list != null) for (u in list)
                    FixUserIcon(u)
                callback(list, err)
            })
    }

    fun FindUserByNameOrNickName(
        pagenum: Int,
        pagesize: Int,
        key: String,
        callback: (List<HqUserBase>?, String?) -> Unit
    ) {
        val collectionType = object : com.google.gson.reflect.TypeToken<List<HqUserBase>>() {

        }.type
        // Paged search by key; the returned users are passed on without FixUserIcon.
        CallWebApi("User", "GetAllUsers",
            mapOf(Pair("pageno", pagenum), Pair("pagesize", pagesize), Pair("key", key)),
            collectionType,
            { list: List<HqUserBase>?, err: String? -> callback(list, err) })
    }

    fun SaveUserInfo(
        nickname: String, sign: String, email: String, mobile: String, phone: String,
        callback: (Boolean?, String?) -> Unit
    ) {
        // Only the server is updated; FCurrUser keeps its old field values.
        CallWebApi("User", "SaveSelfInfo", mapOf(
            Pair("nickname", nickname), Pair("sign", sign),
            Pair("email", email), Pair("mobile", mobile), Pair("phone", phone)
        ),
            Boolean::class.java,
            { r: Boolean?, err: String? ->
                callback(r, err)
            })
    }

    /**
     * 上传用户头像
     */
    fun UploadHeadIcon(file: File, callback: (String?, String?) -> Unit) {
        // Sends the file through PostWebApi with no other parameters; a returned relative path is
        // prefixed with the server address, and a null path stays null.
        PostWebApi(
            "User", "ChangeIcon", null, String::class.java,
            { url: String?, err: String? ->
                callback(if (url != null) FIconUrl + url else null, err)
            }, listOf(file)
        )
    }

    /**
     * Status kinds for DispatchPlatformStatus; the data varies: the core for creation and
     * initialization, FCurrUser or null for login, an HqUserApp for uninstall, an Int for install
     * and the app list for UserAppsLoaded.
     */
    enum class HqPlatformStatus {
        InstanceCreated,
        NoInstance,
        DetectingIP,
        Initializing,
        InitializedOK,
        InitializedErr,
        Logining,
        UserLoginOK,
        UserLoginError,
        Timeout,
        AppInstalled,
        AppUnInstalled,
        UserAppsLoaded
    }

    /**
     * Holds the current core and the handler list, server address and keys shared by the whole
     * process.
     */
    companion object {

        /**
         * 获取应用实例
         */
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqPlatformCore? = null
            get() = FInstance
        /**
         * The JvmName annotations give Instance, instance and getInstance distinct JVM names,
         * since each would otherwise compile to getInstance; all three read FInstance, and
         * assigning Instance stores into its own field without replacing FInstance.
         */
        @get:JvmName("getInstanceVal")
        val instance: HqPlatformCore? get() = FInstance
        @JvmStatic fun getInstance(): HqPlatformCore? = FInstance
        /**
         * Page size sent by LoadUserStoreApps.
         */
        var PageSize_App: Int = 20
            private set
        /**
         * Set only by the constructor and cleared by Destroy.
         */
        private var FInstance: HqPlatformCore? = null
        // the system property "heqia.platform.url" points the platform at another server
        internal var FServerIP: String = "https://sapi.platform.example"
            get() = System.getProperty("heqia.platform.url") ?: field
            /**
             * Each read goes through the getter, so a set system property overrides the default on
             * every call: FIconUrl follows it at once, while Init captures the API base only when
             * the core is built.
             */
            private set
        /**
         * Key passed to the HqWebApiBase constructor and to GetSettingsByCode.
         */
        private var FDefaultApiKey: String = "YOUR_DEFAULT_API_KEY"
        /**
         * Key that encrypts the query in SendCometRequest.
         */
        private var FCometApiKey: String = "YOUR_COMET_API_KEY"
            private set

        /**
         * Shared by every core and kept in registration order; Destroy clears it.
         */
        private val FHandlerList = ArrayList<(HqPlatformStatus, Any?) -> Unit>()

        /**
         * 向所有已注册的处理函数分发平台状态
         *
         * @param status
         * 状态类型
         * @param Data
         * 传递的状态数据
         */
        fun DispatchPlatformStatus(status: HqPlatformStatus, Data: Any?) {
            // Handlers run synchronously on the caller's thread in registration order, so a slow
            // handler delays the code that dispatched, such as the InitPlatform callback.
            for (handler in FHandlerList) {
                handler(status, Data)
            }
        }


        /**
         * 增加一个平台状态处理函数
         *
         * @param handler
         * 要添加的函数
         */
        fun OnPlatformStatus(handler: (HqPlatformStatus, Any?) -> Unit) {
            // Duplicates are detected with equals, which for lambdas means the same object; a new
            // lambda with the same body is added again.
            if (!FHandlerList.contains(handler))
                FHandlerList.add(handler)
        }

        /**
         * 通过平台代码，获取企业信息
         * @param code 平台代码
         */
        fun GetSettingsByCode(code: String, callback: (HqEnterprise?, String?) -> Unit) {
            // Works without a core: an empty token and empty headers, the default key and the
            // current server address; a returned enterprise gets its banner prefixed, and the Int
            // argument of the result callback is ignored.
            HqWebApiBase.CallWebApiBase(
                FServerIP + "/api/?",
                FDefaultApiKey, "", hashMapOf<String, String>(), "Platform", "GetCompanyByCode",
                mapOf<String, Any?>(Pair("code", code)), HqEnterprise::class.java,
                { ent: HqEnterprise?, _: Int, err: String? ->
                    if (ent != null) {
                        ent.banner = FServerIP + ent.banner
                    }
                    callback(ent, err)
                }
            )
        }

        /**
         * 初始化平台核心
         *
         * @param imei
         * 手机的IMEI
         * @param appver
         * APP版本号
         * @param enterprise
         * 企业信息
         */
        fun Init(imei: String, appver: String, enterprise: HqEnterprise) {
            // The constructor stores itself in FInstance, so the new object is reachable without
            // being returned; each call replaces the previous core while registered handlers stay.
            HqPlatformCore(enterprise, FServerIP + "/api/?", imei, appver)
        }

        /**
         * 初始化平台并设置当前用户
         */
        fun RemoteInit(imei: String, appver: String, enterprise: HqEnterprise, self: HqUserBase) {
            // a service in the app's own process shares the core the app already made
            if (FInstance == null) Init(imei, appver, enterprise)
            // Assigning through the FCurrUser setter also sets FUserToken from self.Token, so
            // requests carry that user's token without Login; no UserLoginOK is dispatched and
            // organizations and friends are not loaded.
            FInstance!!.FCurrUser = self
        }

    }
}
