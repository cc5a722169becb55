/*
 * Drives the client through AppDriver: openAppsTab logs a user in and switches to the apps tab,
 * seek scrolls every list on screen until a text appears, and callNative plays a page's bridge
 * call into a WebView and waits for the script that native code answers with. The tests use these
 * helpers to open a native app and a web app, call the platform's web API through the bridge,
 * install and uninstall a store app, and open a net-disk file in the web app that reads it.
 */
package com.talrara.heqia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.client.R;
import com.talrara.heqia.client.fragments.HqMyAppsFragment;
import com.talrara.heqia.netdisk.HqNetDiskMainActivity;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqAppRunActivity;
import com.talrara.heqia.ui.appstore.HqAppStoreActivity;
import com.talrara.heqia.ui.appstore.HqAppStoreDetailActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16 my apps and running them, J17 the web app container's bridge, J18 the app store, J19 a net-disk file opened in an app. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private void openAppsTab(String user) {
        // Users whose names start with teacher log in with teacher123; every other user logs in
        // with student123.
        driver.launchAs(user, user.startsWith("teacher") ? "teacher123" : "student123");
        assertTrue(driver.waitForLogin(20000));
        ((ViewGroup) driver.top().findViewById(R.id.bottombar)).getChildAt(1).performClick();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "网盘"));
    }

    /** Scrolls the lists of the screen until one shows this text; false when none holds it. */
    private boolean seek(String text) {
        // The lists are collected once, before any scrolling, so a list that appears while
        // scrolling is not searched.
        View root = driver.top().getWindow().getDecorView();
        // For each list, positions 0, 1, 2 … are scrolled to in turn until the text shows anywhere
        // in the window. With the text in row 3, the check before row 4 finds it and the loop
        // stops. The item count is read again on each pass.
        for (View list : lists(root, new ArrayList<>()))
            for (int i = 0; AppDriver.findText(root, text) == null
                    && i < (list instanceof ListView ? ((ListView) list).getCount() : ((RecyclerView) list).getAdapter().getItemCount()); i++) {
                if (list instanceof ListView) ((ListView) list).setSelection(i);
                else ((RecyclerView) list).scrollToPosition(i);
                driver.step();
            }
        return AppDriver.findText(root, text) != null;
    }

    private void clickRow(String text) {
        assertTrue(text + " in " + driver.texts(), seek(text));
        driver.click(text);
    }

    private static List<View> lists(View v, List<View> out) {
        // A RecyclerView without an adapter is skipped because seek reads its item count from the
        // adapter; the walk goes depth-first through the whole tree, so lists nested inside lists
        // are collected too.
        if ((v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) || v instanceof ListView) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static WebView web(HqAppRunActivity run) {
        ViewGroup group = run.findViewById(R.id.appweb);
        // The page's WebView is taken to be the last child of the appweb container.
        return (WebView) group.getChildAt(group.getChildCount() - 1);
    }

    /** What a page's qhplatform stub sends for a call of a native method; returns the arguments native calls back with. */
    private JSONArray callNative(WebView web, String method, String arg) throws Exception {
        // The nanoTime suffix makes each callback name unique, so a reply to an earlier call can't
        // satisfy this wait.
        String callback = "$" + method + "_" + System.nanoTime();
        // For EncryptUrl this builds native:EncryptUrl@EncryptUrl_1(["arg","$EncryptUrl_…"]), the
        // console message that the WebChromeClient reads as a native call.
        String call = "native:" + method + "@" + method + "_1(" + new JSONArray().put(arg).put(callback) + ")";
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(call, "", 1, ConsoleMessage.MessageLevel.LOG));
        String prefix = "qhplatform.CallFromNative('" + callback + "',";
        // String.valueOf turns a missing script into the text "null", so the check is false until
        // native code has answered.
        assertTrue(driver.waitFor(8000, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix)));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Dropping the prefix and the closing parenthesis leaves the JSON array of arguments: from
        // qhplatform.CallFromNative('$cb',["x"]) it keeps ["x"].
        return new JSONArray(js.substring(prefix.length(), js.length() - 1));
    }

    @Test
    public void myAppsRunANativeAndAWebApp() {
        openAppsTab("student1");
        clickRow("网盘");
        assertTrue(driver.waitForActivity(5000, HqNetDiskMainActivity.class));
        // Finishing the net disk screen brings the main activity back for the second app.
        driver.top().finish();
        assertTrue(driver.waitForActivity(5000, HqMainActivity.class));

        clickRow("校园资讯");
        assertTrue(driver.waitForActivity(5000, HqAppRunActivity.class));
        HqAppRunActivity run = (HqAppRunActivity) driver.top();
        assertEquals("校园资讯", ((TextView) run.findViewById(R.id.toolbartitle)).getText().toString());
        // The token comes from the current session, so the expected address matches the one the
        // app was given.
        String token = HqPlatformCore.getInstance().getCurrUser().getToken();
        assertTrue(shadowOf(web(run)).getLastLoadedUrl(),
                shadowOf(web(run)).getLastLoadedUrl().startsWith(Stub.url() + "/pages/news.html?user=student1&token=" + token));
    }

    @Test
    public void webAppPageCallsThePlatformApiThroughTheBridge() throws Exception {
        openAppsTab("student1");
        clickRow("校园资讯");
        assertTrue(driver.waitForActivity(5000, HqAppRunActivity.class));
        WebView web = web((HqAppRunActivity) driver.top());
        String token = HqPlatformCore.getInstance().getCurrUser().getToken();
        // the page has its query sealed by the platform, then calls the platform's web API with it
        String sealed = callNative(web, "EncryptUrl", "m=User&f=GetUserByName&a={\"name\":\"student2\"}&t=" + token).getString(0);
        // The sealed query is URL-encoded before it is put after /api/?.
        String reply = callNative(web, "CallWebApi", Stub.url() + "/api/?" + Uri.encode(sealed)).getString(0);
        assertTrue(reply, reply.contains("\"Result\":true") && reply.contains("张华"));
        // a page of another site, reached by a link, gets no answer from native code
        web.loadUrl("https://elsewhere.example/page.html");
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "native:EncryptUrl@EncryptUrl_1([\"m=User\",\"$elsewhere\"])", "", 1, ConsoleMessage.MessageLevel.LOG));
        // After 3 seconds no evaluated script may carry the $elsewhere callback.
        assertFalse(driver.waitFor(3000, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("$elsewhere")));
    }

    /** J18: the store of the apps tab's menu lists the apps; one installed from its detail shows in the apps list, then goes again. */
    @Test
    public void storeAppInstallsAndUninstalls() {
        openAppsTab("student1");
        // Before the loop, the calendar app is not in the apps list.
        assertFalse(seek("校园日历"));
        // Each pair holds the button to press in the detail screen and the label that must replace
        // it: install first, then uninstall.
        for (String[] step : new String[][]{{"安装", "卸载"}, {"卸载", "安装"}}) {
            HqMyAppsFragment apps = null;
            // The apps fragment is found by type among the main activity's fragments; if more than
            // one matches, the last one is used.
            for (Object f : driver.find(HqMainActivity.class).getSupportFragmentManager().getFragments())
                if (f instanceof HqMyAppsFragment) apps = (HqMyAppsFragment) f;
            Menu menu = apps.GetActionBar().getMenu();
            for (int i = 0; i < menu.size(); i++)
                if ("应用市场".contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            assertTrue(driver.waitForActivity(5000, HqAppStoreActivity.class));
            assertTrue(driver.waitForText(5000, "网盘"));
            clickRow("校园日历");
            assertTrue(driver.waitForActivity(5000, HqAppStoreDetailActivity.class));
            assertTrue(driver.texts().toString(), driver.texts().contains("学期校历"));
            driver.click(step[0]);
            assertTrue(driver.texts().toString(), driver.waitForText(8000, step[1]));
            driver.top().finish();
            assertTrue(driver.waitForActivity(5000, HqAppStoreActivity.class));
            driver.top().finish();
            assertTrue(driver.waitForActivity(5000, HqMainActivity.class));
            // After the install step the calendar must be listed; after the uninstall step it must
            // be gone, while the news app stays listed in both cases.
            boolean installed = step[1].equals("卸载");
            // the apps tab has reloaded the list
            assertTrue(driver.texts().toString(), driver.waitFor(8000, () -> seek("校园资讯") && seek("校园日历") == installed));
        }
    }

    @Test
    public void netDiskFileOpensInTheAppThatReadsIt() {
        openAppsTab("student1");
        clickRow("网盘");
        assertTrue(driver.waitForActivity(5000, HqNetDiskMainActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "图片.png"));
        clickRow("图片.png");
        // only the news app takes .png files, so it runs at once with the file's address
        assertTrue(driver.waitForActivity(8000, HqAppRunActivity.class));
        String url = shadowOf(web((HqAppRunActivity) driver.top())).getLastLoadedUrl();
        // The loaded address must be the news page with a u parameter that points to the net-disk
        // download handler.
        assertTrue(url, url.startsWith(Stub.url() + "/pages/news.html?") && url.contains("&u=") && url.contains("NetStorageDownload"));
    }
}
