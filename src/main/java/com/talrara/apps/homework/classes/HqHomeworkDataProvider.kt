/*
 * Wraps a homework and question web API as a singleton that Init creates; constructing it binds
 * the platform core service, reads the current user's token from it and then fires InitOk. Each
 * request method passes a module name, a function name, a parameter map and a Gson type to
 * CallWebApi or PostWebApi, and hands the result to a callback. Some results are post-processed
 * first: relative paths get FBaseUrl prefixed, or display names are filled in through the platform
 * service. Methods that use FPlatformService dereference it with !!, so they need the service
 * binding to have completed, which InitOk signals.
 */
package com.talrara.apps.homework.classes

import android.os.Build
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.heqia.base.IHqUserInfoProvider2
import com.talrara.webapi.HqWebApiBase
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.TreeMap
import org.xutils.x

class HqHomeworkDataProvider(apiurl:String, apikey:String) : HqWebApiBase(apiurl, apikey)
{
    companion object
    {
        // Set only by Init and used as the prefix for relative server paths.
        internal var FBaseUrl :String= ""
            private set
        // Sent as-is inside the User-Agent header built by InitWebHeaders, as is version.
        private var IMEI:String=""
        private var version:String="1.0"
        // Read when the platform service callback fires, not when it is assigned.
        var InitOk: (() -> Unit)? = null
        private var FInstance: HqHomeworkDataProvider? = null
        // The setter only stores the value; the getter always returns the instance created by Init
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqHomeworkDataProvider? = null
            get() = FInstance
        fun getInstance(): HqHomeworkDataProvider? = FInstance

        fun GetBaseUrl():String{
            return FBaseUrl
        }

        // The instance is built before InitOk is stored, and building it starts the service
        // binding. The value stored here is therefore used only if the binding callback runs after
        // this assignment.
        fun Init(baseurl:String, apikey: String, initOk: (()->Unit)?=null)
        {
            FBaseUrl = baseurl
            // For example, a base URL of X gives the endpoint X/api/? for the base class.
            FInstance = HqHomeworkDataProvider(FBaseUrl + "/api/?", apikey)
            InitOk = initOk
        }
    }

    /**
     * Backing field filled by the service callback; the CurrUser getter returns it, so a value set
     * through CurrUser is never read back.
     */
    private var FCurrUser:HqUserBase?=null
    public var CurrUser:HqUserBase? = null
        get() = FCurrUser
    private var FPlatformService: IHqPlatformCore?=null

    init {
        StartCoreService()
    }

    private fun StartCoreService()
    {
        // The callback stores the service and the current user, and copies the user's token into
        // FUserToken for later headers. It then fires InitOk, so InitOk is the point after which
        // the !! uses of FPlatformService hold.
        HqServiceManager.Instance!!.GetService<IHqPlatformCore>(x.app(), HqActions.HEQIA_PLATFORM_SERVICE, IHqPlatformCore::class.java){
            FPlatformService = it
            FCurrUser = FPlatformService!!.GetCurrUser()
            if (FCurrUser != null)
                FUserToken = FCurrUser!!.Token
            InitOk?.invoke()
        }
    }

    override fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
        // The header is a JSON-like string with OSType fixed at 1; the token is whatever
        // FUserToken holds when the request is made.
        headers["User-Agent"] = "{IMEI:\"" + IMEI + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + version + "\",Token:\"" + FUserToken + "\"}"
    }

    /**
     * Reports false both for a work without signing and for a failed or empty response, so callers
     * cannot tell the two apart.
     */
    fun GetHomeworkNeedSign(workid:Int, cb:((needsign:Boolean)->Unit))
    {
        GetStudentHomeworkDetail(workid){ work, err->
            if(work != null)
                cb(work.needSign)
            else
                cb(false)
        }
    }

    fun GetStudentNotExpiredHomeworks(cb:((List<HqHomeWork>?, String?)->Unit)) {
        val type = object : TypeToken<List<HqHomeWork>>(){}.type
        CallWebApi("FeedBack", "GetMyWorks", null, type){worklist: List<HqHomeWork>?, err: String?->
            worklist?.forEach { FormatHomework(it) }
            cb?.invoke(worklist, err)
        }
    }

    /**
     * Leaves teacherName unchanged when the service returns no user.
     */
    fun FormatHomework(homework: HqHomeWork){
        FPlatformService!!.GetUserById(homework.teacher, object : IHqUserInfoProvider.Stub(){
            override fun OnGetUser(user: HqUserBase?) {
                if(user != null) {
                    homework.teacherName = user.NickName
                }
            }
        })
    }

    /**
     * Plain concatenation with no separator added, so a workPath of /f/a.png becomes FBaseUrl +
     * /f/a.png. Calling this twice on the same object prefixes twice.
     */
    fun FormatHomeworkFeedback(feedback: HqHomeworkFeedBack){
        feedback.workPath = "$FBaseUrl${feedback.workPath}"
        feedback.auditPath = "$FBaseUrl${feedback.auditPath}"
    }

    fun FormatQuestion(question: HqQuestion){
        // The id is converted with toInt before lookup; the name arrives later through the stub
        // callback, as in FormatHomework.
        FPlatformService!!.GetUserById(question.user.toInt(), object : IHqUserInfoProvider.Stub(){
            override fun OnGetUser(user: HqUserBase?) {
                if(user != null) {
                    question.userName = user.NickName
                }
            }
        })
    }

    fun AddNewHomework(name:String, needsign:Boolean, endtime:String,
                       orgs:Array<String>, users:Array<String>,
                       fileids: String, filenames:String,
                       files:List<String>, cb: ((data:HqHomeWork?, err:String?)->Unit)
    ){
        // The arrays are passed as-is to PostWebApi, which decides how they are encoded.
        val params = mapOf("name" to name, "needsign" to needsign, "endtime" to endtime,
        "orgs" to orgs, "users" to users, "fileids" to fileids, "filenames" to filenames)
        val tmp = mutableListOf<File>();
        // Paths that do not exist on disk are dropped without an error, so the upload may carry
        // fewer files than requested.
        files.forEach { if(File(it).exists()) tmp.add(File(it)) }
        PostWebApi("HomeWork", "AddNewWork", params, HqHomeWork::class.java, cb, tmp)
    }

    fun AddNewQuestion(text:String, to: String, orgs:List<Int>?,
                       users:List<String>?, localFiles:List<File>, cb: ((data:Boolean?, err:String?)->Unit))
    {
        // Org ids go under the key fileids and user ids under filenames. A null list omits its
        // key, and orgs of [3, 5] gives "3,5".
        var params = mutableMapOf("content" to text, "teacher" to to)
        if(orgs != null){
            params["fileids"] = orgs.joinToString(",") { "$it" }
        }
        if(users != null){
            params["filenames"] = users.joinToString(",") { "$it" }
        }
        PostWebApi("Question", "AddNewQuestion", params, Boolean::class.java, cb, localFiles)
    }

    fun ViewTheFeedBack(workid:Int, userid:String, cb:((feedback:HqHomeworkFeedBack?, err:String?)->Unit))
    {
        CallWebApi("FeedBack", "ViewTheFeedBack", mapOf("workid" to workid, "userid" to userid), HqHomeworkFeedBack::class.java){ fb: HqHomeworkFeedBack?, err: String?->
            if(fb != null)
                // Only workPath is prefixed here. FormatHomeworkFeedback also prefixes auditPath.
                fb.workPath = "$FBaseUrl${fb.workPath}"
            cb.invoke(fb, err)
        }
    }

    fun AuditHomeWork(feedid:Int, markFile:File, cb: ((data:Boolean?, err:String?)->Unit))
    {
        // Uploads exactly one file, the marked copy, along with the feedback id.
        PostWebApi("HomeWork", "AuditHomeWork", mapOf("feedid" to feedid), Boolean::class.java, cb, listOf(markFile))
    }

    fun AnswerTheQuestion(id:Int, markFile:File, cb: ((data:Boolean?, err:String?)->Unit))
    {
        PostWebApi("Question", "AnswerTheQuestion", mapOf("id" to id), Boolean::class.java, cb, listOf(markFile))
    }

    fun GetNoteFile(url:String, savefile:String, cb:((f:File?)->Unit))
    {
        // A URL that already starts with FBaseUrl is used unchanged. Otherwise a slash is
        // inserted, so notes/a.png becomes FBaseUrl/notes/a.png.
        HttpGetFile(if(url.startsWith(FBaseUrl)) url else "$FBaseUrl/$url", savefile, null, cb)
    }

    fun GetStudentQuestionsByDate(date:String, cb:((data:List<HqQuestion>?, err:String?)->Unit))
    {
        val type = object : TypeToken<List<HqQuestion>>(){}.type
        // The question list is passed straight through, without the name lookup that
        // GetQuestionsByDay does.
        CallWebApi("Question", "GetMyQuestionsByDay", mapOf("day" to date), type, cb)
    }

    fun GetStudentHomeworkDatesOfMonth(date:String, cb:((data:List<Map<String, String>>?, err:String?)->Unit))
    {
        val type = object : TypeToken<List<Map<String, String>>>(){}.type
        CallWebApi("FeedBack", "GetMyWorkByMonth", mapOf("month" to date), type, cb)
    }

    fun GetStudentHomeworksByDate(date:String, cb:((data:List<HqHomeWork>?, err:String?)->Unit))
    {
        val type = object : TypeToken<List<HqHomeWork>>(){}.type
        CallWebApi("FeedBack", "GetMyWorksByDate", mapOf("date" to date), type, cb)
    }

    fun GetStudentHomeworkDetail(workid:Int, cb:((work:HqHomeWork?, err:String?)->Unit))
    {
        // DoWork answers with a map of named sections; this reads only the "work" section.
        val type = object : TypeToken<Map<String, HqHomeWork>>(){}.type
        // cb always runs, and gets null for the work when the response has no "work" entry.
        CallWebApi("FeedBack", "DoWork", mapOf("workid" to workid), type){ data: Map<String, HqHomeWork>?, err: String?->
            cb.invoke(data?.get("work"), err)
        }
    }

    fun GetStudentHomeworkFeedback(workid:Int, cb:((feedback:HqHomeworkFeedBack?, err:String?)->Unit))
    {
        val type = object : TypeToken<Map<String, HqHomeworkFeedBack>>(){}.type
        // This uses the same DoWork call as GetStudentHomeworkDetail but reads the "feedback"
        // entry. As there, cb gets null when that entry is absent.
        CallWebApi("FeedBack", "DoWork", mapOf("workid" to workid), type){ data: Map<String, HqHomeworkFeedBack>?, err: String?->
            val fb = data?.get("feedback")
            // The paths are prefixed before cb runs, so the caller receives absolute paths.
            fb?.let{
                FormatHomeworkFeedback(it)
            }
            cb.invoke(fb, err)
        }
    }

    fun GetMyAuditWorks(cb:((auditWorks:ArrayList<HqHomeWork>?, err:String?)->Unit)){
        // The concrete ArrayList type is needed because the callback signature requires ArrayList,
        // not List.
        val type = object : TypeToken<ArrayList<HqHomeWork>>(){}.type
        CallWebApi("HomeWork", "GetMyAuditWorks", null, type, cb)
    }

    fun GetWorkById(workid: Int, cb: ((work: HqHomeWork?, err: String?) -> Unit)) {
        CallWebApi("HomeWork", "GetWorkById", mapOf("workid" to workid),
            HqHomeWork::class.java, cb)
    }

    fun GetMyDeployedWorkByMonth(date:String, cb:((data:TreeMap<String, ArrayList<HqHomeWork>>?, err:String?)->Unit)){
        // The TreeMap keeps the month's keys in sorted string order.
        val type = object : TypeToken<TreeMap<String, ArrayList<HqHomeWork>>>(){}.type
        CallWebApi("HomeWork", "GetMyDeployedWorkByMonth", mapOf("month" to date), type, cb)
    }

    fun GetFeedBackByWork(workid: Int, cb: ((data: HashMap<String, Int>?, err: String?) -> Unit)) {
        // The server result is read as counts keyed by string.
        val type = object : TypeToken<HashMap<String, Int>>(){}.type
        CallWebApi("HomeWork", "GetFeedBackByWork", mapOf("id" to workid), type, cb)
    }

    fun DeleteHomeWork(workid: Int, cb: ((data:Boolean?, err:String?)->Unit))
    {
        CallWebApi("HomeWork", "DeleteHomeWork", mapOf("workid" to workid), Boolean::class.java, cb)
    }

    fun GetQuestionsByDay(date: String, cb: (data: ArrayList<HqQuestion>? , err: String?) -> Unit) {
        val type = object : TypeToken<ArrayList<HqQuestion>>(){}.type
        CallWebApi("Question", "GetQuestionsByDay", mapOf("day" to date), type)
        {data: ArrayList<HqQuestion>?, err: String?->
            data?.forEach { FormatQuestion(it) }
            cb.invoke(data, err)
        }
    }

    fun GetQuestionById(questid: Int, cb: ((question: HqQuestion?, err: String?) -> Unit)) {
        // Uses the single-object class instead of a TypeToken, and does no name lookup.
        CallWebApi("Question", "GetQuestionById", mapOf("id" to questid), HqQuestion::class.java, cb)
    }

    fun GetQuestionsByMonth(date:String, cb:((data:ArrayList<HqMonthData>?, err:String?)->Unit))
    {
        val type = object : TypeToken<ArrayList<HqMonthData>>(){}.type
        CallWebApi("Question", "GetQuestionsByMonth", mapOf("month" to date), type, cb)
    }

    fun GetStudentsByIds(ids:String, cb: ((students:ArrayList<HqStudent>?, err:String?)->Unit))
    {
        // The service returns platform users, which are copied into HqStudent objects carrying ID,
        // Name and Icon. An empty result is reported as an error message with a null list.
        FPlatformService!!.GetUserByIds(ids, object : IHqUserInfoProvider2.Stub(){
            override fun OnGetUsers(users: Array<out HqUserBase>) {
                if(users.isNotEmpty())
                {
                    var studentsList = ArrayList<HqStudent>()
                    users.forEach {
                        var student = HqStudent(0)
                        student.ID = it.ID
                        student.Name = it.Name
                        student.Icon = it.Icon
                        studentsList.add(student)
                    }
                    cb.invoke(studentsList, null)
                }
                else{
                    cb.invoke(null, "加载用户出错！")
                }
            }
        })
    }

    fun SubmitStudentHomework(workid:Int, homeworkFile:File, cb: ((data:Boolean?, err:String?)->Unit))
    {
        // The whole submission is sent as one file together with the work id; the server's Boolean
        // answer goes to cb.
        PostWebApi("FeedBack", "SubmitWork", mapOf("workid" to workid), Boolean::class.java, cb, listOf(homeworkFile))
    }
}
