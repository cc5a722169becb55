package com.talrara.classroom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import blepen.BlePen;
import com.talrara.ble.view.QhBleDeviceConnectActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.ui.activity.HqSelectUserActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;

/** The steps the coaching and live class tests share: a user at the screens of the classroom apps. */
abstract class ClassroomScreens {
    final AppDriver driver = new AppDriver();
    final BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

    @After
    public void close() {
        BlePen.switchOff(pen);
        driver.close();
    }

    /** Waits until a row with this text shows (the tall screen shows whole lists). */
    void see(String text) {
        assertTrue(driver.texts().toString(), driver.waitForText(20000, text));
    }

    /** Logs in from the start and opens the app of this name in the apps tab. */
    void openApp(String user, String pass, String app) {
        driver.launchAs(user, pass);
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "网盘"));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, app));
        driver.click(app);
    }

    /** Taps the row of this class once it shows these people: the list looks them up after it shows the class. */
    void openClass(String name, String... people) {
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> {
            View row = AppDriver.findText(driver.top().getWindow().getDecorView(), name);
            return row != null && texts((View) row.getParent()).containsAll(java.util.Arrays.asList(people));
        }));
        driver.click(name);
    }

    /** Picks, in the shared user picker, the user at the end of this path of organisations. */
    void pick(String... path) {
        assertTrue(driver.waitForActivity(10000, HqSelectUserActivity.class));
        for (String name : path) {
            assertTrue(driver.texts().toString(), driver.waitForText(10000, name));
            driver.click(name);
        }
        driver.top().findViewById(com.talrara.heqia.R.id.btnok).performClick();
        driver.step();
    }

    void type(int id, String text) {
        ((EditText) driver.top().findViewById(id)).setText(text);
    }

    /** Taps the toolbar menu item of this id. */
    void menu(int id) {
        Toolbar bar = find(driver.top().getWindow().getDecorView(), Toolbar.class);
        assertTrue(bar.getMenu().findItem(id).isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
        driver.step();
    }

    /** Pairs the pen stand-in from this button of the class screen, as the pairing screen offers it, and comes back. */
    void pairPen(Activity room, int button) {
        shadowOf(pen).setName("点阵笔");
        BlePen.switchOn(pen);
        room.findViewById(button).performClick();
        assertTrue(driver.waitForActivity(10000, QhBleDeviceConnectActivity.class));
        see("点阵笔");
        driver.click("点阵笔");
        see("笔已连接");
        driver.top().onBackPressed();
        assertTrue(driver.waitFor(10000, () -> driver.top() == room));
    }

    /** Writes a stroke with the paired pen. */
    static void penStroke() {
        BlePen.penDown(1000, 1000, 600);
        for (int i = 1; i <= 10; i++) BlePen.point(1000 + i * 300, 1000 + i * 400, 600);
        // lifted a little further on, as a pen leaves the paper
        BlePen.penUp(4200, 5200);
    }

    /** Lets a view's animation run to its end, drawing it as the screen does frame by frame. */
    void settle(View v) {
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        driver.waitFor(2000, () -> {
            v.draw(screen);
            return false;
        });
    }

    /** Draws a stroke with a finger on the screen, across the board. */
    void draw(Activity screen, View board) {
        int[] at = new int[2];
        board.getLocationInWindow(at);
        View window = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
        for (int i = 1; i <= 8; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, at[0] + 50 + i * 15, at[1] + 50 + i * 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + 170, at[1] + 130, 0));
        driver.step();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(v, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    static <T extends View> List<T> all(View v, Class<T> cls, List<T> found) {
        if (cls.isInstance(v)) found.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, found);
        }
        return found;
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }
}
