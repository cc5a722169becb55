/*
 * Stacks WebView windows in one FrameLayout: NewWindow and page-opened windows are pushed onto
 * FWebViews, the top one is shown and AddWindow hides the one below it. Each window gets its own
 * TTommWebViewClient and TTommWebChromeClient, which pass page events to the one
 * IOnStateChangedEvent listener, with title and finished-load events passed only for the shown
 * window. Page script calls native code by writing "native:" console messages, which
 * DispatchNativeCall parses, and requests to the localres host are served from streams the
 * listener returns. Back walks a window's history before popping it and showing the one below. Set
 * the listener before NewWindow, because AddWindow asks for a JS interface only when one is set.
 */
package com.talrara.controls.hqwebgroup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;

//--------------------------------------------------------------------------
//
//  类：  TTommWebViewGroup
//
//  说明：多窗口浏览控件。每个新窗口叠在上一个之上，只显示最上面的一个；
//        后退先在当前窗口的历史里后退，到头后关闭该窗口，回到下面一个。
//
//--------------------------------------------------------------------------

public class TTommWebViewGroup extends FrameLayout {
    /**
     * Console messages of this form are calls from the page's script to native code:
     * "native:<method>@<methodid>(<JSON array of arguments>)".
     */
    private static final String NATIVE_CALL_PREFIX = "native:";
    /**
     * Requests to this host are answered by OnGetLocalResources with the path, e.g.
     * https://localres/qhplatform.js asks for "qhplatform.js".
     */
    private static final String LOCAL_RES_HOST = "localres";

    public interface IOnStateChangedEvent {
        void OnConsoleMessage(ConsoleMessage consoleMessage);

        void OnShowJsAlert(Object sender, ITommWebBrowser web, String url, String message);

        void OnTitleChanged(Object sender, String title);

        /**
         * Makes the object that handles the native calls of a new window.
         */
        Object OnCreateJsInterface(Object sender, ITommWebBrowser web);

        void OnNativeMethodCall(Object sender, ITommWebBrowser webBrowser, String methodid, String methodname, String args);

        void OnBeforeLoad(Object sender, String url);

        /**
         * A page has finished loading; title is the page's title.
         */
        void OnWebViewLoaded(Object sender, String title, String url);

        void OnNewWebViewCreated(Object group, ITommWebBrowser web);

        /**
         * The page wants a file or photo; uploadMsg is the ValueCallback<Uri[]> that takes the
         * result and params the WebChromeClient.FileChooserParams. False lets the page's request
         * go unanswered.
         */
        boolean OnGetCamera(Object sender, ITommWebBrowser web, Object uploadMsg, Object params);

        InputStream OnGetLocalResources(String url);

        void OnGetLoadProgress(Object sender, ITommWebBrowser browser, int progress);

        void OnLoadError(Object sender, ITommWebBrowser browser, int errorCode, String description, String failingUrl);

        /**
         * A window below has become the shown one again.
         */
        void OnGetWebView(Object sender, ITommWebBrowser browser);

        /**
         * The page's script asked to close its window.
         */
        void OnNeedCloseWebView(Object sender, ITommWebBrowser browser);

        /**
         * True when the URL was handled natively, so the window does not load it.
         */
        boolean OnProcessUrl(Object sender, ITommWebBrowser browser, String url);
    }

    /**
     * Bottom first; the last entry is the shown window, and AddWindow sets the previous top GONE
     * before pushing, so only that entry is visible.
     */
    private final ArrayList<TTommWebBrowser> FWebViews = new ArrayList<>();
    private IOnStateChangedEvent FEvent;
    /**
     * The origin of the page NewWindow was given; only pages of it may call native code.
     */
    private String FOrigin;

    public TTommWebViewGroup(Context context) {
        super(context);
    }

    public TTommWebViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetOnStateChangedEvent(IOnStateChangedEvent event) {
        this.FEvent = event;
    }

    /**
     * The shown window, or null before the first NewWindow.
     */
    public ITommWebBrowser GetCurrWebView() {
        return FWebViews.isEmpty() ? null : FWebViews.get(FWebViews.size() - 1);
    }

    /**
     * Opens url in a new window on top of the others.
     */
    public ITommWebBrowser NewWindow(String url) {
        // Set anew on each call and never by windows the page opens, so after a second NewWindow
        // only pages of the newest URL's origin may call native code, in any window.
        FOrigin = OriginOf(url);
        TTommWebBrowser web = AddWindow();
        web.loadUrl(url);
        return web;
    }

    public boolean CanBack() {
        TTommWebBrowser web = (TTommWebBrowser) GetCurrWebView();
        // Matches the cases in which Back returns true.
        return web != null && (web.canGoBack() || FWebViews.size() > 1);
    }

    /**
     * Goes back in the shown window, or closes it when it has no history. False when there is
     * nowhere to go back to.
     */
    public boolean Back() {
        TTommWebBrowser web = (TTommWebBrowser) GetCurrWebView();
        if (web == null) {
            return false;
        }
        // History comes first: after a window goes from page A to page B, one Back returns to A
        // and the next one closes the window.
        if (web.canGoBack()) {
            web.goBack();
            return true;
        }
        // The bottom window is never closed here, so once NewWindow has run the group keeps at
        // least one window.
        if (FWebViews.size() > 1) {
            CloseWindow(web);
            return true;
        }
        return false;
    }

    /**
     * Sets the cookies, "a=1;b=2", for url.
     */
    public void SetCookies(String url, String cookies) {
        // CookieManager is one per process, so these cookies are also seen by WebViews outside
        // this group.
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Trailing empty pieces are dropped by split and blank ones are skipped, so "a=1; ;b=2"
        // sets "a=1" and "b=2".
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().length() > 0) {
                manager.setCookie(url, cookie.trim());
            }
        }
        // Writes the cookies to persistent storage now instead of on the manager's own schedule.
        manager.flush();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private TTommWebBrowser AddWindow() {
        TTommWebBrowser web = new TTommWebBrowser(getContext());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // These two settings make window.open and target=_blank reach onCreateWindow, which pushes
        // another window.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        web.setWebViewClient(new TTommWebViewClient());
        web.setWebChromeClient(new TTommWebChromeClient(web));
        if (!FWebViews.isEmpty()) {
            FWebViews.get(FWebViews.size() - 1).setVisibility(View.GONE);
        }
        FWebViews.add(web);
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (FEvent != null) {
            // Called after the window is in the stack, so GetCurrWebView already returns it during
            // both callbacks.
            web.FJsInterface = FEvent.OnCreateJsInterface(this, web);
            FEvent.OnNewWebViewCreated(this, web);
        }
        return web;
    }

    private void CloseWindow(TTommWebBrowser web) {
        int index = FWebViews.indexOf(web);
        // A window not in the group is ignored.
        if (index < 0) {
            return;
        }
        // Only closing the top window changes what is shown; closing a lower one leaves the top
        // visible and raises no OnGetWebView.
        boolean wasShown = index == FWebViews.size() - 1;
        FWebViews.remove(index);
        removeView(web);
        // The view is detached before destroy, and the WebView must not be used afterwards.
        web.destroy();
        if (wasShown && !FWebViews.isEmpty()) {
            TTommWebBrowser prev = FWebViews.get(FWebViews.size() - 1);
            prev.setVisibility(View.VISIBLE);
            if (FEvent != null) {
                FEvent.OnGetWebView(this, prev);
            }
        }
    }

    private static String OriginOf(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * Parses "native:<method>@<methodid>(<args>)"; false when the message has another form, or
     * comes from a page of another origin than the one NewWindow opened.
     */
    private boolean DispatchNativeCall(TTommWebBrowser web, String message) {
        // The origin compared, ignoring case, is that of the window's current URL.
        if (message == null || !message.startsWith(NATIVE_CALL_PREFIX) || !OriginOf(web.getUrl()).equalsIgnoreCase(FOrigin)) {
            return false;
        }
        // Example: "native:share@17(["x"])" gives call "share@17(["x"])", at 5 and open 8, so
        // methodname "share", methodid "17" and args "["x"]"; the listener gets methodid before
        // methodname.
        String call = message.substring(NATIVE_CALL_PREFIX.length());
        int at = call.indexOf('@');
        int open = call.indexOf('(', at + 1);
        // lastIndexOf lets the arguments hold ')' themselves; only the final one ends them.
        int close = call.lastIndexOf(')');
        // No '@', no '(' after it, or no ')' after the '(' makes it an ordinary console message.
        if (at < 0 || open < 0 || close < open) {
            return false;
        }
        // A well-formed call is consumed even with no listener, so it never reaches
        // OnConsoleMessage.
        if (FEvent != null) {
            FEvent.OnNativeMethodCall(this, web, call.substring(at + 1, open), call.substring(0, at), call.substring(open + 1, close));
        }
        return true;
    }

    private class TTommWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True stops this window from loading the URL; with no listener every URL loads.
            return FEvent != null && FEvent.OnProcessUrl(TTommWebViewGroup.this, (TTommWebBrowser) view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (FEvent != null) {
                FEvent.OnBeforeLoad(TTommWebViewGroup.this, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pages finishing in hidden windows are not reported.
            if (FEvent != null && view == GetCurrWebView()) {
                FEvent.OnWebViewLoaded(TTommWebViewGroup.this, view.getTitle(), url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (FEvent != null) {
                FEvent.OnLoadError(TTommWebViewGroup.this, (TTommWebBrowser) view, errorCode, description, failingUrl);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Null lets the WebView load the request itself; only the localres host is answered
            // here.
            if (FEvent == null || !LOCAL_RES_HOST.equalsIgnoreCase(uri.getHost()) || uri.getPath() == null) {
                return null;
            }
            String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
            InputStream stream = FEvent.OnGetLocalResources(path);
            // A null stream from the listener also falls back to a normal load.
            if (stream == null) {
                return null;
            }
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            // js is typed by hand; other extensions go through MimeTypeMap, and one it has no type
            // for is sent as application/octet-stream.
            String mime = "js".equalsIgnoreCase(ext) ? "application/javascript" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // The WebView reads the stream; utf-8 is given as the encoding for every type.
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", "utf-8", stream);
        }
    }

    private class TTommWebChromeClient extends WebChromeClient {
        /**
         * The window this client serves, needed because onConsoleMessage gets no WebView.
         */
        private final TTommWebBrowser FWeb;

        TTommWebChromeClient(TTommWebBrowser web) {
            this.FWeb = web;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true for every message keeps them all out of the default console log,
            // native calls included.
            if (!DispatchNativeCall(FWeb, consoleMessage.message()) && FEvent != null) {
                FEvent.OnConsoleMessage(consoleMessage);
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (FEvent != null) {
                FEvent.OnShowJsAlert(TTommWebViewGroup.this, (TTommWebBrowser) view, url, message);
            }
            // Confirmed at once, so the page's script goes on without waiting for the listener.
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (FEvent != null && view == GetCurrWebView()) {
                FEvent.OnTitleChanged(TTommWebViewGroup.this, title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (FEvent != null) {
                FEvent.OnGetLoadProgress(TTommWebViewGroup.this, (TTommWebBrowser) view, newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // When the listener returns true it owns uploadMsg and must answer it through
            // onReceiveValue.
            return FEvent != null && FEvent.OnGetCamera(TTommWebViewGroup.this, (TTommWebBrowser) webView, filePathCallback, fileChooserParams);
        }

        /**
         * window.open and target="_blank" open a new window of the group.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new window is pushed and shown first; FOrigin is left as it was.
            TTommWebBrowser web = AddWindow();
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(web);
            // Hands the new WebView back to the opener, which then loads its request in it.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (FEvent != null) {
                // Only reported; the window stays in the stack.
                FEvent.OnNeedCloseWebView(TTommWebViewGroup.this, (TTommWebBrowser) window);
            }
        }
    }

    private static class TTommWebBrowser extends WebView implements ITommWebBrowser {
        /**
         * Set by AddWindow from OnCreateJsInterface; stays null when no listener was set at that
         * time.
         */
        Object FJsInterface;
        private Object FTagEx;

        TTommWebBrowser(Context context) {
            super(context);
        }

        @Override
        public void RunJavascript(String js) {
            RunJavaScript(js, null);
        }

        @Override
        public void RunJavaScript(final String js, final ValueCallback<String> callback) {
            // evaluateJavascript must run on the UI thread; other threads post the call to the
            // view's queue, and the callback then fires later on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evaluateJavascript(js, callback);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript(js, callback);
                    }
                });
            }
        }

        @Override
        public Object GetJsInterface() {
            return FJsInterface;
        }

        @Override
        public Object GetTagEx() {
            return FTagEx;
        }

        @Override
        public void SetTagEx(Object tag) {
            this.FTagEx = tag;
        }
    }
}
