/*
 * Wraps a web API client that calls server endpoints by module and function name for one-on-one
 * coaching sessions, their files, online users, traces and scores. Each public call sends a
 * parameter map through the base class, has the reply turned into the requested type,
 * post-processes it, and then passes the result and message to the caller's callback.
 * Post-processing fills in teacher, manager and student users from a platform core service, and
 * puts the base URL in front of image paths. That service is requested once, when the object is
 * built, and arrives later through a callback. The companion object holds the shared instance, the
 * base URL and the values used to build the request header.
 */
package com.talrara.classroom.classes

import android.os.Build
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.heqia.base.IHqUserInfoProvider2
import com.talrara.microclasslive.controls.HqTutorFile
import com.talrara.webapi.HqWebApiBase
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.xutils.x
import java.io.File

/**
 * 班级数据提供者。
 */

class HqClassDataProvider(url: String, apikey: String) : HqWebApiBase(url,apikey) {
    /**
     * 平台核心服务。
     */
    private var FPlatformService: IHqPlatformCore? = null


    /**
     * 当前用户。
     */
    private var FCurrUser: HqUserBase? = null

    private var CurrUser: HqUserBase? = null

    /**
     * Asks the service manager, using the application context, for the platform core service.
     * Until the callback runs, FPlatformService stays null and FUserToken keeps its value from the
     * base class.
     */
    private fun StartCoreService() {
        HqServiceManager.Instance!!.GetService(x.app(),
            HqActions.HEQIA_PLATFORM_SERVICE,
            IHqPlatformCore::class.java,
            { core: IHqPlatformCore ->
                FPlatformService = core
                // The current user and token are read only once, when the service arrives. After
                // that, only setCurrUser updates FCurrUser, so currUser keeps showing the user from
                // that moment until setCurrUser is called.
                FCurrUser = FPlatformService!!.GetCurrUser()
                // If no user is signed in, the token is left as it was.
                if (FCurrUser != null) {
                    FUserToken = FCurrUser!!.Token
                }
            })
    }

    init {
        StartCoreService()
    }



    /**
     * Sets the same User-Agent value for every endpoint, because module and func are ignored. The
     * fields are read when the header is built, so a token stored after the service arrives is
     * seen by later requests.
     */
    override fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
        headers["User-Agent"] = """{IMEI:"$FImei",Model:"${Build.MODEL}",OSType:1,AppVersion:"$FVersion",Token:"$FUserToken"}"""
    }

    /**
     * 格式化班级信息。
     */
    fun FormatClass(clazz: HqClass) {
        // If the platform service has not arrived yet, teacher and manager both get placeholder
        // users and the student list is left untouched.
        val service = FPlatformService ?: run { clazz.teacher = MakeFakeUser(); clazz.manager = MakeFakeUser(); return }
        // The three lookups answer through callbacks, so the class's students, teacher and manager
        // may be filled in after this method has returned.
        service.GetUserByNames(clazz.studentName, object : IHqUserInfoProvider2.Stub() {
            override fun OnGetUsers(users: Array<HqUserBase>) {
                // An empty array adds no students.
                if (users.size>0) {
                    clazz.AddStudents(users)
                }
            }
        })

        service.GetUserByName(clazz.teacherName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(user: HqUserBase?) {
                // A missing teacher is replaced by a placeholder rather than left null.
                if (user!=null) {
                    clazz.teacher = user
                } else {
                    clazz.teacher = MakeFakeUser()
                }
            }
        })

        service.GetUserByName(clazz.managerName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(user: HqUserBase?) {
                if (user!=null) {
                    clazz.manager = user
                } else {
                    clazz.manager = MakeFakeUser()
                }
            }
        })
    }

    /**
     * Unlike FormatClass, no placeholder is used here: a user not found leaves student null.
     * FPlatformService is expected to have arrived before this is called.
     */
    private fun FormatScore(score: HqClassScore) {
        FPlatformService!!.GetUserByName(score.studentName, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(user: HqUserBase?) {
                score.student = user
            }
        })
    }

    /**
     * Each call returns a new object with a fixed name and ID -1.
     */
    private fun MakeFakeUser(): HqUserBase {
        val user = HqUserBase()
        user.Name = "用户不存在"
        user.ID = -1
        return user
    }

    /**
     * 获取学员的我的辅导
     */
    fun GetStudentCoaches(pageno: Int, isFinish: Boolean, callBack: (List<HqClass>?,msg: String?) -> Unit) {
        // Requests one page of the student's coaching sessions. For example, pageno 2 sends
        // pagesize 20, pageno 2 and the isfinish flag. Each class is formatted before the callback
        // receives the list and message, and the callback also runs when the list is null.
        CallWebApi("Student", "GetMyCoaches",
            mapOf("pagesize" to FPageSize,"pageno" to pageno,"isfinish" to isFinish),
            object : TypeToken<List<HqClass>>(){}.type,
            { list: List<HqClass>? , msg->
                if (list != null) {
                    for (clazz in list) {
                        FormatClass(clazz)
                    }
                }

                if (callBack != null) {
                    callBack(list,msg)
                }
            })
    }

    /**
     * 获取老师的我的辅导
     */
    fun GetTeacherCoaches(pageno: Int, isFinish: Boolean, callBack: (List<HqClass>?,msg: String?) -> Unit) {
        // The same flow as GetStudentCoaches, but it calls the Teacher module.
        CallWebApi("Teacher", "GetMyCoaches",
            mapOf("pagesize" to FPageSize,"pageno" to pageno,"isfinish" to isFinish),
            object : TypeToken<List<HqClass>>(){}.type,
            { list: List<HqClass>? , msg->
                if (list != null) {
                    for (clazz in list) {
                        FormatClass(clazz)
                    }
                }
                if (callBack != null) {
                    callBack(list,msg)
                }
            })
    }

    /**
     * 获取学员的所有某月的辅导。
     */
    fun GetStudentCoachesByMonth(year: Int, month: Int, callBack: (List<HqClass>?, msg: String?) -> Unit) {
        // Year and month are sent unchanged; there is no paging.
        CallWebApi("Student", "GetCoachesByMonth",
            mapOf("year" to year, "month" to month),
            object : TypeToken<List<HqClass>>(){}.type,
            { list: List<HqClass>?, msg ->
                if (list != null) {
                    for (clazz in list) {
                        FormatClass(clazz)
                    }
                }
                if (callBack != null) {
                    callBack(list, msg)
                }
            })
    }

    /**
     * 获取老师的所有某月的辅导。
     */
    fun GetTeacherCoachesByMonth(year: Int, month: Int, callBack: (List<HqClass>?, msg: String?) -> Unit) {
        // The same flow as GetStudentCoachesByMonth, but it calls the Teacher module.
        CallWebApi("Teacher", "GetCoachesByMonth",
            mapOf("year" to year, "month" to month),
            object : TypeToken<List<HqClass>>(){}.type,
            { list: List<HqClass>?, msg ->
                if (list != null) {
                    for (clazz in list) {
                        FormatClass(clazz)
                    }
                }
                if (callBack != null) {
                    callBack(list, msg)
                }
            })
    }

    /**
     * 获取管理员的所有辅导
     */
    fun GetAdminCoaches(pageno: Int, isFinish: Boolean, callBack: (List<HqClass>?,msg: String?) -> Unit) {
        // Calls the Manager module's GetAllCoaches with the same paging parameters as the per-user
        // lists.
        CallWebApi("Manager", "GetAllCoaches",
            mapOf("pagesize" to FPageSize,"pageno" to pageno,"isfinish" to isFinish),
            object : TypeToken<List<HqClass>>(){}.type,
            { list: List<HqClass>? ,msg->
                if (list!=null) {
                    for (clazz in list) {
                        FormatClass(clazz)
                    }
                }
                if (callBack != null) {
                    callBack(list,msg)
                }
            })
    }

    /**
     * 创建辅导。
     */
    fun CreateCoache(teachername: String, studentname: String, beginTime: String,endTime: String, name: String,desc: String, callBack: (Int?, msg: String?) -> Unit) {
        // Teacher and student are sent by name, and the begin and end times are passed through as
        // the caller's strings. The reply is read as an Int.
        CallWebApi("Manager", "AddNewOneOnOne",
            mapOf("teacher" to teachername, "student" to studentname, "begin" to beginTime, "end" to endTime, "name" to name, "desc" to desc),
            Int::class.javaPrimitiveType,
            { result:Int?, msg:String? ->
                if (callBack!= null) {
                    callBack(result,msg)
                }
            }
        )
    }

    /**
     * 编辑辅导。
     */
    fun EditCoach(id: Int, beginTime: String, endTime: String, name: String, desc: String, teachername: String, studentname: String,
                  callBack: (Boolean?, msg: String?) -> Unit) {
        // Sends the full set of editable fields together with the session id. The reply is read as
        // a Boolean.
        CallWebApi("Manager", "EditCoach",
            mapOf("id" to id, "begin" to beginTime, "end" to endTime, "name" to name, "desc" to desc, "teacher" to teachername,
                "student" to studentname),
            Boolean::class.java,
            { result:Boolean?, msg:String? ->
                if (callBack!= null) {
                    callBack(result,msg)
                }
            }
        )
    }


    /**
     * 删除辅导。
     */
    fun DeleteCoache(id: Int, callBack: (Boolean?, msg: String?) -> Unit) {
        // Sends only the id and reports the server's Boolean result together with its message.
        CallWebApi("Manager", "DeleteCoach",
            mapOf("id" to id),
            Boolean::class.javaPrimitiveType,
            { result:Boolean?, msg:String? ->
                if (callBack!= null) {
                    callBack(result,msg)
                }
            }
        )
    }

    /**
     * 获取班级静态资源信息。
     */
    fun GetInfosByCoachID(id: Int,callBack: (HqCoachParams?,msg: String?) -> Unit) {
        // Every file in the reply has its image list prefixed with the base URL. Each file is
        // expected to carry a non-null imageList.
        CallWebApi("File", "GetInfosByCoachID",
            mapOf("id" to id),
            HqCoachParams::class.java,
            {result : HqCoachParams?, msg->
                if (result != null && result.files != null) {
                    for (file in result.files!!) {
                        FixImageUrl(file.imageList!!)
                    }
                }

                if (callBack!= null) {
                    callBack(result,msg)
                }
            }
        )
    }

    /**
     * 添加课件。
     */
    fun AddNewTutorFile(id: Int,fileids: String,callBack: (List<HqTutorFile>?,msg: String?) -> Unit) {
        // fileids is sent as one string exactly as the caller gave it. The returned files get
        // their image paths prefixed.
        CallWebApi("File", "AddNewFiles",
            mapOf("id" to id,"fileIds" to fileids),
            object : TypeToken<List<HqTutorFile>>(){}.type,
            {list : List<HqTutorFile>?, msg->
                if (list != null) {
                    for (file in list) {
                        FixImageUrl(file.imageList!!)
                    }
                }
                if (callBack!= null) {
                    callBack(list,msg)
                }
            }
        )
    }

    /**
     * 添加白板文件。
     */
    fun AddNewTutorImageFile(guid: String,file: File,callBack: (List<HqTutorFile>?,msg: String?) -> Unit) {
        // Posts the file as an upload together with guid and type 1, the same type value
        // GetOnlineUsers sends.
        PostWebApi("File", "AddNewFile",
            mapOf("guid" to guid,"type" to 1),
            object : TypeToken<List<HqTutorFile>>(){}.type,
            { list: List<HqTutorFile>?, msg->
                if (list != null) {
                    for (f in list) {
                        FixImageUrl(f.imageList!!)
                    }
                }
                if (callBack!= null) {
                    callBack(list,msg)
                }
            },
            listOf(file)
        )
    }

    /**
     * 根据文件ID获取相关信息。
     */
    fun GetTutorFileStatus(fileids: String,callBack: (List<HqTutorFile>?,msg: String?) -> Unit) {
        // Looks up the status of several files at once, from the same fileIds string form used by
        // AddNewTutorFile.
        CallWebApi("File", "GetLiveFileInfosByFileIds",
            mapOf("fileIds" to fileids),
            object : TypeToken<List<HqTutorFile>>(){}.type,
            { list: List<HqTutorFile>? ,msg->
                if (list!=null) {
                    for (file in list) {
                        FixImageUrl(file.imageList!!)
                    }
                }
                if (callBack!= null) {
                    callBack(list, msg)
                }
            }
        )
    }

    /**
     * 获取白板的在线用户。
     */
    fun GetOnlineUsers(guid: String,callBack: (List<String>?,msg: String?) -> Unit) {
        // The reply is taken as a raw string and parsed here. A null reply gives a null list, and
        // the message is still passed on.
        CallWebApi("File", "GetOnlineUsers",
            mapOf("guid" to guid,"type" to 1),
            String::class.java,
            { result: String?,msg ->
                if (result==null) {
                    if (callBack!= null) {
                        callBack(null,msg)
                    }
                } else {
                    // org.json's getString throws JSONException if the "online" key is absent.
                    // An empty reply gives no online users.
                    val onlines = if (result.isEmpty()) "" else JSONObject(result).getString("online")
                    // An empty reply, or an empty "online" value, gives an empty list instead of
                    // null.
                    if (onlines.isEmpty()) {
                        if (callBack!= null) {
                            callBack(ArrayList(), msg)
                        }
                    } else {
                        // Leading and trailing commas are trimmed before splitting: an "online"
                        // value of ",a,b," becomes ["a", "b"].
                        val strs = onlines.trim(',').split(",")
                        if (callBack!= null) {
                            callBack(strs, msg)
                        }
                    }
                }
            }
        )
    }

    /**
     * 进入或退出辅导。
     */
    fun EnterOrExitCoach(id: Int,enter: Boolean,callBack: (Boolean?,msg: String?) -> Unit) {
        // The enter flag chooses between entering and leaving the session; the server's Boolean
        // result is passed on.
        CallWebApi("File", "EnterOrExitCoach",
            mapOf("id" to id,"enter" to enter),
            Boolean::class.javaPrimitiveType,
            { result: Boolean?, msg: String? ->
                if (callBack != null) {
                    callBack(result, msg)
                }
            }
        )
    }


    /**
     * 课程结束。
     */
    fun FinishCoach(id: Int,callBack: (Boolean?,msg: String?) -> Unit) {
        // Ends a session through the Teacher module.
        CallWebApi("Teacher", "FinishCoach",
            mapOf("id" to id),
            Boolean::class.javaPrimitiveType,
            { result: Boolean?, msg: String? ->
                if (callBack != null) {
                    callBack(result, msg)
                }
            }
        )
    }

    /**
     * Ends a session through the Manager module and passes its Boolean result on.
     */
    fun AdminFinishCoach(id: Int,callBack: (Boolean?,msg: String?) -> Unit) {
        CallWebApi("Manager", "FinishCoach",
            mapOf("id" to id),
            Boolean::class.javaPrimitiveType,
            { result: Boolean?, msg: String? ->
                if (callBack != null) {
                    callBack(result, msg)
                }
            }
        )
    }

    /**
     * 获取课程轨迹。
     */
    fun GetClassTrace(guid: String,callBack: (List<HqClassTrace>?, msg: String?) -> Unit) {
        // The trace list is handed over without any post-processing.
        CallWebApi("File", "GetStatusInfos",
            mapOf("guid" to guid),
            object : TypeToken<List<HqClassTrace>>(){}.type,
            { list: List<HqClassTrace>? ,msg->
                if (callBack!= null) {
                    callBack(list, msg)
                }
            }
        )
    }

    /**
     * 获取评分。
     */
    fun GetCoachScores(id:Int,callBack: (List<HqClassScore>?, msg: String?) -> Unit) {
        // Each score's student is looked up by name, so student may be filled in after the
        // callback has run.
        CallWebApi("Manager", "GetCoachScores",
            mapOf("id" to id),
            object : TypeToken<List<HqClassScore>>(){}.type,
            { list: List<HqClassScore>?, msg ->
                if (list != null) {
                    for (score in list) {
                        FormatScore(score)
                    }
                }
                if (callBack != null) {
                    callBack(list, msg)
                }
            }
        )
    }

    /**
     * 课程评分。
     */
    fun ScoreTheCoach(id:Int,score: Int,callBack: (Boolean?,msg: String?) -> Unit) {
        // Sends the session id and the score value unchanged.
        CallWebApi("Student", "ScoreTheCoach",
            mapOf("id" to id,"score" to score),
            Boolean::class.javaPrimitiveType,
            { result: Boolean?, msg: String? ->
                if (callBack != null) {
                    callBack(result, msg)
                }
            }
        )
    }

    /**
     * Rewrites the list in place. With base URL "B", the entry "x.png" becomes "Bx.png". The base
     * URL is the url given to Init, without the "/api/?" suffix, and calling this twice on the
     * same list adds the prefix twice.
     */
    private fun FixImageUrl(list: ArrayList<String>) {
        val count = list.size
        for (i in 0 until count) {
            list[i] = FBaseUrl + list[i]
        }
    }

    /**
     * 根据用户姓名获取用户信息。
     */
    fun GetUserByName(name: String,callBack: (HqUserBase?) -> Unit) {
        // Passes the user straight to the caller; it may be null, and no placeholder is
        // substituted.
        FPlatformService!!.GetUserByName(name, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(user: HqUserBase?) {
                callBack(user)
            }
        })

    }

    /**
     * Only clears the shared instance. This object and its service reference are left as they are.
     */
    fun Destroy() {
        FInstance = null
    }


    /**
     * This returns FCurrUser, which comes from the platform service or from the value stored by
     * setCurrUser.
     */
    val currUser: HqUserBase?
        get() = FCurrUser

    /**
     * This stores into CurrUser and into FCurrUser, the field read by currUser.
     */
    fun setCurrUser(cu: HqUserBase?) {
        CurrUser = cu
        FCurrUser = cu
    }

    companion object {
        /**
         * Set by Init and cleared by Destroy.
         */
        private var FInstance: HqClassDataProvider? = null
        /**
         * Prefix that FixImageUrl puts in front of every image path.
         */
        private var FBaseUrl = ""
        /**
         * Read into the User-Agent header on each request.
         */
        private var FImei = ""
        private var FVersion = "1.0"
        /**
         * Page size sent with every paged coaching list request.
         */
        val FPageSize = 20

        /**
         * getInstance returns null until this runs. Calling it again replaces both the instance
         * and the base URL, and the new instance makes its own service request.
         */
        fun Init(url: String,apikey: String) {
            FBaseUrl = url
            FInstance = HqClassDataProvider(url + "/api/?",apikey)
        }

        fun getInstance(): HqClassDataProvider? {
            return FInstance
        }

        /**
         * The renamed JVM accessors stop this property's getter and setter from clashing with the
         * getInstance and setInstance functions.
         */
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqClassDataProvider? get() = FInstance; set(value) { FInstance = value }

        /**
         * Has the same effect as assigning Instance, and so writes FInstance directly.
         */
        fun setInstance(inst: HqClassDataProvider?) {
            Instance = inst
        }
    }
}
