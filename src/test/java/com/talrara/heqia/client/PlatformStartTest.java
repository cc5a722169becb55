package com.talrara.heqia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.talrara.controls.hqwebgroup.TTommWebViewGroup;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.utils.HqEEOptions;
import com.talrara.heqia.core.utils.HqSplashManager;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqAppRunActivity;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J01 start and platform init, J02 joining an enterprise by its code, J03 registering a school. */
@RunWith(RobolectricTestRunner.class)
public class PlatformStartTest {
    private AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    /** J01: the start loads the product and downloads its splash image, which the next start shows. */
    @Test
    public void startLoadsTheProductAndShowsItsSplashNextTime() {
        driver.launchAs("student1", "student123");
        assertTrue(driver.waitForActivity(20000, HqSplashActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertEquals("智慧校园", HqPlatformCore.getInstance().getProduct().getProduct());
        File splash = new File(HqSplashManager.getCurrentSplashFile());
        assertTrue(splash.getPath(), driver.waitFor(30000, () -> splash.length() > 0));
        // the first run settles (its apps loaded) before it ends
        assertTrue(driver.waitForText(20000, "网盘"));
        driver.close();
        driver = new AppDriver().launch();
        assertTrue(driver.waitForActivity(20000, HqSplashActivity.class));
        ImageView shown = driver.top().findViewById(R.id.img_splash);
        BitmapFactory.Options file = new BitmapFactory.Options();
        file.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(splash.getPath(), file);
        // the downloaded image (360x640), not the layout's own (120x200)
        boolean downloaded = driver.waitFor(20000, () -> {
            if (!(shown.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // as decoded, maybe scaled down
            return b != null && Math.abs((double) b.getHeight() / b.getWidth() - (double) file.outHeight / file.outWidth) < 0.02;
        });
        assertTrue("shown " + shown.getDrawable().getIntrinsicWidth() + "x" + shown.getDrawable().getIntrinsicHeight(), downloaded);
        assertTrue(driver.waitForLogin(60000));
        assertTrue(driver.waitForText(20000, "网盘"));
    }

    /** J01: a refused platform request is tried again a few seconds later, and the start goes on to the login. */
    @Test
    public void startTriesThePlatformAgainWhenRefused() {
        Stub.start().refuseOnce("Platform/Platform");
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
    }

    /** J02: a code that does not exist is refused with the server's message; the school's code joins it and the program restarts with it. */
    @Test
    public void joiningBySchoolCode() {
        openPicker();
        driver.click("输入校园代码连接平台");
        typeCode("0000000000000000");
        driver.click("下一步");
        assertTrue(driver.waitFor(20000, () -> "企业代码不存在".equals(ShadowToast.getTextOfLatestToast())));

        typeCode(Stub.ENTERPRISE);
        driver.click("下一步");
        assertApplyPageShowsTheSchool();
        driver.click("申请加入");
        assertTrue(driver.texts().toString(), driver.waitForActivity(60000, HqLoginActivity.class));
        assertTrue(driver.waitForText(10000, "智慧校园"));
        assertEquals(Stub.ENTERPRISE, HqEEOptions.getInstance().getCurrentEnterpriseCode());
    }

    /** J03: "register a school" opens the setup page in the web container; the page closes with the new school's code. */
    @Test
    public void registeringASchoolBringsItsCodeBack() {
        openPicker();
        driver.click("注册学校");
        assertTrue(driver.waitForActivity(20000, HqAppRunActivity.class));
        WebView page = (WebView) ((TTommWebViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.appweb)).GetCurrWebView();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://school.vendor.example/setup.html?app"));
        // the page's script calls qhplatform.Close(code), which reaches the container as this console message
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "native:Close@Close_1([\"" + Stub.ENTERPRISE + "\"])", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(driver.waitForActivity(20000, HqSelectProductActivity.class));
        assertApplyPageShowsTheSchool();
    }

    /** Starts as a new install does: no school chosen yet, so the program asks for one. */
    private void openPicker() {
        Stub.start();
        HqEEOptions.getInstance().setCurrentEnterpriseCode("");
        HqEEOptions.getInstance().setPass("");
        driver.launch();
        assertTrue(driver.texts().toString(), driver.waitForActivity(30000, HqSelectProductActivity.class));
        assertTrue(driver.waitForText(20000, "输入校园代码连接平台"));
    }

    private void typeCode(String code) {
        ((EditText) driver.top().findViewById(R.id.et_code)).setText(code);
        driver.step();
    }

    private void assertApplyPageShowsTheSchool() {
        ViewPager pages = driver.top().findViewById(R.id.viewpager);
        assertTrue(driver.waitFor(20000, () -> pages.getCurrentItem() == 2
            && "实验学校".contentEquals(((TextView) driver.top().findViewById(R.id.ent_companyname)).getText())));
    }
}
