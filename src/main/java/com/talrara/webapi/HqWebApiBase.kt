/*
 * Sends module calls and downloads through xUtils and turns each reply into a typed value plus an
 * error text. Instance calls gather the subclass's headers through InitWebHeaders and use the key
 * and token as they are when the call is made. They wrap the caller's two-argument callback in
 * CheckLogon, which sees the RetCode first. Every call ends in the private Request, which encodes
 * it, chooses GET or multipart POST and unpacks the reply, parsing RetObject with a Gson that
 * reads null strings as empty. The companion object adds the encryption itself, a call that needs
 * no instance, and plain text and file downloads.
 */
package com.talrara.webapi

import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.common.util.KeyValue
import org.xutils.ex.HttpException
import org.xutils.http.RequestParams
import org.xutils.http.body.MultipartBody
import org.xutils.x
import java.io.File
import java.lang.reflect.Type

/**
 * 平台与各模块 WEB_API 的调用基类。
 * apiUrl : 以 "/api/?" 结尾的接口地址
 * apiKey : 请求参数的加密密钥
 * 请求为 apiUrl + Uri.encode(Encrypt(apiKey, "m=模块&f=方法&a=参数JSON&t=令牌"))，
 * 应答为 {Result, RetCode, ErrorMsg, RetObject}。回调都在主线程上执行。
 */
open class HqWebApiBase(apiUrl: String, apiKey: String) {
    private val FApiUrl: String = apiUrl
    /**
     * Key and token are protected vars that subclasses can change; each call reads them when it
     * starts, so a change affects only calls made after it.
     */
    protected var FEncryptKey: String = apiKey
    /**
     * Starts empty, so calls made before a subclass sets a token send an empty t= value.
     */
    protected var FUserToken: String = ""

    val encryptKey: String
        get() = FEncryptKey

    /**
     * 子类在此加入每个请求的 HTTP 头（User-Agent 等）
     */
    open fun InitWebHeaders(module: String, func: String, headers: HashMap<String, String>) {
    }

    /**
     * 服务器返回 RetCode 401（令牌失效）时调用，在回调之前
     */
    open fun OnNeedLogon() {
    }

    fun Encrypt(data: String): String {
        return Encrypt(FEncryptKey, data)
    }

    /**
     * A fresh map for each call, so headers a subclass adds for one module and function never
     * carry over into another request.
     */
    private fun MakeHeaders(module: String, func: String): HashMap<String, String> {
        val headers = HashMap<String, String>()
        InitWebHeaders(module, func, headers)
        return headers
    }

    /**
     * Adapts the caller's two-argument callback to Request's three-argument form; the 401 hook
     * runs before the caller sees the error, and the RetCode is then dropped.
     */
    private fun <T> CheckLogon(callback: (T?, String?) -> Unit): (T?, Int, String?) -> Unit {
        return { data, code, err ->
            if (code == 401) OnNeedLogon()
            callback(data, err)
        }
    }

    /*
    * 调用接口，回调参数分别为返回值、错误信息
    * */
    fun <T> CallWebApi(module: String, func: String, arg: Any?, type: Type?, callback: (T?, String?) -> Unit) {
        Request(FApiUrl, FEncryptKey, FUserToken, MakeHeaders(module, func), module, func, arg, type, null, CheckLogon(callback))
    }

    /*
    * 调用接口，请求未得到应答时共试 tries 次，每次相隔 wait 秒
    * */
    fun <T> CallWebApi(module: String, func: String, arg: Any?, type: Type?, callback: (T?, String?) -> Unit, tries: Int, wait: Int) {
        // Code 0 is what Request reports when the request failed, was cancelled or the reply was
        // not JSON, and it is also the code of a reply whose RetCode is 0 or absent. While tries >
        // 1, all of these are sent again after wait seconds with one try fewer; tries 3 and wait 2
        // give up to three requests 2 s apart. Each retry re-reads the token and headers.
        Request<T>(FApiUrl, FEncryptKey, FUserToken, MakeHeaders(module, func), module, func, arg, type, null) { data, code, err ->
            if (code == 0 && tries > 1) x.task().postDelayed({ CallWebApi(module, func, arg, type, callback, tries - 1, wait) }, wait * 1000L)
            else CheckLogon(callback)(data, code, err)
        }
    }

    /*
    * 以 multipart 方式上传文件并调用接口
    * */
    fun <T> PostWebApi(module: String, func: String, arg: Any?, type: Type?, callback: (T?, String?) -> Unit, files: List<File>? = null) {
        // An empty list still sends Request down the POST branch, so a call without files is a
        // multipart POST with no parts rather than a GET.
        Request(FApiUrl, FEncryptKey, FUserToken, MakeHeaders(module, func), module, func, arg, type, files ?: listOf(), CheckLogon(callback))
    }

    class StringNullAdapter : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            if (value == null) {
                out.nullValue()
                return
            }
            out.value(value)
        }

        /**
         * A JSON null is consumed and returned as an empty string, so parsed models get "" in
         * String fields. Other values go through nextString, which also returns a number as its
         * text.
         */
        override fun read(reader: JsonReader): String {
            if (reader.peek() === JsonToken.NULL) {
                reader.nextNull()
                return ""
            }
            return reader.nextString()
        }
    }

    /**
     * 把 JSON 中为 null 的字符串读成空串
     */
    class NullStringToEmptyAdapterFactory<T> : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            // Returning null makes Gson fall back to its own adapter, so only values whose raw
            // type is String are affected.
            return if (type.rawType != String::class.java) null else StringNullAdapter() as TypeAdapter<T>
        }
    }

    companion object {
        /*
        * 异或加密后进行Base64编码
        * */
        fun Encrypt(key: String, data: String): String {
            val bytes = data.toByteArray()
            for (i in bytes.indices) {
                // Each UTF-8 byte of data is XORed with the key char at the same index modulo the
                // key length, so key "ab" over three bytes uses a, b, a. Only the low 8 bits of
                // each char take effect.
                bytes[i] = (bytes[i].toInt() xor key[i % key.length].code).toByte()
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        /*
        * Encrypt 的逆运算
        * */
        fun Decrypt(key: String, data: String): String {
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // XOR is its own inverse, so the same key walk over the Base64-decoded bytes restores
            // the plain bytes, which are then read as UTF-8.
            for (i in bytes.indices) {
                bytes[i] = (bytes[i].toInt() xor key[i % key.length].code).toByte()
            }
            return String(bytes)
        }

        /*
        * 不依赖实例的接口调用，回调参数分别为返回值、RetCode、错误信息
        * */
        fun <T> CallWebApiBase(apiurl: String, apikey: String, token: String, headers: HashMap<String, String>, module: String, func: String,
                               arg: Any?, type: Type?, callback: (T?, Int, String?) -> Unit) {
            Request(apiurl, apikey, token, headers, module, func, arg, type, null, callback)
        }

        // files == null: GET; otherwise a multipart POST of the files
        private fun <T> Request(apiurl: String, apikey: String, token: String, headers: Map<String, String>, module: String, func: String,
                                arg: Any?, type: Type?, files: List<File>?, callback: (T?, Int, String?) -> Unit) {
            // The argument JSON is URL-encoded inside the plain text, and Gson writes a null arg
            // as the text null. The encrypted Base64 is URL-encoded again on the next line,
            // because Base64 can contain +, / and =.
            val content = "m=${module}&f=${func}&a=${Uri.encode(Gson().toJson(arg))}&t=${token}"
            val params = RequestParams(apiurl + Uri.encode(Encrypt(apikey, content)))
            for ((k, v) in headers) params.addHeader(k, v)

            val handler = object : Callback.CommonCallback<String> {
                override fun onSuccess(result: String) {
                    val json = try {
                        JSONObject(result)
                    } catch (e: Exception) {
                        // Text that is not JSON gets code 0 and the parser's message, the same
                        // shape as a network failure, so the retrying CallWebApi treats it as one.
                        callback(null, 0, e.message)
                        return
                    }
                    var data: T? = null
                    // A value is only read when Result is true and RetObject is present and not
                    // null; otherwise data stays null and the caller gets only the RetCode and
                    // ErrorMsg.
                    if (json.optBoolean("Result") && !json.isNull("RetObject")) {
                        val ret = json.optString("RetObject")
                        // For String, the RetObject text is passed on as it is (optString gives a
                        // nested object or array as its JSON text), so the caller parses it
                        // itself.
                        data = if (type == String::class.java) ret as T
                        else try {
                            // A new Gson for each reply; a parse failure still passes the server's
                            // RetCode, along with the parser's message.
                            GsonBuilder().registerTypeAdapterFactory(NullStringToEmptyAdapterFactory<Any>()).create().fromJson<T>(ret, type)
                        } catch (e: Exception) {
                            callback(null, json.optInt("RetCode"), e.message)
                            return
                        }
                    }
                    // An absent ErrorMsg, or one that is JSON null, becomes a Kotlin null instead
                    // of the text "null" that optString would give.
                    callback(data, json.optInt("RetCode"), if (json.isNull("ErrorMsg")) null else json.optString("ErrorMsg"))
                }

                override fun onCancelled(cex: Callback.CancelledException) {
                    callback(null, 0, cex.message)
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    // the callback itself failed in onSuccess: it has had its answer
                    if (isOnCallback) throw ex
                    callback(null, 0, ex.message)
                }

                override fun onFinished() {
                }
            }

            if (files == null) {
                x.http().get(params, handler)
            } else {
                // Each file becomes one part keyed by its own file name, so two files with the
                // same name give two parts under one key.
                params.requestBody = MultipartBody(files.map { KeyValue(it.name, it) }, "UTF-8")
                x.http().post(params, handler)
            }
        }

        /*
        * GET 一个地址，回调参数为返回的文本和 HTTP 状态码（出错时文本为 null）
        * */
        fun HttpGetString(url: String, headers: Map<String, String>?, callback: ((String?, Int) -> Unit)?) {
            val params = RequestParams(url)
            headers?.forEach { (k, v) -> params.addHeader(k, v) }
            x.http().get(params, object : Callback.CommonCallback<String> {
                override fun onSuccess(result: String?) {
                    // Any success is reported as status 200; the response's real status code is
                    // not read.
                    callback?.invoke(result, 200)
                }

                override fun onCancelled(cex: Callback.CancelledException?) {
                    callback?.invoke(null, -1)
                }

                override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                    // Only an HttpException carries a status; other failures, such as no
                    // connection, give -1 like a cancel.
                    callback?.invoke(null, (ex as? HttpException)?.code ?: -1)
                }

                override fun onFinished() {
                }
            })
        }

        /*
        * 下载文件到 saveFile（为 null 时存入临时文件），progress 收到百分比，回调参数为下载到的文件，失败时为null
        * */
        fun HttpGetFile(url: String, saveFile: String?, progress: ((Int) -> Unit)?, callback: (File?) -> Unit) {
            val params = RequestParams(url)
            if (saveFile != null) params.saveFilePath = saveFile
            x.http().get(params, object : Callback.ProgressCallback<File> {
                override fun onWaiting() {
                }

                override fun onStarted() {
                }

                override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                    // The percentage is computed in Long before the cast, so large sizes do not
                    // overflow; 512 of 2048 bytes gives 25. An unknown total of 0 or less reports
                    // nothing.
                    if (progress != null && total > 0) progress((current * 100 / total).toInt())
                }

                override fun onSuccess(result: File?) {
                    callback(result)
                }

                override fun onCancelled(cex: Callback.CancelledException?) {
                    callback(null)
                }

                override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                    callback(null)
                }

                override fun onFinished() {
                }
            })
        }
    }
}
