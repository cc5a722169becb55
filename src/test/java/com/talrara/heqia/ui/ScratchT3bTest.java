package com.talrara.heqia.ui;

import com.talrara.heqia.AppDriver;
import com.talrara.heqia.os.HqPlatformCore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchT3bTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void scratch() {
        long t = System.currentTimeMillis();
        driver.launchAs("student1", "student123");
        System.out.println("launched " + (System.currentTimeMillis() - t));
        boolean ok = driver.waitForLogin(15000);
        System.out.println("login " + ok + " " + (System.currentTimeMillis() - t) + " top=" + driver.top() + " user=" + (HqPlatformCore.getInstance() == null ? "noinst" : HqPlatformCore.getInstance().getCurrUser()));
        for (Object c : driver.stack) System.out.println("stack " + ((org.robolectric.android.controller.ActivityController<?>) c).get());
    }
}
