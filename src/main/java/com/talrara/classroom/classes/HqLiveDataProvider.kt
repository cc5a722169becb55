/*
 * Wraps a live-classroom web API in one client. HqWebApiBase gets the url with "/api/?" appended,
 * plus the api key. When the object is built, it asks for the platform service. Once that callback
 * runs, it stores the current user and its token, and InitWebHeaders puts that token into the
 * User-Agent header. Each public method calls one module/function pair on the server and returns a
 * nullable result plus a string. Some methods adjust the result before the callback sees it: live
 * lists get their teacher and manager resolved, and image paths are made absolute. The companion
 * holds the one shared instance, set by Init and cleared by Destroy.
 */
package com.talrara.classroom.classes

import android.os.Build
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.webapi.HqWebApiBase
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.xutils.x
import java.io.File
import java.lang.reflect.Type

/**
 * The base class gets "${url}/api/?". FBaseUrl keeps the plain url so FixImageUrl can build image
 * addresses from it.
 */
class HqLiveDataProvider(url:String, apikey:String) : HqWebApiBase("${url}/api/?", apikey) {
    private var FPlatformService: IHqPlatformCore?=null
    private var FCurrUser : HqUserBase?=null
    private var FSeviceConnectRetryTimes = 0
    private var FBaseUrl : String = ""

    /*
    * 获取当前用户
    * */
    var CurrUser : HqUserBase? = null
        get() = FCurrUser

    /*
    * 构造函数
    * url : string 接口基础URL
    * apikey : api接口数据加密密钥
    * */
    init{
        FBaseUrl = url

        val app = x.app()
        // Until this callback runs, FPlatformService and FCurrUser stay null, and FormatLive falls
        // back to placeholder users.
        HqServiceManager.Instance!!.GetService(app, HqActions.HEQIA_PLATFORM_SERVICE, IHqPlatformCore::class.java,
                {s : IHqPlatformCore ->
                    FPlatformService = s
                    FCurrUser = FPlatformService!!.GetCurrUser()
                    // FUserToken is only replaced when the platform reports a current user.
                    // Otherwise it keeps the value it had.
                    if(FCurrUser!=null){ FUserToken = FCurrUser!!.Token }
                })
    }
    /*
    * 进入或者退出课堂
    * */
    fun EnterOrExitLive(guid:String, enter:Boolean, callback : (Boolean?, String?)->Unit) { CallWebApi<Boolean>("File", "EnterOrExitLive", mapOf("guid" to guid, "enter" to enter), Boolean::class.java, callback) }
    /*
    * 获取直播课堂的状态信息
    * */
    fun GetLiveTrace(guid:String, callback : (List<HqClassTrace>?, String?)->Unit) {
        // An anonymous TypeToken subclass keeps the generic type List<HqClassTrace> for Gson to
        // deserialize into. A plain Class object cannot hold that element type.
        CallWebApi<List<HqClassTrace>>("File", "GetStatusInfos", mapOf("guid" to guid), object : TypeToken<List<HqClassTrace>>() {}.type, callback)
    }
    /*
    * 新增直播课堂
    * */
    fun CreateLive(name:String, desc:String, users:Int, beginTime:String, endTime:String, teachername:String, callback : (Boolean?, String?)->Unit){ CallWebApi<Boolean>("Live", "AddNewlive", mapOf("name" to name, "desc" to desc, "users" to users, "dt1" to beginTime, "dt2" to endTime, "teacher" to teachername), Boolean::class.java, callback) }
    /*
    * 获取老板的课堂列表
    * */
    fun GetAdminLives(pageno:Int, callback : (List<HqLive>?, String?)->Unit) {CallWebApi<List<HqLive>>("Live", "GetMyCreatedLives", mapOf("pagesize" to FPageSize, "pageno" to pageno), object : TypeToken<List<HqLive>>() {}.type, {u, l-> if(u!=null){ for(l in u){ FormatLive(l) } };callback(u, l) }) }
    /*
    * 获取老师的课堂列表
    * */
    fun GetTeacherLives(pageno:Int, callback : (List<HqLive>?, String?)->Unit) { CallWebApi<List<HqLive>>("Live", "GetTeacherLives", mapOf("pagesize" to FPageSize, "pageno" to pageno), object : TypeToken<List<HqLive>>() {}.type, {u, l-> if(u!=null){ for(l in u){ FormatLive(l) } };callback(u, l) }) }
    /*
    * 获取学生的课堂列表
    * */
    fun GetStudentLives(pageno:Int, callback : (List<HqLive>?, String?)->Unit) { CallWebApi<List<HqLive>>("Live", "GetMyLives", mapOf("pagesize" to FPageSize, "pageno" to pageno), object : TypeToken<List<HqLive>>() {}.type, {u, l-> if(u!=null){ for(l in u){ FormatLive(l) } };callback(u, l) }) }
    /*
    * 获取课堂信息
    * */
    fun AttendLivingByGuid(guid:String, callback : (HqLiveParams?, String?)->Unit) { CallWebApi<HqLiveParams>("Live", "AttendLivingByGuid", mapOf("guid" to guid), HqLiveParams::class.java, {u, l-> if(u!=null && u.fileList!=null){ for(l in u.fileList!!){ FixImageUrl(l.ImageList!!) } };callback(u, l) }) }
    /*
    * 获取课堂文件的信息
    * */
    fun GetLiveFileStatus(fileids:String, callback : (List<HqTutorFile>?, String?) -> Unit) { CallWebApi<List<HqTutorFile>>("File", "GetLiveFileInfosByFileIds", mapOf("fileIds" to fileids), object : TypeToken<List<HqTutorFile>>() {}.type, {u, l-> if(u!=null){ for(l in u){ FixImageUrl(l.ImageList!!)} }; callback(u, l) }) }
    /*
    * 获取用户的在线状态
    * */
    fun GetOnlineUsers(guid:String, callback : (List<String>?, String?) -> Unit) { CallWebApi<String>("File", "GetOnlineUsers", mapOf("guid" to guid, "type" to 0), String::class.java, {u, l->if(u==null){ callback(null, l) }else{ val users = if(u.isNotEmpty()){ JSONObject(u).getString("online") }else{ "" }; var onlines = if(u.isNotEmpty() && users.isNotEmpty()){ users.trim(',').split(",") }else{ mutableListOf<String>() }; callback(onlines, l) }}) }
    /*
    * 结束直播课堂
    * */
    fun FinishLive(guid:String, callback : (Boolean?, String?) -> Unit) { CallWebApi<Boolean>("Live", "FinishLive", mapOf("guid" to guid), Boolean::class.java, callback) }
    /*
    * 更新直播课堂的信息
    * */
    fun UpdateLive(guid: String, beginTime: String, endTime: String, name:String, desc:String, teacherName:String, users:Int, callback : (Boolean?, String?) -> Unit){ CallWebApi<Boolean>("Live", "UpdateLive", mapOf("guid" to guid, "name" to name, "desc" to desc, "dt1" to beginTime, "dt2" to endTime, "teacher" to teacherName, "users" to users), Boolean::class.java, callback) }
    /*
    * 删除老板的直播课堂
    * */
    fun DeleteLive(guid:String, callback : (Boolean?, String?) -> Unit) { CallWebApi<Boolean>("Live", "DeleteLiveByGuid", mapOf("guid" to guid), Boolean::class.java, callback) }
    /*
    * 新增课堂图片
    * */
    fun AddNewLiveImageFile(guid:String, file:File, callback: (List<HqTutorFile>?, String?)->Unit) { Post<List<HqTutorFile>>("File", "AddNewFile", mapOf("guid" to guid, "type" to 0), object : TypeToken<List<HqTutorFile>>() {}.type, file, {u, l-> if(u!=null) for(l in u){ FixImageUrl(l.ImageList!!)};callback(u, l) }) }
    /*
    * 增加直播课堂文件
    * */
    fun AddNewLiveFile(guid: String, fileIds: String, callback: (List<HqTutorFile>?, String?) -> Unit) { CallWebApi<List<HqTutorFile>>("File", "AddNewLiveFiles", mapOf("guid" to guid, "fileIds" to fileIds), object : TypeToken<List<HqTutorFile>>() {}.type, {u, l-> if(u!=null){ for(l in u){ FixImageUrl(l.ImageList!!)}};callback(u, l) }) }

    /**
     * The three list calls run this on every HqLive before passing the list on. Each of the two
     * lookups assigns its field only inside OnGetUser, and this method returns without waiting for
     * either one.
     */
    fun FormatLive(live : HqLive){
        val service = FPlatformService ?: run { live.teacher = MakeFakeUser(); live.manager = MakeFakeUser(); return }
        service.GetUserByName(live.teacherName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(p0: HqUserBase?) {
                // A user name the platform does not know still ends up with a non-null teacher:
                // the placeholder with ID -1.
                if(p0!=null){ live.teacher = p0 } else { live.teacher = MakeFakeUser() }
            }
        })
        service.GetUserByName(live.managerName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(p0: HqUserBase?) {
                if(p0!=null){ live.manager = p0 } else { live.manager = MakeFakeUser() }
            }
        })
    }
    /**
     * Builds a new placeholder user on every call, with ID -1 and a name that means "user does not
     * exist". Setting it on one live's field therefore never shares the object with another live.
     */
    private fun MakeFakeUser() : HqUserBase{
        var user = HqUserBase()
        user.Name = "用户不存在"
        user.ID = -1
        return user
    }
    override fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
        // Values are put in without escaping. With an empty IMEI, a model of "X1" and a token "t",
        // the header reads {IMEI:"",Model:"X1",OSType:1,AppVersion:"1.0",UserToken:"t"}.
        headers["User-Agent"] = "{IMEI:\"${FImei}\",Model:\"${Build.MODEL}\",OSType:1,AppVersion:\"${FVersion}\",UserToken:\"${FUserToken}\"}"
    }
    private fun <T>Post(module: String, func: String, arg: Any?, type: Type, file: File, callback: (T?, String?) -> Unit) {
        // Puts the single file into a list for PostWebApi, which takes the callback before the
        // file list.
        PostWebApi(module, func, arg, type, callback, listOf(file))
    }
    private fun FixImageUrl(list: ArrayList<String>){ for ((index, l ) in list.withIndex()) { list[index] = FBaseUrl + l } }

    companion object{
        // 实例
        private var FInstance : HqLiveDataProvider? = null
        /*
        * 根据接口服务器域名，加密密钥生成自身
        * */
        fun Init(url:String, apikey:String) { FInstance = HqLiveDataProvider(url, apikey) }
        /*
        * 销毁自身
        * */
        fun Destroy(){
            // Only drops the reference, so Instance returns null until Init is called again.
            FInstance = null
        }

        /**
         * The getter always reads FInstance, so the property is null before Init and after
         * Destroy.
         */
        var Instance : HqLiveDataProvider? = null
            get() = FInstance

        private var FImei : String = ""
        private var FDefaultApiKey  : String = "YOUR_API_KEY"
        private val FVersion : String = "1.0"

        /**
         * Sent as "pagesize" by the admin, teacher and student list calls. It sets how many lives
         * each page holds; the caller supplies pageno.
         */
        val FPageSize = 20

        // 下载文件，回调参数为下载到的文件，失败时为null
        val httpGetter : (String, (File?) -> Unit) -> Unit = { url, callback -> HqWebApiBase.HttpGetFile(url, null, null, callback) }
    }
}
