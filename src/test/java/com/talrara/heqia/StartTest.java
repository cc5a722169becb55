/*
 * Checks under Robolectric that a fresh launch with no platform address set runs the program's
 * application class and reaches the enterprise picker.
 */
package com.talrara.heqia;

import static org.junit.Assert.assertTrue;

import com.talrara.heqia.client.HqEEApplicationEx;
import com.talrara.heqia.client.HqSelectProductActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** With nothing saved and no server, the launcher comes up and asks for an enterprise. */
    @Test
    public void launcherReachesTheEnterprisePicker() {
        // Stub.start sets this property for the whole JVM, so clearing it keeps an earlier test's
        // stub server out of this launch.
        System.clearProperty("heqia.platform.url");
        assertTrue(RuntimeEnvironment.getApplication() instanceof HqEEApplicationEx);
        AppDriver driver = new AppDriver().launch();
        // On failure, the message lists the texts on screen.
        assertTrue(driver.texts().toString(), driver.waitForActivity(8000, HqSelectProductActivity.class));
    }
}
