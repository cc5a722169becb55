/*
 * Checks the profile tab of the app, driven under Robolectric against the Stub server. It covers a
 * nickname edit that must reach the stored user and a head icon taken, cropped and uploaded byte
 * for byte. It also covers a password change that rejects a wrong old password, and the feedback
 * and help buttons, which open web pages. CameraApp is registered with the shadow package manager
 * to answer both the capture and the crop intents. CropImageHelper copies the file named by
 * camera.photo before the capture intent and the source image before the crop intent, so the photo
 * needs no real camera.
 */
package com.talrara.heqia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.base.HqUserBase;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.client.HqMyInfoActivity;
import com.talrara.heqia.client.R;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqAppRunActivity;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 my profile, password and head icon; J12 feedback and help pages, all from the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A fresh driver per test instance, released in close.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        // Cleared so that a later take in another test copies no file.
        System.clearProperty("camera.photo");
        driver.close();
    }

    /** Stands in for the camera and the crop apps: answers OK (the helper stand-in has written the file). */
    public static class CameraApp extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // Answers OK with no data intent; the caller finds the image in the file it named,
            // which was written before this activity started.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void openProfileTab() {
        // The list of texts on screen is the failure message, which shows where the login stopped.
        assertTrue(driver.texts().toString(), driver.waitForLogin(20000));
        HqMainActivity main = driver.find(HqMainActivity.class);
        ((ViewGroup) main.findViewById(R.id.bottombar)).getChildAt(3).performClick();
        driver.step();
    }

    private HqMyInfoActivity openMyInfo() {
        openProfileTab();
        driver.top().findViewById(R.id.pnl_userinfo).performClick();
        assertTrue(driver.waitForActivity(5000, HqMyInfoActivity.class));
        return (HqMyInfoActivity) driver.top();
    }

    private String changePass(HqMyInfoActivity info, String old, String pass) {
        // Reset so the toast read below can only come from this change.
        ShadowToast.reset();
        info.findViewById(R.id.pnl_modifypass).performClick();
        // The latest dialog is the one the tap on the password panel just showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.oldpass)).setText(old);
        ((EditText) dialog.findViewById(R.id.newpass1)).setText(pass);
        ((EditText) dialog.findViewById(R.id.newpass2)).setText(pass);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait's result is ignored: on a timeout this returns null, and the caller's
        // assertEquals fails.
        driver.waitFor(8000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editsNicknameAndUploadsHeadIcon() throws Exception {
        driver.launchAs("student2", "student123");
        HqMyInfoActivity info = openMyInfo();

        info.findViewById(R.id.nicknamepanel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.editvalue)).setText("张华同学");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the screen first, then reads the user back through HqPlatformCore to see that
        // the change was stored.
        assertTrue(driver.waitFor(8000, () -> "张华同学".contentEquals(((TextView) info.findViewById(R.id.nickname)).getText())));
        HqUserBase[] stored = {null};
        // GetUserByName answers through a callback, so the user goes into a one-slot array that
        // the lambda writes and the test polls.
        HqPlatformCore.getInstance().GetUserByName("student2", (u, err) -> {
            stored[0] = u;
            return Unit.INSTANCE;
        });
        assertTrue(driver.waitFor(5000, () -> stored[0] != null));
        assertEquals("张华同学", stored[0].getNickName());

        // the head icon: take a photo, crop it, upload it
        File photo = File.createTempFile("photo", ".png");
        // Downloads the server's icon.png, so the photo is a real PNG whose bytes can be compared
        // after upload.
        try (InputStream in = new URL(Stub.url() + "/files/icon.png").openStream()) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // CropImageHelper copies this file into the take file before it starts the capture intent.
        System.setProperty("camera.photo", photo.getPath());
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName(driver.app, CameraApp.class);
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(camera);
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the capture intent could not
        // start.
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(camera, crop);
        info.findViewById(R.id.headpanel).performClick();
        // Item 1 of the pick-or-take dialog is the take-photo choice, and item 0 is the gallery
        // pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The icon URL changes to a path under /files/icons/ only once the upload has gone
        // through.
        assertTrue(driver.waitFor(10000, () -> HqPlatformCore.getInstance().getCurrUser().getIcon().contains("/files/icons/")));
        byte[] uploaded = new URL(HqPlatformCore.getInstance().getCurrUser().getIcon()).openStream().readAllBytes();
        // The crop copies the source image to the destination unchanged, so the uploaded bytes
        // must equal the photo file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), uploaded));

        boolean[] restored = {false};
        // Writes fixed profile values back for student2, replacing the nickname set above, and
        // waits only for the callback to run.
        HqPlatformCore.getInstance().SaveUserInfo("张华", "", "student2@school.example", "13800000003", "", (ok, err) -> {
            restored[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(driver.waitFor(5000, () -> restored[0]));
    }

    @Test
    public void changesPasswordAndRefusesAWrongOldOne() {
        driver.launchAs("student2", "student123");
        HqMyInfoActivity info = openMyInfo();
        // The server refuses a wrong old password, and its message comes back as the toast.
        assertEquals("原密码错误", changePass(info, "wrong123", "student456"));
        assertEquals(info.getString(R.string.pass_changed), changePass(info, "student123", "student456"));
        // the server took the new one: it is now the old password that a change asks for
        assertEquals(info.getString(R.string.pass_changed), changePass(info, "student456", "student123"));
    }

    @Test
    public void feedbackAndHelpOpenTheirPages() throws Exception {
        driver.launchAs("student1", "student123");
        openProfileTab();
        // Each row holds the button text, which is also the toolbar title, the page path on the
        // server, and text that the page body must contain.
        String[][] pages = {{"意见反馈", "/pages/feedback.html", "意见反馈"}, {"帮助", "/pages/help.html", "使用帮助"}};
        for (String[] page : pages) {
            driver.top().findViewById(page[0].equals("帮助") ? R.id.pnl_systemhelp : R.id.pnl_feedback).performClick();
            assertTrue(driver.waitForActivity(5000, HqAppRunActivity.class));
            HqAppRunActivity run = (HqAppRunActivity) driver.top();
            assertEquals(page[0], ((TextView) run.findViewById(R.id.toolbartitle)).getText().toString());
            ViewGroup web = run.findViewById(R.id.appweb);
            // The WebView checked is the last child of the appweb container.
            String url = shadowOf((WebView) web.getChildAt(web.getChildCount() - 1)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(Stub.url() + page[1]));
            // Fetches the loaded URL again to check that the server served the expected page.
            assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains(page[2]));
            run.finish();
            // Its result is ignored; the next round's waitForActivity on HqAppRunActivity fails if
            // the return did not happen.
            driver.waitForActivity(5000, HqMainActivity.class);
        }
    }
}
