/*
 * Loads the emoji table from the "emoji" asset and turns bracketed codes in message text into
 * characters or image spans. The table lives in one shared companion list. ParseData, run through
 * InitEmojiFile on the singleton, fills that list, a code-to-file-name map and 27-per-page lists
 * that each end with a delete key. GetEmojis can also fill the list lazily. The span methods need
 * InitEmojiFile to have run first, because getChatEmojiByCode and dealExpression only read the
 * list or map and never load them.
 */
package com.talrara.heqia.chat.controls.emoji

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Log
import android.widget.TextView

import com.talrara.heqia.emoji.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Matcher
import java.util.regex.Pattern

class HqEmojiUtil private constructor() {
    /**
     * Emojis per page. getData adds one delete key, so a full page holds 28 cells.
     */
    private val pageSize = 27
    /**
     * Maps each code to its drawable file name. Only ParseData fills it, and dealExpression reads
     * it.
     */
    private val emojiMap = HashMap<String, String>()
    var emojiLists: MutableList<List<HqEmoji>> = ArrayList()

    val emojis: List<HqEmoji> get() = Companion.emojis

    companion object {
        private val emojis: ArrayList<HqEmoji> = ArrayList() //表情列表
        private var mFaceConversionUtil: HqEmojiUtil? = null

        /**
         * Matches "[emoji", then a number with no leading zero, then "]". For example, "[emoji12]"
         * matches, while "[emoji0]" and "[emoji07]" do not.
         */
        var EMOTION_REGEX = "\\[emoji[1-9][0-9]*\\]"
            private set

        /**
         * Returns every line of the asset read as UTF-8, or null if the asset cannot be opened or
         * read.
         */
        fun getEmojiFileText(context: Context): List<String>? {
            try {
                val str_list = ArrayList<String>()
                val res = context.resources
                val `in` = res.assets.open("emoji")
                `in`.use {
                    val br = BufferedReader(InputStreamReader(`in`, "UTF-8"))
                    var line: String? = br.readLine()
                    while (line != null) {
                        str_list.add(line)
                        line = br.readLine()
                    }
                }
                return str_list
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Creates the instance on the first call and returns the same one after that.
         */
        fun getInstace(): HqEmojiUtil {
            if (mFaceConversionUtil == null) {
                mFaceConversionUtil = HqEmojiUtil()
            }

            return mFaceConversionUtil!!
        }


        /**
         * Fills the shared list only while it is empty, so later calls return the cached entries.
         * Each line is expected as "number,file.ext,character". Lines whose drawable is not found
         * are skipped. Any malformed line, such as one with fewer than three fields or no dot in
         * the file name, stops parsing but keeps the entries added so far. A missing asset leaves
         * the list empty.
         */
        fun GetEmojis(context: Context): List<HqEmoji> {
            val str_list = getEmojiFileText(context)
            if (emojis.size == 0) {
                try {
                    for (line in str_list!!) {
                        val args = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val no = args[0] //编号
                        val img = args[1] //文件名
                        val fName = img.substring(0, img.indexOf("."))
                        val character = args[2] //表情字符

                        val resID = context.resources.getIdentifier(fName, "drawable", context.packageName)
                        if (resID != 0) {
                            val emoji = HqEmoji()
                            emoji.no = no
                            emoji.id = resID
                            emoji.character = character
                            emoji.code = HqEmoji.getCodeByNo(no)
                            emoji.faceName = fName
                            emojis.add(emoji)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return emojis
        }

        /**
         * Does a linear scan by exact code and loads the list first if needed. It returns null
         * when no entry matches.
         */
        fun GetEmojiByCode(context: Context, code: String): HqEmoji? {
            for (o in GetEmojis(context)) {
                if (o.code.equals(code)) {
                    return o
                }
            }
            return null
        }

        /* 消息的内容从 [emoji1] -> 🍭 */
        fun GetTextOfEmojiMsg(context: Context, rawMsg: String): String {
            val stringBuilder = StringBuilder()

            var end = 0
            var match: Matcher = Pattern.compile("\\[emoji[1-9][0-9]*\\]").matcher(rawMsg)
            while (match.find()) {
                if (match.start() > end) {
                    stringBuilder.append(rawMsg.substring(end, match.start()))
                }

                val code: String = rawMsg.substring(match.start(), match.end())
                val emoji = GetEmojiByCode(context, code)
                // A code that is not in the list is kept as written.
                if (emoji != null) {
                    stringBuilder.append(emoji.character)
                } else {
                    stringBuilder.append(code)
                }

                end = match.end()
            }

            // Appends the tail after the last match, or the whole message when nothing matched.
            stringBuilder.append(rawMsg.substring(end))

            return stringBuilder.toString()
        }

        fun SetMsgTextWithEmoji(context: Context, txtTitle: TextView, msgTxt: String?) {
            SetMsgTextWithEmoji(context, txtTitle, msgTxt, 53)
        }

        fun SetMsgTextWithEmoji(ctx: Context, txtTitle: TextView, msgTxt: String?, emoji_size: Int = 53) {
            var msgTxt = msgTxt
            // Clears the view first, so null or empty text leaves it blank.
            txtTitle.text = ""
            // 消息文本

            if (msgTxt == null || msgTxt.length == 0) {
                return
            }

            val match = Pattern.compile(EMOTION_REGEX).matcher(msgTxt)

            var end = 0
            while (match.find()) {
                if (match.start() > end) {
                    txtTitle.append(msgTxt.substring(end, match.start()))
                }

                val code = msgTxt.substring(match.start(), match.end())

                // Reads only the already loaded list. Unlike GetTextOfEmojiMsg, an unknown code is
                // dropped from the output rather than kept as text.
                val emoji = getChatEmojiByCode(code)
                if (emoji != null) {
                    val drawable = BitmapFactory.decodeResource(ctx.getResources(), emoji.id)
                    // Scales to an emoji_size square, 53 by default. The span covers the code
                    // text, so the view's underlying text still holds the code.
                    val newb = Bitmap.createScaledBitmap(drawable, emoji_size, emoji_size, true)
                    val imageSpan = ImageSpan(ctx, newb)
                    val spannableString = SpannableString(code)
                    spannableString.setSpan(imageSpan, 0, code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    txtTitle.append(spannableString)
                }

                end = match.end()
            }

            msgTxt = msgTxt.substring(end)
            txtTitle.append(msgTxt)

            // Removes any compound drawables from all four sides of the view.
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        fun getChatEmojiByCode(code: String): HqEmoji? {
            for (emoji in getInstace().emojis){
                if (emoji.code == code) {
                    return emoji
                }
            }
            return null
        }
    }


    /**
     * Does nothing for null input, which keeps earlier data and lets InitEmojiFile retry later.
     * Otherwise it clears all three collections and rebuilds them, so repeated calls never
     * duplicate entries.
     */
    private fun ParseData(emoji_list: List<String>?, context: Context) {
        if (emoji_list == null)
            return
        emojiLists.clear()
        Companion.emojis.clear()
        emojiMap.clear()

        try {
            for (item in emoji_list) {
                val args = item.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val no = args[0] //编号
                val img = args[1] //文件名
                var fName = img.substring(0, img.indexOf("."))
                val character = args[2] //表情字符

                val resID = context.resources.getIdentifier(fName, "drawable", context.packageName)
                if (resID != 0) {
                    val emoji = HqEmoji()
                    emoji.no = no
                    emoji.id = resID
                    emoji.character = character
                    emoji.code = HqEmoji.getCodeByNo(no)
                    emoji.faceName = fName
                    Companion.emojis.add(emoji)

                    emojiMap[emoji.code!!] = fName
                }
            }
            // n / pageSize is integer division before 0.1 is added. With 60 emojis, 60/27 = 2,
            // ceil(2.1) = 3, and minus 1 gives 2, so there are pages 0..2 holding 27, 27 and 6
            // emojis. With none, the result is 0, so one page holds only the delete key.
            val size = Math.ceil(Companion.emojis.size / pageSize + 0.1).toInt() - 1

            for (i in 0..size) {
                emojiLists.add(getData(i))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles one emoji per call. The matcher rescans from the beginning, so matches before start
     * are skipped. The first match with a mapped, existing drawable gets a 50-pixel image span.
     * The method then recurses from that span's end and breaks. Recursion depth grows with the
     * number of spans set.
     */
    private fun dealExpression(context: Context, spannableString: SpannableString, patten: Pattern, start: Int) {
        val matcher = patten.matcher(spannableString)
        while (matcher.find()) {
            val key = matcher.group()
            if (matcher.start() < start) {
                continue
            }
            val value = emojiMap[key]
            if (TextUtils.isEmpty(value)) {
                continue
            }
            val resId = context.resources.getIdentifier(value, "drawable", context.packageName)
            if (resId == 0) {
                continue
            }
            val bmp = BitmapFactory.decodeResource(context.resources, resId)
            val newb = Bitmap.createScaledBitmap(bmp, 50, 50, true)
            val imageSpan = ImageSpan(newb)
            val end = matcher.start() + key.length
            spannableString.setSpan(imageSpan, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) // 计算该图片名字的长度，也就是要替换的字符串的长度
            // A span ending at the last character leaves no text to scan, so no recursive call is
            // made.
            if (end < spannableString.length) {
                dealExpression(context, spannableString, patten, end)
            }
            break
        }
    }

    /**
     * Slices one page from the shared list and appends a delete key that has only its id set. The
     * last page is clamped to the list's size.
     */
    private fun getData(page: Int): List<HqEmoji> {
        val startIndex = page * pageSize
        var endIndex = startIndex + pageSize

        if (endIndex > Companion.emojis.size) {
            endIndex = Companion.emojis.size
        }

        val list = ArrayList<HqEmoji>()
        list.addAll(Companion.emojis.subList(startIndex, endIndex))
        // 每页末尾加一个退格键
        val emoji = HqEmoji()
        emoji.id = R.drawable.face_del_icon
        list.add(emoji)
        return list
    }

    /**
     * Parses only while no pages exist, so later calls do nothing once loading has succeeded.
     */
    fun InitEmojiFile(context: Context) {
        if (emojiLists.size == 0) {
            ParseData(getEmojiFileText(context), context)
        }
    }

    /**
     * Returns null for empty text. Otherwise one 56-pixel image span covers the whole string.
     */
    fun addFace(context: Context, imgId: Int, spannableString: String): SpannableString? {
        var spannableString = spannableString
        var sb: SpannableString? = null
        if (!TextUtils.isEmpty(spannableString)) {
            val bitmap = BitmapFactory.decodeResource(context.resources, imgId)
            val newb = Bitmap.createScaledBitmap(bitmap, 56, 56, true)
            val imageSpan = ImageSpan(context, newb)
            sb = SpannableString(spannableString)
            sb!!.setSpan(imageSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    fun getExpressionString(context: Context, str: String): SpannableString {
        val spannableString = SpannableString(str)
        // Codes are matched case-insensitively, but the map lookup in dealExpression is exact, so
        // a code whose case differs gets no image.
        val sinaPatten = Pattern.compile(EMOTION_REGEX, Pattern.CASE_INSENSITIVE)
        try {
            dealExpression(context, spannableString, sinaPatten, 0)
        } catch (e: Exception) {
            // Logs the error and returns the string with the spans set before the failure.
            Log.e("dealExpression", e.message)
        }

        return spannableString
    }
}
