/*
 * Runs the app under Robolectric through AppDriver, logged in against the Stub server, and checks
 * the events tab. One test follows a greeting event into its per-app detail list and then clears
 * the tab from its menu. Another has the background task fetch an app event stored for a user who
 * was offline. A third scans a PC login code and checks that the server ties it to the logged-in
 * user. HqEEOptions is a shared singleton and the scan result is a system property, so close
 * resets both after each test.
 */
package com.talrara.heqia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.client.fragments.HqMyEventsFragment;
import com.talrara.heqia.client.utils.HqEEOptions;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqAppDetailEventsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13 the events feed, J14 background task polling, J15 QR login of a PC session: the events tab. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own driver, which close
     * releases.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        // Cleared so the code set by the scan test does not carry into a later test.
        System.clearProperty("zxing.scan.result");
        // The options object outlives the test, so the listener is dropped and the background task
        // switched off again after the test that enables it.
        HqEEOptions.getInstance().setOnBackTaskEnableChanged(null);
        HqEEOptions.getInstance().setIsBackgroundTaskEnabled(false);
        driver.close();
    }

    /** Picks the item of the events tab's menu with this title, as a tap on it does. */
    private void menu(String title) {
        HqMyEventsFragment events = null;
        // Keeps the last HqMyEventsFragment among the main activity's fragments; if there is none,
        // events stays null and the next line throws.
        for (Object f : driver.find(HqMainActivity.class).getSupportFragmentManager().getFragments())
            if (f instanceof HqMyEventsFragment) events = (HqMyEventsFragment) f;
        Menu menu = events.GetActionBar().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        driver.step();
    }

    @Test
    public void eventsFeedShowsPerAppEventsAndClears() {
        // the first login to a newly picked school greets the user with an event of the platform
        HqEEOptions.getInstance().setIsNewPlatform(true);
        driver.launchAs("student1", "student123");
        assertTrue(driver.waitForLogin(20000));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "欢迎回来，李明"));

        // A tap on the greeting should open the detail list of the app that sent it, which shows
        // the same event.
        driver.click("欢迎回来，李明");
        assertTrue(driver.waitForActivity(5000, HqAppDetailEventsActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "欢迎回来，李明"));
        assertTrue(driver.texts().contains("智慧校园的消息"));
        // Finishing the detail activity returns to the main activity, where the tab's menu lives.
        driver.top().finish();
        assertTrue(driver.waitForActivity(5000, HqMainActivity.class));

        menu("清空消息");
        // Clearing asks for confirmation; the positive button of the latest dialog confirms it,
        // and the tab then shows its empty text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "暂无消息"));
        assertFalse(driver.texts().contains("欢迎回来，李明"));
    }

    @Test
    public void backgroundTaskTurnsAnOfflineUsersAppEventIntoAnEvent() {
        // stored while the user is offline, so only the news app's background task can fetch it
        assertFalse(Stub.start().addAppEvent("student2", "melnoto.news", "校园资讯", "明天上午停课", ""));
        HqEEOptions.getInstance().setOnBackTaskEnableChanged(null);
        HqEEOptions.getInstance().setIsBackgroundTaskEnabled(true);
        driver.launchAs("student2", "student123");
        assertTrue(driver.waitForLogin(20000));
        // the task polls a minute after it is added
        assertTrue(driver.texts().toString(), driver.waitForText(100000, "明天上午停课"));
        assertTrue(driver.texts().contains("校园资讯"));
    }

    @Test
    public void scanningAPcLoginCodeConfirmsThatSession() {
        // nanoTime makes the code unique to this run, so qrLoginUser can turn non-null only
        // through this scan.
        String code = "pc-" + System.nanoTime();
        System.setProperty("zxing.scan.result", Stub.start().qrLoginText(code));
        // Camera permission is granted before launch, because the scan item uses the camera.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        driver.launchAs("student1", "student123");
        assertTrue(driver.waitForLogin(20000));
        // The scan item is used only after the user's apps have loaded, which is checked through
        // the melnoto.netdisk app.
        assertTrue(driver.waitFor(10000, () -> HqPlatformCore.getInstance().FindUserAppByIdentify("melnoto.netdisk") != null));
        menu("扫一扫");
        // Polls the server until it records a user for this code, then checks that the user is the
        // one who scanned.
        assertTrue(driver.waitFor(8000, () -> Stub.start().qrLoginUser(code) != null));
        assertEquals("student1", Stub.start().qrLoginUser(code));
    }
}
