package com.talrara.apps.homework;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.talrara.heqia.AppDriver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1400dp")
public class HomeworkTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    private void open(String user, String pass) {
        driver.launchAs(user, pass);
        boolean ok = driver.waitForLogin(60000);
        System.out.println("LOGIN " + ok + " top=" + driver.top());
        ((ViewGroup) driver.top().findViewById(com.talrara.heqia.client.R.id.bottombar)).getChildAt(1).performClick();
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "网盘"));
        for (int i = 0; i < 30 && !driver.texts().contains("作业"); i++) {
            for (android.support.v7.widget.RecyclerView rv : lists(driver.top().getWindow().getDecorView(), new java.util.ArrayList<>()))
                rv.scrollBy(0, Math.max(50, rv.getHeight() / 2));
            driver.step();
        }
        System.out.println("TEXTS " + driver.texts());
        driver.click("作业");
    }

    private static java.util.List<android.support.v7.widget.RecyclerView> lists(android.view.View v, java.util.List<android.support.v7.widget.RecyclerView> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return out;
        if (v instanceof android.support.v7.widget.RecyclerView && v.canScrollVertically(1)) out.add((android.support.v7.widget.RecyclerView) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) lists(((android.view.ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void dump(android.view.View v, String ind) {
        System.out.println("TREE " + ind + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v.getId() > 0x7f000000 ? " id=" + v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void write() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.bluetooth.BluetoothDevice pen = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77");
        open("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "朗读课文《春》并写读后感"));
        driver.click("朗读课文《春》并写读后感");
        assertTrue(driver.texts().toString(), driver.waitForActivity(20000, HqStudentHomeworkWriteActivity.class));
        HqStudentHomeworkWriteActivity w = (HqStudentHomeworkWriteActivity) driver.top();
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/"));
        System.out.println("TEXTS " + driver.texts());
        com.melnoto.qhnote.Control.QhNoteDrawingBoard board = ((com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg) w.findViewById(R.id.drawboard)).GetDrawingBoard();
        System.out.println("BOARD " + board.getWidth() + "x" + board.getHeight());

        long t = android.os.SystemClock.uptimeMillis();
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 30, 40, 0));
        for (int i = 1; i < 8; i++) board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 30 + i * 15, 40 + i * 12, 0));
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 150, 130, 0));
        driver.step();
        System.out.println("LINES " + board.getPage().getLines().size());
        org.robolectric.Shadows.shadowOf(pen).setName("点阵笔");
        blepen.BlePen.switchOn(pen);
        w.findViewById(R.id.iv_bluetooth).performClick();
        assertTrue(driver.waitForActivity(10000, com.talrara.ble.view.QhBleDeviceConnectActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "点阵笔"));
        driver.click("点阵笔");
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "笔已连接"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqStudentHomeworkWriteActivity.class));
        blepen.BlePen.penDown(1000, 1000, 600);
        for (int i = 1; i <= 10; i++) blepen.BlePen.point(1000 + i * 300, 1000 + i * 400, 600);
        blepen.BlePen.penUp(4000, 5000);
        driver.waitFor(5000, () -> board.getPage().getLines().size() == 2);
        System.out.println("LINES " + board.getPage().getLines().size());
        System.out.println("TEXTS " + driver.texts());
        driver.click("提交");
        boolean done = driver.waitForActivity(20000, HqStudentHomeworkListActivity.class);
        System.out.println("DONE " + done + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        driver.waitForText(10000, "已提交");
        System.out.println("TEXTS " + driver.texts());
        System.out.println("HELD " + com.talrara.heqia.Stub.start().homework().get("FeedBacks"));
        blepen.BlePen.switchOff(pen);
    }

    /** The day of the shown month in the calendar, as a tap on it. */
    static android.view.View day(android.view.View root, int d) {
        android.support.v4.view.ViewPager pager = find(root, android.support.v4.view.ViewPager.class);
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            if (page.getLeft() != pager.getScrollX()) continue;
            android.view.View v = findDay(page, String.valueOf(d));
            if (v != null) return v;
        }
        return null;
    }

    static android.view.View findDay(android.view.View v, String text) {
        if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == 0 && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View f = findDay(((android.view.ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(android.view.View v, Class<T> c) {
        if (c.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T f = find(((android.view.ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void history() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        open("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "朗读课文《春》并写读后感"));
        org.robolectric.Shadows.shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.texts().toString(), driver.waitForActivity(20000, HqStudentHomeworkHistoryActivity.class));
        driver.waitForText(20000, "背诵《静夜思》");
        System.out.println("TEXTS " + driver.texts());
        dump(driver.top().getWindow().getDecorView(), "");
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        android.view.View other = day(driver.top().getWindow().getDecorView(), today == 1 ? 2 : 1);
        System.out.println("DAY " + other);
        other.performClick();
        driver.waitFor(10000, () -> !driver.texts().contains("背诵《静夜思》"));
        System.out.println("TEXTS " + driver.texts());
        day(driver.top().getWindow().getDecorView(), today).performClick();
        driver.waitForText(10000, "背诵《静夜思》");
        System.out.println("TEXTS " + driver.texts());
        driver.click("背诵《静夜思》");
        boolean v = driver.waitForActivity(20000, HqStudentHomeworkViewActivity.class);
        driver.waitForText(10000, "背诵");
        System.out.println("VIEW " + v + " TEXTS " + driver.texts());
        driver.top().onBackPressed();
        driver.waitForActivity(20000, HqStudentHomeworkHistoryActivity.class);
        driver.click("“举头望明月”的“举”是什么意思？");
        v = driver.waitForActivity(20000, HqStudentQuestionViewActivity.class);
        driver.step();
        System.out.println("QVIEW " + v + " TEXTS " + driver.texts());
    }

    @Test
    public void ask() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.io.File a = new java.io.File(driver.app.getCacheDir(), "q1.png"), b = new java.io.File(driver.app.getCacheDir(), "q2.png");
        for (java.io.File f : new java.io.File[] {a, b}) {
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
            bm.eraseColor(android.graphics.Color.YELLOW);
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        }
        open("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "朗读课文《春》并写读后感"));
        driver.top().findViewById(R.id.pnl_ask).performClick();
        assertTrue(driver.texts().toString(), driver.waitForActivity(20000, HqStudentQuestionCreateActivity.class));
        System.out.println("TEXTS " + driver.texts());
        driver.click("选择老师");
        driver.waitForText(10000, "王老师");
        System.out.println("PICK " + driver.top() + " TEXTS " + driver.texts());
        driver.click("王老师");
        driver.click("确定");
        driver.waitForActivity(20000, HqStudentQuestionCreateActivity.class);
        System.out.println("TEXTS " + driver.texts());
        System.setProperty("selectphoto.result", a.getPath() + java.io.File.pathSeparator + b.getPath());
        driver.click("添加图片");
        driver.waitForActivity(20000, HqStudentQuestionCreateActivity.class);
        driver.step();
        System.clearProperty("selectphoto.result");
        ((android.widget.EditText) driver.top().findViewById(R.id.et_question_desc)).setText("第三题的图形怎么分？");
        System.out.println("TEXTS " + driver.texts());
        org.robolectric.Shadows.shadowOf(driver.top()).clickMenuItem(1);
        boolean gone = driver.waitForActivity(20000, HqStudentHomeworkListActivity.class);
        System.out.println("GONE " + gone + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("HELD " + com.talrara.heqia.Stub.start().homework().get("Questions"));
    }

    @Test
    public void tabs() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        open("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForActivity(20000, HqTeacherHomeworkActivity.class));
        driver.waitForText(20000, "背诵《静夜思》");
        System.out.println("TEXTS " + driver.texts());
        driver.click("批改");
        driver.waitForText(20000, "人待批改");
        System.out.println("TEXTS " + driver.texts());
        driver.click("按日期查看");
        boolean by = driver.waitForActivity(20000, HqTeacherHomeworkCheckListByDateActivity.class);
        driver.waitForText(10000, "背诵《静夜思》");
        System.out.println("BYDATE " + by + " TEXTS " + driver.texts());
        driver.top().onBackPressed();
        driver.waitForActivity(20000, HqTeacherHomeworkActivity.class);
        driver.click("难题");
        driver.waitForText(20000, "这道应用题怎么列式？");
        System.out.println("TEXTS " + driver.texts());
    }

    @Test
    public void student() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        open("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForActivity(20000, HqStudentHomeworkListActivity.class));
        driver.waitForText(20000, "朗读");
        System.out.println("TEXTS " + driver.texts());
    }
}
