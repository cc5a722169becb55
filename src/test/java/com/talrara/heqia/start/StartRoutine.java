/*
 * Launches the program through AppDriver, waits up to start.waitMs milliseconds (8000 by default)
 * for a shown text containing start.waitText, then prints the top activity's class and each of its
 * texts. Only in NATIVE graphics mode does it draw the top window's decor view into a bitmap and
 * write it as a PNG to the path in start.out.
 */
package com.talrara.heqia.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.talrara.heqia.AppDriver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test (run by StartMain): launches the program, waits until its screen settles, prints its texts and a PNG. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutine {
    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver().launch();
        String waitText = System.getProperty("start.waitText");
        // With no start.waitText the condition stays false, so the wait runs to its limit; the
        // result of waitFor is ignored either way.
        driver.waitFor(Long.getLong("start.waitMs", 8000), () -> waitText != null && driver.texts().stream().anyMatch(t -> t.contains(waitText)));
        Activity top = driver.top();
        System.out.println("screen: " + (top == null ? "none" : top.getClass().getName()));
        if (top == null) return;
        for (String t : driver.texts()) System.out.println("text: " + t);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = top.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File f = new File(System.getProperty("start.out"));
            // A bare file name has no parent; otherwise the directories are created so that the
            // FileOutputStream can open the file.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + f.getAbsolutePath());
        }
    }
}
