/*
 * Client for the courseware web API. It searches and lists published coursewares, uploads or
 * publishes them, downloads a courseware file, deletes one, and reads the coursewares saved on
 * external storage. Init creates the single shared instance and keeps the bare base URL for
 * download addresses. Constructing the provider asks HqServiceManager for the platform service;
 * when that service arrives, the current user and their token are stored, and every later request
 * carries them in the User-Agent header. Published coursewares from Search and GetCoursesByUser
 * get their author through a callback, so the author may not be set yet when the list reaches the
 * caller.
 */
package com.talrara.heqia.courseware.classes

import android.os.Build
import android.os.Environment
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.webapi.HqWebApiBase
import com.google.gson.reflect.TypeToken
import org.xutils.x
import java.io.File

/**
 * 课件数据提供者：课件广场（按年级、学科检索，下载）、发布和本地课件。
 */
class HqCourseDataProvider(url: String, apikey: String) : HqWebApiBase(url, apikey) {
    /**
     * 平台核心服务。
     */
    private var FPlatformService: IHqPlatformCore? = null

    /**
     * 当前用户。
     */
    private var FCurrUser: HqUserBase? = null

    /**
     * The user and token arrive with the platform service, as in HqClassDataProvider.
     */
    private fun StartCoreService() {
        // Until the platform service answers, FCurrUser stays null, currUser returns null, and the
        // token is not set here.
        HqServiceManager.Instance!!.GetService(x.app(),
            HqActions.HEQIA_PLATFORM_SERVICE,
            IHqPlatformCore::class.java,
            { core: IHqPlatformCore ->
                FPlatformService = core
                FCurrUser = FPlatformService!!.GetCurrUser()
                // If the service has no current user, the token is left as it was.
                if (FCurrUser != null) {
                    FUserToken = FCurrUser!!.Token
                }
            })
    }

    init {
        StartCoreService()
    }

    /**
     * The header is a JSON-like literal with OSType fixed at 1. For example, a stored token t and
     * the default version give AppVersion:"1.0" and Token:"t".
     */
    override fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
        headers["User-Agent"] = """{IMEI:"$FImei",Model:"${Build.MODEL}",OSType:1,AppVersion:"$FVersion",Token:"$FUserToken"}"""
    }

    val currUser: HqUserBase?
        get() = FCurrUser

    /**
     * 本地课件的保存目录，课件存为 <目录>/<学科>/<年级>/<名称>.cw。
     */
    @get:JvmName("getCourseWareSavePathVal")
    val CourseWareSavePath: String
        get() = Environment.getExternalStorageDirectory().toString() + "/talrara/heqiaee/courseware"
    /**
     * Same path under the lowercase name. Both properties would compile to getCourseWareSavePath,
     * so the JvmName on the first keeps the JVM getters apart.
     */
    val courseWareSavePath: String
        get() = CourseWareSavePath

    /**
     * The author of a published courseware is looked up by its Owner id and set when it arrives,
     * which fires the item's OnAuthorChanged.
     */
    private fun FormatCourseWare(cw: HqCourseWare) {
        // If the platform service has not arrived, no lookup happens and the author stays unset.
        FPlatformService?.GetUserById(cw.owner, object : IHqUserInfoProvider.Stub() {
            override fun OnGetUser(user: HqUserBase?) {
                cw.author = user
            }
        })
    }

    /**
     * A null list from a failed call is passed over.
     */
    private fun FormatCourseWares(list: List<HqPublishedCourseWare>?) {
        if (list != null) {
            for (cw in list) {
                FormatCourseWare(cw)
            }
        }
    }

    /**
     * 本地课件，最新的在前。
     */
    fun LoadLocalCourseWares(): List<HqCourseWare> {
        val list = ArrayList<HqCourseWare>()
        // walk visits the whole tree. A missing directory yields no regular files, so the result
        // is then an empty list.
        for (file in File(CourseWareSavePath).walk()) {
            if (file.isFile && file.name.endsWith(".cw")) {
                val cw = HqCourseWare()
                cw.name = file.nameWithoutExtension
                // Grade and subject are the two folder names above the file. For example,
                // .../courseware/Math/Grade3/Fractions.cw gives name Fractions, grade Grade3 and
                // subject Math. A .cw file placed directly in the save directory gets courseware
                // as its grade and heqiaee as its subject.
                cw.grade = file.parentFile.name
                cw.subject = file.parentFile.parentFile.name
                cw.size = file.length()
                cw.time = file.lastModified()
                cw.saveFilePath = file.path
                // Owner is 0 when the platform service has not yet supplied a user.
                cw.owner = FCurrUser?.ID ?: 0
                list.add(cw)
            }
        }
        list.sortByDescending { it.time }
        return list
    }

    /**
     * 课件广场的年级和学科，各带课件数。
     */
    fun GetGradeAndSubject(action: (HqCourseCategory?, String?) -> Unit) {
        // The request has no parameters.
        CallWebApi("Course", "GetGradeAndSubject", mapOf<String, Any>(), HqCourseCategory::class.java, action)
    }

    /**
     * 检索课件广场；空的关键字、学科、年级不作筛选。
     */
    fun Search(key: String, subject: String, grade: String, pageNo: Int, action: (List<HqPublishedCourseWare>?, String?) -> Unit) {
        // The caller's action runs right after the author lookups are started, not after they
        // finish.
        CallWebApi("Course", "Search",
            mapOf("key" to key, "subject" to subject, "grade" to grade, "pagesize" to FPageSize, "pageno" to pageNo),
            object : TypeToken<List<HqPublishedCourseWare>>() {}.type,
            { list: List<HqPublishedCourseWare>?, msg ->
                FormatCourseWares(list)
                action(list, msg)
            })
    }

    /**
     * 某作者发布的课件。
     */
    fun GetCoursesByUser(pageNo: Int, authorId: Int, callBack: (List<HqPublishedCourseWare>?, String?) -> Unit) {
        // Pages hold FPageSize items, like Search.
        CallWebApi("Course", "GetCoursesByUser",
            mapOf("userid" to authorId, "pagesize" to FPageSize, "pageno" to pageNo),
            object : TypeToken<List<HqPublishedCourseWare>>() {}.type,
            { list: List<HqPublishedCourseWare>?, msg ->
                FormatCourseWares(list)
                callBack(list, msg)
            })
    }

    /**
     * 上传本地课件文件并发布到课件广场。
     */
    fun UploadCourse(name: String, desc: String, subject: String, grade: String, file: File, callBack: (Boolean?, String?) -> Unit) {
        // The local file is sent with the POST request as an attachment, beside the form fields.
        PostWebApi("Course", "UploadCourse",
            mapOf("name" to name, "desc" to desc, "subject" to subject, "grade" to grade),
            Boolean::class.javaPrimitiveType, callBack, listOf(file))
    }

    /**
     * 把网盘里的课件文件发布到课件广场。
     */
    fun PublishCourseByNetDisk(fileId: Int, fileName: String, name: String, desc: String, subject: String, grade: String,
                               callBack: (Boolean?, String?) -> Unit) {
        // No file is uploaded; the server publishes the net-disk file identified by fileId.
        CallWebApi("Course", "PublishCourseByNetDisk",
            mapOf("fileid" to fileId, "filename" to fileName, "name" to name, "desc" to desc, "subject" to subject, "grade" to grade),
            Boolean::class.javaPrimitiveType, callBack)
    }

    /**
     * Asks the server for the courseware's file address, then downloads it into the cache; the
     * finish callback gets null when either step fails.
     */
    fun DownloadCourswWare(id: Int, progress: (Int) -> Unit, finish: (File?) -> Unit) {
        // The server's message is ignored here. An empty or missing address goes straight to
        // finish(null).
        CallWebApi("Course", "DownloadCourswWare", mapOf("id" to id), String::class.java,
            { url: String?, _ ->
                if (url.isNullOrEmpty()) {
                    finish(null)
                } else {
                    // The returned relative address is appended to the bare URL from Init, for
                    // example Init(base) with address p downloads base + p. Every download of the
                    // same id targets the same cache file, courseware/<id>.cw.
                    HttpGetFile(FBaseUrl + url, File(x.app().cacheDir, "courseware/$id.cw").path, progress, finish)
                }
            })
    }

    /**
     * 删除自己发布的课件。
     */
    fun DeleteMyCourses(id: Int, callBack: (Boolean?, String?) -> Unit) {
        // The callback receives the server's Boolean result and message.
        CallWebApi("Course", "DeleteMyCourses", mapOf("id" to id), Boolean::class.javaPrimitiveType, callBack)
    }

    /**
     * State shared by the whole process: the single instance and the values used to build URLs and
     * headers.
     */
    companion object {
        private var FInstance: HqCourseDataProvider? = null
        private var FBaseUrl = ""
        private var FImei = ""
        private var FVersion = "1.0"

        /**
         * Page size of every paged request.
         */
        val FPageSize = 20

        /**
         * Each call builds a new provider, which requests the platform service again and replaces
         * any earlier instance. API calls go to url + "/api/?", while FBaseUrl keeps url for
         * downloads.
         */
        fun Init(url: String, apikey: String) {
            FBaseUrl = url
            FInstance = HqCourseDataProvider(url + "/api/?", apikey)
        }

        /**
         * Instance and instance would both compile to getInstance, so each gets its own JvmName,
         * leaving the explicit getInstance for Java callers. All three return null before Init.
         */
        @get:JvmName("getInstanceVar")
        val Instance: HqCourseDataProvider? get() = FInstance
        @get:JvmName("getInstanceVal")
        val instance: HqCourseDataProvider? get() = FInstance
        @JvmStatic fun getInstance(): HqCourseDataProvider? = FInstance
    }
}
