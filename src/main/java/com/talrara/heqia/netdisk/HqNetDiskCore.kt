/*
 * Keeps a per-user, in-memory tree of remote disk nodes and drives folder listing, folder
 * creation, delete, rename, move and search against one HTTP endpoint. Every outcome is reported
 * to the registered event handlers. InitRemote must run first: it stores the account and URL
 * settings in companion fields that all calls read, and creates the singleton, whose init builds
 * the root node. Each operation goes through callWebApi, which sends a GET request through xUtils
 * and unwraps the Result/RetObject/ErrorMsg reply. A per-operation lambda then updates the cached
 * tree before notifying every handler. Upload, download and file-info URLs are built from the same
 * stored credentials.
 */
package com.talrara.heqia.netdisk

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.talrara.heqia.netdisk.core.HqCachedDiskNode
import com.talrara.heqia.netdisk.interfaces.IHqNetDiskEvent
import com.talrara.heqia.netdisk.sqliteconverter.HqTaskStatusConverter
import com.talrara.heqia.netdisk.sqliteconverter.HqTaskTypeConverter
import com.talrara.heqia.netdisk.tasks.HqNetDiskDownloadUploadManager.Companion as HqNetDiskDownloadUploadManager
import com.talrara.heqia.netdisk.tasks.HqTaskStatus
import com.talrara.heqia.netdisk.tasks.HqTaskType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melnoto.netutils.QhUrlUtils
import com.talrara.webapi.HqWebApiBase
import java.io.File
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.db.converter.ColumnConverterFactory
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * The constructor is private, so instances come only from InitRemote; init also assigns FInstance
 * itself.
 */
class HqNetDiskCore private constructor() {
    companion object {
        private var FInstance: HqNetDiskCore? = null
        /**
         * Instance, getInstance() and instance all read the same FInstance; the JvmName
         * annotations give the two properties distinct Java accessor names so they do not clash
         * with each other or with the static getInstance().
         */
        @get:JvmName("getInstanceVar") @set:JvmName("setInstanceVar")
        var Instance: HqNetDiskCore? get() = FInstance; set(value) { FInstance = value }
        @JvmStatic fun getInstance(): HqNetDiskCore? = FInstance
        @get:JvmName("getInstanceVal") @set:JvmName("setInstanceVal")
        var instance: HqNetDiskCore?
            get() {
                return FInstance
            }
            set(value) {
                Instance = value
            }

        /**
         * Settings shared by every request and URL builder; they hold their defaults until
         * InitRemote assigns them.
         */
        private var FUId: String = ""
        private var FUserToken: String = ""
        private var FImei: String = ""
        private var FVersion: String = ""
        private var FApiUrl: String = ""
        private var FBaseUrl: String = ""
        /**
         * Handlers live in the companion, so registrations outlive an instance that InitRemote
         * drops for a different user.
         */
        internal val FEventHandlers = ArrayList<IHqNetDiskEvent>()

        fun InitRemote(UId: String, BaseUrl: String, UserToken: String, Imei: String, Version: String) {
            // A different user id discards the current instance, so the check below creates a
            // fresh one with only the root node.
            if (UId != FUId)
                FInstance = null
            FUId = UId
            FBaseUrl = BaseUrl
            FApiUrl = "$BaseUrl/NetStorageApi.ashx"
            FUserToken = UserToken
            FImei = Imei
            FVersion = Version
            // An existing instance is kept for the same user, so the cached tree survives a re-init
            // with a new token; another user's starts without the tree read for the one before.
            if (FInstance == null)
                FInstance = HqNetDiskCore()
            // The transfer manager is re-initialised on every call so it always holds the latest
            // token and version.
            HqNetDiskDownloadUploadManager.Init(FUId, FUserToken, FVersion, FImei)
            //注册枚举转换器
            ColumnConverterFactory.registerColumnConverter(HqTaskStatus::class.java, HqTaskStatusConverter())
            ColumnConverterFactory.registerColumnConverter(HqTaskType::class.java, HqTaskTypeConverter())
        }

        /**
         * The callback receives the decoded RetObject (or null) plus a message, from whichever of
         * onSuccess, onError or onCancelled fires.
         */
        private fun <T> callWebApi(func: String, body: Any?, type: Type, callback: (T?, String?) -> Unit, uploadFiles: List<File>? = null) {
            // For example, func "Search" with body {"key":"a","page":1} yields
            // f=Search&i=<imei>&t=<token>&a=<URL-encoded JSON>&uid=<encoded id>; only a and uid
            // are encoded.
            val getData = "f=$func&i=$FImei&t=$FUserToken&a=" + Uri.encode(Gson().toJson(body)) + "&uid=" + Uri.encode(FUId)
            val url = FApiUrl + "?" + getData
            val params = RequestParams(url)
            // The User-Agent carries a JSON-like device descriptor with OSType 1 instead of a
            // browser string.
            params.addHeader("User-Agent", "{IMEI:\"" + FImei + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + FVersion + "\",UserToken:\"" + FUserToken + "\"}")
            x.http().get(params, object : Callback.CommonCallback<String> {
                override fun onCancelled(cex: Callback.CancelledException) {
                    callback(null, cex.message)
                }

                override fun onFinished() {
                }

                override fun onSuccess(result: String) {
                    var retObj: Any? = null
                    val json = JSONObject(result)
                    // A 401 is only logged; the reply is still processed and the callback still
                    // runs.
                    if (json.optInt("RetCode") == 401) {
                        Log.e("exception", "func=$func")
                    }
                    val errMsg = json.optString("ErrorMsg")
                    // A value is decoded only when Result is true and RetObject exists; otherwise
                    // the callback gets null alongside ErrorMsg, which optString turns into ""
                    // when absent.
                    if (json.optBoolean("Result") && json.has("RetObject")) {
                        val retObject = json.optString("RetObject")
                        // String.class returns the raw RetObject text, so GetChildren, Search and
                        // MoveTo receive a JSON array string to parse themselves.
                        retObj = if (type == String::class.java)
                            retObject
                        else {
                            // The adapter factory from HqWebApiBase changes how null string fields
                            // are read while RetObject is converted to the requested type.
                            val gson = GsonBuilder()
                                    .registerTypeAdapterFactory(HqWebApiBase.NullStringToEmptyAdapterFactory<Any>())
                                    .create()
                            gson.fromJson<Any>(retObject, type)
                        }
                    }
                    // The cast is unchecked, so each caller's T must match the Type it passed in.
                    callback(retObj as T?, errMsg)
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    callback(null, ex.message)
                }
            })
        }
    }

    /**
     * Root of the cached tree, with ID 0; other nodes attach beneath it as GetChildren results
     * arrive.
     */
    var FRootNode: HqCachedDiskNode? = null

    /**
     * Searches only the descendants of node, depth-first, and never matches node itself, so
     * FindNodeById(0) returns null while GetNodeById(root, 0) returns the root.
     */
    private fun FindNodeByIdEx(node: HqCachedDiskNode, id: Int): HqCachedDiskNode? {
        if (node.SubNodes == null)
            return null
        for (obj in node.SubNodes!!) {
            if (obj.ID == id)
                return obj
            val _node = FindNodeByIdEx(obj, id)
            if (_node != null)
                return _node
        }
        return null
    }

    init {
        FInstance = this
        InitCachedDiskNode()
    }

    private fun InitCachedDiskNode() {
        // The root is created locally with ID 0; its children come from GetChildren(0, ...).
        FRootNode = HqCachedDiskNode(0)
        FRootNode!!.Name = "根目录"
        FRootNode!!.Type = 0
    }

    /**
     * The handler list is shared across instances, and adding the same handler twice is ignored.
     */
    fun AddEventHandler(event: IHqNetDiskEvent) {
        if (!FEventHandlers.contains(event))
            FEventHandlers.add(event)
    }

    fun RemoveEventHandler(event: IHqNetDiskEvent) {
        FEventHandlers.remove(event)
    }

    /**
     * Pre-order depth-first search that tests the start node before its children; for root → A(1)
     * → B(2), id 2 checks root, then A, then B.
     */
    fun GetNodeById(node: HqCachedDiskNode, id: Int): HqCachedDiskNode? {
        if (node.ID == id)
            return node
        if (node.SubNodes == null)
            return null
        for (obj in node.SubNodes!!) {
            val _obj = GetNodeById(obj, id)
            if (_obj != null)
                return _obj
        }
        return null
    }

    fun FindNodeById(id: Int): HqCachedDiskNode? {
        return FindNodeByIdEx(FRootNode!!, id)
    }

    /**
     * Each response replaces the parent's children instead of appending to them, because the
     * existing list is cleared first.
     */
    private fun ParseGetChildrenResults(parent: HqCachedDiskNode, json: String?, errMsg: String?) {
        try {
            // A null or malformed response throws here, before SubNodes is touched. A node loaded
            // for the first time then reports false, while an already-loaded node reports true
            // with its old children.
            val jsonArray = JSONArray(json)
            if (parent.SubNodes == null)
                parent.SubNodes = ArrayList()
            else
                parent.SubNodes?.clear()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val node = Gson().fromJson<HqCachedDiskNode>(obj.toString(), HqCachedDiskNode::class.java)
                if (node != null) {
                    val icon = node.Icon
                    if (icon != null && !icon.startsWith("http://")) {
                        node.Icon = QhUrlUtils.Combin(FBaseUrl, icon)
                    }
                    // The Parent back-link is what DeleteNodes and MoveTo use to detach a node
                    // from its list.
                    node.Parent = parent
                    parent.SubNodes?.add(node)
                }
            }
        } catch (ex: Exception) {
        }

        for (i in FEventHandlers.indices) {
            FEventHandlers[i].OnSubNodesLoaded(parent, parent.SubNodes != null, errMsg)
        }
    }

    /**
     * Search hits are not attached to the tree and get no Parent. Parse errors are not caught
     * here, unlike in ParseGetChildrenResults.
     */
    private fun ParseSearchResults(json: String, rule: String, page: Int) {
        val list = ArrayList<HqCachedDiskNode>()
        val jsonArray = JSONArray(json)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val node = Gson().fromJson<HqCachedDiskNode>(obj.toString(), HqCachedDiskNode::class.java)
            if (node != null) {
                val icon = node.Icon
                if (icon != null && !icon.startsWith("http://")) {
                    node.Icon = QhUrlUtils.Combin(FBaseUrl, icon)
                }
                list.add(node)
            }
        }
        for (i in FEventHandlers.indices) {
            FEventHandlers[i].OnGetSearchResults(rule, page, list)
        }
    }

    /**
     * Defaults always to false, so children that were already loaded are served from the cache.
     */
    fun GetChildren(nodeId: Int, returnSelf: Boolean) {
        GetChildren(nodeId, returnSelf, false)
    }

    /**
     * The lock covers only the cache check and the start of the request; the response lambda runs
     * later, outside it.
     */
    @Synchronized
    fun GetChildren(nodeId: Int, returnSelf: Boolean, always: Boolean) {
        val parent = GetNodeById(FRootNode!!, nodeId)
        // An id not present in the tree returns silently without notifying any handler.
        if (parent == null)
            return
        // Cached children are reported synchronously with success true and no request is sent.
        if (parent!!.SubNodes != null && !always) {
            for (i in FEventHandlers.indices) {
                FEventHandlers[i].OnSubNodesLoaded(parent, true, null)
            }
            return
        }
        val body = mapOf("nodeid" to nodeId, "onlyfolder" to returnSelf)
        callWebApi("GetChildren", body, String::class.java, {json: String?, errMsg: String? ->
            val _node: HqCachedDiskNode? = GetNodeById(FRootNode!!, nodeId);
            ParseGetChildrenResults(_node!!, json, errMsg)
        })
    }

    fun AddNewFolder(parentId: Int, name: String) {
        val parent = GetNodeById(FRootNode!!, parentId)
        if (parent == null)
            return
        val body = mapOf("parentid" to parentId, "name" to name)
        callWebApi("AddNewFolder", body, String::class.java, {json: String?, errMsg: String? ->
            if (json != null) {
                for (i in FEventHandlers.indices) {
                    FEventHandlers[i].OnGetNewFolderResult(parent, true, errMsg)
                }
            }
        })

    }

    fun DeleteNodes(vararg nodeIds: Int) {
        // The vararg IntArray is serialised by Gson as a JSON number array.
        val body = mapOf("nodeids" to nodeIds)
        callWebApi("DeleteNodes", body, Boolean::class.java, { json: Boolean?, errMsg: String? ->
            if (json == true) {
                for (nodeId in nodeIds) {
                    val node = GetNodeById(FRootNode!!, nodeId)
                    if (node != null) {
                        // The root has no Parent, so it is never removed here.
                        node.Parent?.RemoveSubNode(node)
                    }
                }
            }
            for (i in FEventHandlers.indices) {
                FEventHandlers[i].OnGetDeleteNodesResult(json == true, errMsg)
            }
        })
    }

    fun Rename(nodeId: Int, newname: String) {
        val body = mapOf("nodeid" to nodeId, "newname" to newname)
        callWebApi("RenameNode", body, Boolean::class.java, { json: Boolean?, errMsg: String? ->
            if (json == true) {
                val node = GetNodeById(FRootNode!!, nodeId)
                node!!.Name = newname
                for (i in FEventHandlers.indices) {
                    FEventHandlers[i].OnGetRenameNodeResult(node, json, errMsg)
                }
            }
        })
    }

    fun Search(rule: String, page: Int) {
        val body = mapOf("key" to rule, "page" to page)
        callWebApi("Search", body, String::class.java, { json: String?, errMsg: String? ->
            json?.let { ParseSearchResults(it, rule, page) }
        })
    }

    fun GetUploadUrl(parent: HqCachedDiskNode): String {
        // The target folder is passed as p; the file id and credentials travel in the query
        // string, as in GetDownloadUrl.
        return FBaseUrl + "/NetStorageUpload.ashx?i=$FImei&t=$FUserToken&d=&p=${parent.ID}&uid=" + Uri.encode(FUId)
    }

    fun GetDownloadUrl(node: HqCachedDiskNode): String {
        return FBaseUrl + "/NetStorageDownload.ashx?i=$FImei&t=$FUserToken&fileId=${node.ID}&uid=" + Uri.encode(FUId)
    }

    fun GetBaseUrl(): String {
        return FBaseUrl
    }

    /**
     * 移动文件或目录到指定目录
     * @param ids 要移动的文件或目录ID数组
     * @param toId 移动到的目录ID
     * @param isRename 是否重命名
     */
    fun MoveTo(ids: IntArray, toId: Int, isRename: Boolean) {
        val to = GetNodeById(FRootNode!!, toId);
        if (to == null)
            return
        // Slot 0 holds the destination and slots 1..n the moved nodes, all resolved before the
        // request; an unknown id leaves a null slot, which the !! below rejects.
        val nodes = arrayOfNulls<HqCachedDiskNode>(ids.size + 1)
        nodes[0] = to
        for (i in ids.indices) {
            nodes[i + 1] = GetNodeById(FRootNode!!, ids[i])
        }
        val body = mapOf("ids" to ids, "toId" to toId, "isRename" to isRename)
        callWebApi("MoveTo", body, String::class.java, { json: String?, errMsg: String? ->
            if (!TextUtils.isEmpty(json)) {
                val to = nodes[0]
                val succNodes = ArrayList<HqCachedDiskNode>()
                try {
                    // A parse error ends the loop quietly and keeps the ids gathered so far.
                    val jsonArray = JSONArray(json)
                    for (i in 0 until jsonArray.length()) {
                        val id = jsonArray.get(i).toString()
                        succNodes.add(GetNodeById(FRootNode!!, id.toInt())!!)
                    }
                } catch (ex: Exception) {
                }

                // Nodes whose ids came back in the reply stay where they are; every other
                // requested node is dropped from its parent's list. For ids [5,7] and reply [7],
                // node 5 is removed and handlers receive [node 7].
                for (i in 1 until nodes.size) {
                    val node = nodes[i]!!
                    if (succNodes.contains(node))
                        continue
                    node.Parent!!.SubNodes!!.remove(node)
                }
                for (i in FEventHandlers.indices) {
                    // Any non-empty reply is reported as success true, and the moved nodes are not
                    // added to the destination's children.
                    FEventHandlers[i].OnGetMoveToResult(to!!, true, succNodes.toTypedArray(), errMsg)
                }
            }
        })
    }

    /**
     * Uses a separate endpoint and skips the envelope handling, so the callback gets the raw
     * response body; fileId is inserted without encoding.
     */
    fun GetFilePagesById(fileId: String, callback: (String?, String?) -> Unit) {
        val getData = (FBaseUrl + "/GetFileInfos.ashx?i=$FImei&t=$FUserToken&ids=$fileId&uid=" + Uri.encode(FUId))
        val params = RequestParams(getData)
        params.addHeader("User-Agent", "{IMEI:\"" + FImei + "\",Model:\"" + Build.MODEL + "\",OSType:1,AppVersion:\"" + FVersion + "\",UserToken:\"" + FUserToken + "\"}")
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onCancelled(cex: Callback.CancelledException) {
                callback(null, cex.message)
            }

            override fun onFinished() {
            }

            override fun onSuccess(result: String) {
                callback(result, null)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                callback(null, ex.message)
            }
        })
    }

    fun GetUId(): String {
        return FUId
    }
}
