package com.talrara.heqia.netdisk;

import static org.junit.Assert.assertTrue;

import com.talrara.heqia.AppDriver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetDiskBrowseTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void browse() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(15000));
        assertTrue(driver.texts().toString(), driver.waitForText(8000, "网盘"));
        System.out.println("TEXTS " + driver.texts());
        driver.click("网盘");
        assertTrue(driver.texts().toString(), driver.waitForActivity(8000, HqNetDiskMainActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(8000, "教学资料"));
        System.out.println("TEXTS " + driver.texts());
    }
}
