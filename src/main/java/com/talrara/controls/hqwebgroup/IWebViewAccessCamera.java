package com.talrara.controls.hqwebgroup;

import android.net.Uri;
import android.webkit.ValueCallback;

//--------------------------------------------------------------------------
//
//  类：  IWebViewAccessCamera
//
//  说明：WebView 控件接口，用于处理访问摄像机的调用过程
//
//--------------------------------------------------------------------------

public interface IWebViewAccessCamera {
    /**
     * 当 webview 需要访问摄像头时回调此方法。
     * @param webView 发起请求的控件
     * @param uploadMsg 接收结果 Uri 的回调
     * @param acceptType 摄像头参数
     */
    void OnGetCamera(Object webView , ValueCallback<Uri> uploadMsg , String acceptType );

}
