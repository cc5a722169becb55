package com.talrara.classroom.classes

import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.microclasslive.controls.HqTutorFile
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.json.JSONObject
import org.xutils.common.util.KeyValue
import org.xutils.http.RequestParams
import org.xutils.http.body.MultipartBody
import org.xutils.x
import java.io.File
import java.lang.reflect.Type

class HqLiveDataProvider(url:String, apikey:String){
    private var FPlatformService: IHqPlatformCore?=null
    private var FCurrUser : HqUserBase?=null
    private var FSeviceConnectRetryTimes = 0
    private var FEncryptKey : String = "YOUR_API_KEY"
    private var FApiUrl : String = ""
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
        FApiUrl = "${url}/api/?"
        FEncryptKey = apikey

        val app = x.app()
        HqServiceManager.instance!!.GetService(app, HqActions.HEQIA_PLATFORM_SERVICE, IHqPlatformCore::class.java,
                {s : IHqPlatformCore ->
                    FPlatformService = s
                    FCurrUser = FPlatformService!!.GetCurrUser()
                    if(FCurrUser!=null){ FUserToken = FCurrUser!!.token }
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
    fun GetOnlineUsers(guid:String, callback : (List<String>?, String?) -> Unit) { CallWebApi<String>("File", "GetOnlineUsers", mapOf("guid" to guid, "type" to 0), String::class.java, {u, l->if(u==null){ callback(null, l) }else{ val users = JSONObject(u).getString("online"); var onlines = if(u.isNotEmpty() && users.isNotEmpty()){ users.trim(',').split(",") }else{ mutableListOf<String>() }; callback(onlines, l) }}) }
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

    fun FormatLive(live : HqLive){
        FPlatformService!!.GetUserByName(live.teacherName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(p0: HqUserBase?) {
                if(p0!=null){ live.teacher = p0 } else { live.teacher = MakeFakeUser() }
            }
        })
        FPlatformService!!.GetUserByName(live.managerName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(p0: HqUserBase?) {
                if(p0!=null){ live.manager = p0 } else { live.manager = MakeFakeUser() }
            }
        })
    }
    private fun MakeFakeUser() : HqUserBase{
        var user = HqUserBase()
        user.name = "用户不存在"
        user.id = -1
        return user
    }
    private fun Encrypt(data : String): String {
        return HqLiveDataProvider.Encrypt(FEncryptKey, data)
    }
    private fun <T>CallWebApi(module : String, func : String, arg: Any?, type : Type, callback : (T?, String?) -> Unit, files: List<File>? = null) {
        HqLiveDataProvider.CallWebApi<T>(FApiUrl, FEncryptKey, module, func, arg, type, callback)
    }
    private fun <T>Post(module: String, func: String, arg: Any?, type: Type, file: File, callback: (T?, String?) -> Unit, files: List<File>? = null) {
        HqLiveDataProvider.Post(FApiUrl, FEncryptKey, module, func, arg, file, type, callback)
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
            FInstance = null
        }

        var Instance : HqLiveDataProvider? = null
            get() = FInstance

        private var FImei : String = ""
        private var FUserToken  : String = ""
        private var FDefaultApiKey  : String = "YOUR_API_KEY"
        private val FVersion : String = "1.0"

        val FPageSize = 20

        // 下载文件，回调参数为下载到的文件，失败时为null
        val HttpGetter : (String, (File?) -> Unit) -> Unit = { url, callback ->
            val parmas = RequestParams(url)
            x.http().get(parmas, object:org.xutils.common.Callback.CommonCallback<File>{
                override fun onSuccess(p0: File?) {
                    callback(p0)
                }

                override fun onCancelled(p0: org.xutils.common.Callback.CancelledException?) {
                    callback(null)
                }
                override fun onFinished() {
                }
                override fun onError(p0: Throwable?, p1: Boolean) {
                    callback(null)
                }
            })
        }
        /*
        * 异或加密后进行Base64编码
        * data:数据源
        * key: 密钥
        * */
        private fun Encrypt(key: String, data : String): String {
            val ddata = data.toByteArray()
            for (index in 0..ddata.size - 1){
                ddata[index] = (ddata[index].toInt() xor key[index % key.length].toInt()).toByte()
            }
            return Base64.encodeToString(ddata, Base64.NO_WRAP)
        }
        private class StringNullAdapter : TypeAdapter<String>() {
            override fun write(out: JsonWriter, value: String?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                out.value(value)
            }

            override fun read(reader: JsonReader): String {
                if (reader.peek() === JsonToken.NULL) {
                    reader.nextNull()
                    return ""
                }
                return reader.nextString()
            }
        }
        private class NullStringToEmptyAdapterFactory<T> : TypeAdapterFactory {
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
                val rawType = type.rawType as Class<T>
                return if (rawType != String::class.java) {
                    null
                } else StringNullAdapter() as TypeAdapter<T>
            }
        }
        /*
        * 定义调用接口的逻辑
        * apiurl : String WEB_API的地址
        * module : String 模块
        * func : String 方法
        * arg : Any? 参数
        * type : Type 返回类型
        * callback : (T?, String?)->Unit 回调，参数分别为返回值、错误信息
        * */
        private fun <T> CallWebApi(apiurl : String, apikey:String, module : String, func : String, arg: Any?, type : Type, callback : (T?, String?) -> Unit, files: List<File>? = null) {
            val jsonContent = "m=${module}&f=${func}&a=${Uri.encode(Gson().toJson(arg))}&t=$FUserToken"
            val url = Uri.encode(Encrypt(apikey, jsonContent))
            val callapiurl = "${apiurl}${url}"
            val parmas = RequestParams(callapiurl)

            parmas.addHeader("User-Agent", "{IMEI:\"${FImei}\",Model:\"${Build.MODEL}\",OSType:1,AppVersion:\"${FVersion}\",UserToken:\"${FUserToken}\"}")
            x.http().get(parmas, object : org.xutils.common.Callback.CommonCallback<String> {
                override fun onSuccess(p0: String) {
                    var data: T? = null
                    val json = JSONObject(p0)
                    if(json.optInt("RetCode") == 401){
                        Log.e("exception", "func=${func}")
                    }
                    val errorMsg = if(!json.isNull("ErrorMsg")){ json.optString("ErrorMsg") }else{ null }
                    if (json.optBoolean("Result") && json.has("RetObject")) {
                        val result = json.optString("RetObject")
                        data = if(type==String::class.java){ result as T } else { GsonBuilder().registerTypeAdapterFactory(NullStringToEmptyAdapterFactory<Any>()).create().fromJson<T>(result, type) }
                    }
                    callback(data, errorMsg)
                }

                override fun onCancelled(p0: org.xutils.common.Callback.CancelledException) {
                    callback(null, p0.message)
                }

                override fun onError(p0: Throwable, p1: Boolean) {
                    callback(null, p0.message)
                }

                override fun onFinished() {

                }
            })
        }
        fun <T> Post(apiurl: String, apikey:String, module: String, func: String, arg: Any?, file: File, type: Type, callback: (T?, String?) -> Unit){
            val jsonContent = "m=${module}&f=${func}&a=${Uri.encode(Gson().toJson(arg))}&t=$FUserToken"
            val url = Uri.encode(Encrypt(apikey, jsonContent))
            val parmas = RequestParams("${apiurl}${url}")
            parmas.addHeader("User-Agent", "{IMEI:\"${FImei}\",Model:\"${Build.MODEL}\",OSType:1,AppVersion:\"${FVersion}\",UserToken:\"${FUserToken}\"}")

            val list = ArrayList<KeyValue>()
            list.add(KeyValue(file.name, file))
            parmas.requestBody = MultipartBody(list, "UTF-8")

            org.xutils.x.http().post(parmas, object : org.xutils.common.Callback.CommonCallback<String> {
                override fun onSuccess(p0: String?) {
                    val json = JSONObject(p0)
                    val data : T? = if (json.optBoolean("Result")) {
                        val result = json.optString("RetObject")
                        if(type==String::class.java){ result as T } else { Gson().fromJson<T>(result, type) }
                    } else { null }
                    val error_msg = json.optString("ErrorMsg")
                    callback(data, error_msg)
                }
                override fun onCancelled(p0: org.xutils.common.Callback.CancelledException?) {
                    callback(null, "cancel")
                }
                override fun onError(p0: Throwable?, p1: Boolean) {
                    callback(null, p0?.message)
                }
                override fun onFinished() { }
            })
        }

    }
}
