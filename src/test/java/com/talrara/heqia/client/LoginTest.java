package com.talrara.heqia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import com.talrara.controls.hqwebgroup.TTommWebViewGroup;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqAppRunActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J04: log in from the start, and a wrong password refused; J05: register a user from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void savedUserLogsInAndSeesTheTabs() {
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertEquals("李明", HqPlatformCore.getInstance().getCurrUser().getNickName());
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "网盘"));
    }

    /** J04: the login screen refuses a wrong password and stays. */
    @Test
    public void wrongPasswordIsRefused() {
        openLoginScreen();
        ((EditText) driver.top().findViewById(R.id.et_password)).setText("wrong");
        driver.click("登录");
        assertTrue(driver.waitFor(30000, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(driver.top() instanceof HqLoginActivity);
        assertNull(HqPlatformCore.getInstance().getCurrUser());
    }

    /** J05: "register" opens the product's registration page, whose new user name comes back into the login form. */
    @Test
    public void registeringAUserFillsInTheName() {
        openLoginScreen();
        driver.click("注册新用户");
        assertTrue(driver.waitForActivity(20000, HqAppRunActivity.class));
        WebView page = (WebView) ((TTommWebViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.appweb)).GetCurrWebView();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://portal.example/reg.html?code=880001"));
        // the page's script calls qhplatform.Close(name), which reaches the container as this console message
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "native:Close@Close_1([\"newpupil\"])", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(driver.waitForActivity(20000, HqLoginActivity.class));
        assertEquals("newpupil", ((EditText) driver.top().findViewById(R.id.et_name)).getText().toString());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
    }

    /** Starts with the user kept but no password, so the program shows its login screen. */
    private void openLoginScreen() {
        driver.launchAs("student1", "");
        assertTrue(driver.texts().toString(), driver.waitForActivity(60000, HqLoginActivity.class));
        assertEquals("student1", ((EditText) driver.top().findViewById(R.id.et_name)).getText().toString());
    }
}
