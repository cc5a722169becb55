package com.talrara.heqia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.utils.HqEEOptions;
import com.talrara.heqia.core.HqEEApplication;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J06 device authorisation, J07 new version, J08 log out and switch school, J09 settings, J10 about. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAccountTest {
    private static final String APK = "application/vnd.android.package-archive";
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    /** J06: on a new device the login is held with the device dialog; the request it submits waits on the server for an administrator. */
    @Test
    public void newDeviceSubmitsItsApprovalRequest() {
        String imei = UUID.randomUUID().toString();
        HqEEOptions.getInstance().setIMEI(imei);
        driver.launchAs("student2", "student123", false);
        assertTrue(driver.waitFor(60000, () -> dialogWith(R.id.label_submitcheck) != null));
        Dialog dialog = dialogWith(R.id.label_submitcheck);
        assertEquals("这是一台新设备，需要管理员审核", ((TextView) dialog.findViewById(R.id.label_checkresult)).getText().toString());
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TextView submit = dialog.findViewById(R.id.label_submitcheck);
        submit.performClick();
        assertTrue(driver.waitFor(30000, () -> "审核申请已提交，请等待管理员审核".contentEquals(submit.getText())));
        assertFalse(submit.isEnabled());
        assertEquals("InChecking", Stub.start().deviceStatus("student2", imei));
    }

    /** J07: About's check finds the server's newer version; upgrading downloads its APK and hands it to the installer. */
    @Test
    public void newVersionIsDownloadedAndOffered() throws IOException {
        openFromProfile("关于", HqAboutActivity.class);
        File apk = new File(HqEEApplication.Companion.getInstance().GetAppStoragePath(), "client.apk");
        apk.delete();
        driver.click("检查新版本");
        assertTrue(driver.waitFor(30000, () -> dialogWith(R.id.btn_upgrade) != null));
        Dialog dialog = dialogWith(R.id.btn_upgrade);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString().startsWith("版本号：1.0.11"));
        dialog.findViewById(R.id.btn_upgrade).performClick();
        assertTrue(driver.waitFor(30000, () -> driver.outside.stream().anyMatch(i -> APK.equals(i.getType()))));
        assertArrayEquals(served("/files/client.apk"), Files.readAllBytes(apk.toPath()));
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("下载完毕，点击安装", shadowOf(done).getContentText().toString());
    }

    /** J08: logging out from Settings restarts the program at the login screen, without the password. */
    @Test
    public void logOutReturnsToTheLoginScreen() {
        openFromProfile("设置", HqSettingActivity.class);
        driver.click("退出登录");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(60000, HqLoginActivity.class));
        assertEquals("", HqEEOptions.getInstance().getPass());
    }

    /** J08: switching school from Settings' school info applies the chosen school and restarts the program logged in to it. */
    @Test
    public void switchingSchoolRestartsWithIt() {
        HqMainActivity first = openFromProfile("设置", HqSettingActivity.class);
        // the settings list runs below the screen: scroll to its end
        android.widget.ListView list = driver.top().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 1);
        assertTrue(driver.waitForText(10000, "学校信息"));
        driver.click("学校信息");
        assertTrue(driver.waitForActivity(20000, HqEnterpriseInfoActivity.class));
        assertTrue(driver.texts().toString(), driver.texts().contains("学校代码：" + Stub.ENTERPRISE));
        driver.click("切换学校");
        assertTrue(driver.waitForActivity(20000, HqSelectProductActivity.class));
        assertTrue(driver.waitForText(20000, "实验学校"));
        driver.click("实验学校");
        assertTrue(driver.waitForText(20000, "申请加入"));
        driver.click("申请加入");
        assertTrue(driver.waitFor(60000, () -> driver.find(HqMainActivity.class) != null && driver.find(HqMainActivity.class) != first));
        assertTrue(driver.waitForLogin(60000));
        assertTrue(driver.texts().toString(), driver.waitForText(30000, "欢迎回来，李明"));
    }

    /** J09: Settings' switch for automatic login is stored where the program reads it at the next start. */
    @Test
    public void settingsAreStored() {
        openFromProfile("设置", HqSettingActivity.class);
        assertTrue(HqEEOptions.getInstance().getCanAutoLogin());
        try {
            driver.click("自动登录");
            assertFalse(HqEEOptions.getInstance().getCanAutoLogin());
            assertTrue(driver.texts().toString(), driver.texts().contains("关"));
        } finally {
            HqEEOptions.getInstance().setCanAutoLogin(true);
        }
    }

    /** J10: About shows the client's version and the product's version and copyright. */
    @Test
    public void aboutShowsTheVersions() {
        openFromProfile("关于", HqAboutActivity.class);
        assertTrue(driver.texts().toString(), driver.texts().containsAll(java.util.Arrays.asList(
            "版本 1.0.10.8703c", "智慧校园", "服务器版本 1.0.10 © 2024 实验学校")));
    }

    /** Logs in from the start, goes to the Profile tab and taps the item; returns the main activity. */
    private HqMainActivity openFromProfile(String item, Class<? extends android.app.Activity> opens) {
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        HqMainActivity main = (HqMainActivity) driver.top();
        driver.click("我的");
        assertTrue(driver.waitForText(10000, item));
        driver.click(item);
        assertTrue(driver.waitForActivity(20000, opens));
        driver.settle();
        return main;
    }

    private static byte[] served(String path) throws IOException {
        try (InputStream in = new URL(Stub.url() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }
}
