/*
 * Joins and encodes URL strings with two stateless static helpers. Combin merges a base and a
 * relative path so that exactly one slash ends up between them. Encode percent-encodes only runs
 * of Chinese characters and leaves the rest of the URL as it is.
 */
package com.melnoto.netutils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL工具类
 *
 */
public class QhUrlUtils {
    /**
     * 拼接URL
     * @param baseURL 例如http://192.168.1.1/web/
     * @param strURL  例如aaaa/bbb.htm  或者 /aaa/bbb.php
     * @return  返回 类似上面的2个url拼接，自动去掉多于的/，补全缺失的/
     */
    public static String Combin(String baseURL, String strURL) {

        String sRet = null;

        if (baseURL.endsWith("/") && strURL.startsWith("/")) {
            sRet = String.format("%s%s", baseURL, strURL.substring(1));
        } else
        if (!baseURL.endsWith("/") && !strURL.startsWith("/")) {
            sRet = String.format("%s/%s", baseURL, strURL);
        } else {
            // Exactly one side has the slash, so the two strings are joined unchanged.
            sRet = String.format("%s%s", baseURL, strURL);
        }

        return sRet;
    }


    /**
     * Encode 将网址中文转换成URL编码
     * @param sURL  原网址，如：http://192.168.1.2/小明/
     * @return  http://192.168.1.2/%E5%B0%8F%E6%98%8E/
     */
    public static String Encode(String sURL) throws UnsupportedEncodingException {
        String sRet = sURL;

        // Matches runs of CJK ideographs from U+4E00 to U+9FA5. Spaces and other non-ASCII
        // characters are not encoded.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]+");
        Matcher m = p.matcher(sRet);

        StringBuffer res = new StringBuffer();
        while(m.find()){
            // Each run becomes UTF-8 "%XX" escapes. These contain no '$' or '\', so
            // appendReplacement inserts them literally.
            m.appendReplacement(res, URLEncoder.encode(m.group(0), "UTF-8"));
        }
        // Copies the text after the last match. With no match at all, the result equals the input.
        m.appendTail(res);

        return res.toString();
    }

}
