package com.talrara.controls.hqwebgroup;

import android.webkit.ValueCallback;

//--------------------------------------------------------------------------
//
//  接口：ITommWebBrowser
//
//  说明：TTommWebViewGroup 中的一个浏览窗口
//
//--------------------------------------------------------------------------

public interface ITommWebBrowser {
    /**
     * Runs the script in the page; safe to call from any thread.
     */
    void RunJavascript(String js);

    /**
     * As RunJavascript; callback gets the script's result as JSON text.
     */
    void RunJavaScript(String js, ValueCallback<String> callback);

    /**
     * The object IOnStateChangedEvent.OnCreateJsInterface made for this window.
     */
    Object GetJsInterface();

    Object GetTagEx();

    void SetTagEx(Object tag);

    void clearHistory();

    void reload();

    String getTitle();
}
