package com.talrara.heqia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrara.heqia.AppDriver;
import com.talrara.heqia.os.HqPlatformCore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J04: log in from the start; the tabs come up with the user's apps. */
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
        assertTrue(driver.texts().toString(), driver.waitForLogin(15000));
        assertEquals("李明", HqPlatformCore.getInstance().getCurrUser().getNickName());
        assertTrue(driver.texts().toString(), driver.waitForText(8000, "网盘"));
    }
}
