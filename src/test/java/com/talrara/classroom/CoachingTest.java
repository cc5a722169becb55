package com.talrara.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.widget.EditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.talrara.classroom.classes.HqClassDataProvider;
import com.talrara.classroom.admin.HqClassBuildActivity;
import com.talrara.classroom.admin.HqClassEditActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.ui.activity.HqSelectUserActivity;
import java.time.LocalDate;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: one-to-one coaching from the apps tab against the stub server and its class relay (a tall screen shows whole lists). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CoachingTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    /** J47: the teacher's coaches, the finished ones in the history, this month's in the calendar. */
    @Test
    public void teacherSeesHisCoachesHistoryAndCalendar() {
        openApp("teacher1", "teacher123", "一对一辅导");
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "英语口语"));

        menu(R.id.menu_history);
        assertTrue(driver.waitForActivity(10000, HqClassHistoryListActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "数学答疑"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqClassListActivity.class));

        // a coach of this month, as the administrator would have arranged it
        String day = LocalDate.now().toString();
        Integer[] id = {null};
        HqClassDataProvider.Companion.getInstance().CreateCoache("teacher1", "student1", day + " 10:00", day + " 11:00", "书法辅导", "楷书",
            (i, err) -> {
                id[0] = i;
                return Unit.INSTANCE;
            });
        assertTrue(driver.waitFor(10000, () -> id[0] != null && id[0] > 0));

        menu(R.id.menu_schedule);
        assertTrue(driver.waitForActivity(10000, HqClassScheduleActivity.class));
        HqClassScheduleActivity schedule = (HqClassScheduleActivity) driver.top();
        WeekView week = schedule.findViewById(R.id.weekView);
        assertTrue(driver.waitFor(20000, () -> {
            week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
            return schedule.getEvents().stream().map(WeekViewEvent::getName).anyMatch("书法辅导"::equals);
        }));
        LocalDate now = LocalDate.now();
        assertTrue(driver.texts().toString(), driver.texts().contains(now.getYear() + "年" + now.getMonthValue() + "月 课程"));
    }



    /** Logs in from the start and opens the app of this name in the apps tab. */
    private void openApp(String user, String pass, String app) {
        driver.launchAs(user, pass);
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "网盘"));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, app));
        driver.click(app);
    }

    /** Picks, in the shared user picker, the user at the end of this path of organisations. */
    private void pick(String... path) {
        assertTrue(driver.waitForActivity(10000, HqSelectUserActivity.class));
        for (String name : path) {
            assertTrue(driver.texts().toString(), driver.waitForText(10000, name));
            driver.click(name);
        }
        driver.top().findViewById(com.talrara.heqia.R.id.btnok).performClick();
        driver.step();
    }

    private void type(int id, String text) {
        ((EditText) driver.top().findViewById(id)).setText(text);
    }

    /** Taps the toolbar menu item of this id. */
    private void menu(int id) {
        Toolbar bar = find(driver.top().getWindow().getDecorView(), Toolbar.class);
        assertTrue(bar.getMenu().findItem(id).isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
        driver.step();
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
