package com.talrara.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.melnoto.qhnote.Bean.QhNoteResource;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.talrara.classroom.admin.HqClassBuildActivity;
import com.talrara.classroom.admin.HqClassEditActivity;
import com.talrara.classroom.classes.HqClass;
import com.talrara.classroom.classes.HqClassDataProvider;
import com.talrara.classroom.control.StarBar;
import com.talrara.heqia.chat.HqChatingActivity;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.microclasslive.consts.HqLiveConsts;
import com.talrara.microclasslive.controls.HqLiveDocListView;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** One-to-one coaching from the apps tab against the stub server and its class relay, on a tall screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
// the administrator's tests first: a session's screens may still be closing behind a later test
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoachingTest extends ClassroomScreens {
    /** J47: the teacher's coaches, the finished ones in the history, this month's in the calendar. */
    @Test
    public void teacherSeesHisCoachesHistoryAndCalendar() {
        openApp("teacher1", "teacher123", "一对一辅导");
        see("英语口语");

        menu(R.id.menu_history);
        assertTrue(driver.waitForActivity(10000, HqClassHistoryListActivity.class));
        see("数学答疑");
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
        // and one of next month
        String later = LocalDate.now().plusMonths(1).toString();
        Integer[] next = {null};
        HqClassDataProvider.Companion.getInstance().CreateCoache("teacher1", "student1", later + " 10:00", later + " 11:00", "篆刻辅导", "印章",
            (i, err) -> {
                next[0] = i;
                return Unit.INSTANCE;
            });
        assertTrue(driver.waitFor(10000, () -> next[0] != null && next[0] > 0));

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
        // the calendar scrolled on to next month shows that month's coach
        week.goToDate(GregorianCalendar.from(LocalDate.now().plusMonths(1).atStartOfDay(ZoneId.systemDefault())));
        assertTrue(driver.waitFor(20000, () -> {
            week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
            return schedule.getEvents().stream().map(WeekViewEvent::getName).anyMatch("篆刻辅导"::equals);
        }));
    }

    /** J48: the administrator arranges a coach (info, people, done), edits it and deletes it. */
    @Test
    public void adminArrangesEditsAndDeletesACoach() {
        openApp("admin", "admin123", "辅导管理");
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        see("作文辅导");
        driver.top().findViewById(R.id.fab).performClick();
        assertTrue(driver.waitForActivity(10000, HqClassBuildActivity.class));
        // the screen turned while a name is typed comes back with the name; leaving it returns to the list
        type(R.id.et_classname, "阅读辅导");
        driver.stack.get(driver.stack.size() - 1).recreate();
        driver.step();
        assertEquals("阅读辅导", ((EditText) driver.top().findViewById(R.id.et_classname)).getText().toString());
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        driver.top().findViewById(R.id.fab).performClick();
        assertTrue(driver.waitForActivity(10000, HqClassBuildActivity.class));
        type(R.id.et_classname, "阅读辅导");
        type(R.id.et_classdesc, "课外阅读");
        driver.click("下一步");
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "添加学生"));
        driver.top().findViewById(R.id.pnl_add_teacher).performClick();
        pick("所有联系人", "实验学校", "教师组", "王老师");
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "teacher1"));
        driver.top().findViewById(R.id.pnl_add_student).performClick();
        pick("所有联系人", "实验学校", "初一(1)班", "李明");
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "李明"));
        driver.click("下一步");
        // saved: the success page hides the steps
        View steps = driver.top().findViewById(R.id.pnl_nav);
        assertTrue(ShadowToast.getTextOfLatestToast(), driver.waitFor(10000, () -> steps.getVisibility() == View.GONE));
        driver.click("完成");
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        see("阅读辅导");

        driver.click("阅读辅导");
        assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "课外阅读"));
        driver.click("编辑");
        assertTrue(driver.waitForActivity(10000, HqClassEditActivity.class));
        type(R.id.et_classname, "阅读与写作");
        driver.click("下一步");
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        see("阅读与写作");

        driver.click("阅读与写作");
        assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
        driver.click("删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        assertFalse(stubCoaches(2, false).contains("阅读与写作/student1"));
    }

    /** J48: the administrator finishes a coach in progress; a finished one shows its trace and its scores. */
    @Test
    public void adminFinishesACoachAndSeesTraceAndScores() {
        openApp("admin", "admin123", "辅导管理");
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        see("阅读理解");
        driver.click("阅读理解");
        assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
        driver.click("结束");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(10000, HqClassAdminListActivity.class));
        driver.click("已结束");
        // once the page of finished coaches has loaded again (its rows are cleared while it loads)
        assertTrue(driver.waitFor(20000, () -> finishedPage().contains("阅读理解")));

        see("数学答疑");
        driver.click("数学答疑");
        assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "王老师结束了课堂"));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "综合评分:5.0"));
        driver.click("综合评分:5.0");
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(card).toString(), driver.waitFor(10000, () -> texts(card).contains("综合评分: 5.0")));
        assertEquals(1, find(card, RecyclerView.class).getAdapter().getItemCount());
    }

    /** J49: in a chat with a student the teacher sends a one-to-one from the send items; the coach is created for both. */
    @Test
    public void teacherCreatesAnInstantCoachFromAChat() {
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        ((ViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.bottombar)).getChildAt(2).performClick();
        driver.step();
        driver.click("通讯录");
        driver.click("发起聊天");
        pick("常用联系人", "李明");
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        driver.top().findViewById(com.talrara.heqia.R.id.img_add_media).performClick();
        see("一对一");
        driver.click("一对一");
        assertTrue(driver.waitForActivity(10000, HqCreateInstanceCoachActivity.class));
        see("李明");
        type(R.id.et_classname, "错题讲解");
        Toolbar bar = find(driver.top().getWindow().getDecorView(), Toolbar.class);
        assertTrue(driver.waitFor(10000, () -> bar.getMenu().size() > 0 && bar.getMenu().getItem(0).isEnabled()));
        bar.getMenu().performIdentifierAction(1, 0);
        // back in the chat, the card of the new coach is sent
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().containsAll(List.of("一对一课程", "错题讲解", "已发送"))));
        assertTrue(stubCoaches(1, false).contains("错题讲解/student1"));
    }

    /**
     * J50: the teacher gives 作文辅导 to a student's device in the room of the class relay: the device sees the class
     * start, strokes drawn by touch and by the pen, the undo, the pages of a document, and the end.
     */
    @Test
    public void teacherGivesACoachToAStudentsDevice() {
        RelayDevice pupil = RelayDevice.student("3c9e7b10-coach-0001", "student1", "李明");
        RelayDevice latecomer = null;
        try {
            openApp("teacher1", "teacher123", "一对一辅导");
            openClass("作文辅导", "李明", "王老师");
            assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
            driver.click("开始辅导");
            assertTrue(driver.waitForActivity(10000, HqTeacherClassCoachActivity.class));
            HqTeacherClassCoachActivity room = (HqTeacherClassCoachActivity) driver.top();
            // the voice comes up first, then the socket: the student in the room shows, the class begins
            see("学生:李明");
            // the socket connected only once the voice (the IceLink stand-in) reported itself connected
            assertTrue(room.getFTeacherCoachFragment().IsVoiceConnected());
            assertTrue(driver.waitFor(10000, () -> pupil.heard("OnUserLogin", "teacher1") && pupil.count("OnFirstPageReady") > 0));

            draw(room, find(room.getWindow().getDecorView(), QhNoteDrawingBoard.class));
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 1));
            driver.click("撤销");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnUndoCmd") == 1));

            pairPen(room, R.id.btn_ble_connect);
            penStroke();
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 2));

            // the coach's document from the drawer: its first page, then the next, go to the student as images
            room.findViewById(R.id.btn_documents).performClick();
            settle(room.getWindow().getDecorView());
            see("作文范文.pdf");
            driver.click("作文范文.pdf");
            see("1/2");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnGetImageRes") == 1));
            room.findViewById(R.id.img_arrright).performClick();
            see("2/2");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnGetImageRes") == 2));
            // a stroke on that page; the student's device, joining again late, is given the page and the stroke
            penStroke();
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 3));
            pupil.close();
            RelayDevice late = latecomer = RelayDevice.student("3c9e7b10-coach-0001", "student1", "李明");
            assertTrue(driver.waitFor(10000, () -> late.count("OnGetImageRes") == 1 && late.count("OnPlayLine") == 1));
            assertEquals(((QhNoteResource) pupil.last("OnGetImageRes")[0]).getGuid(), ((QhNoteResource) late.last("OnGetImageRes")[0]).getGuid());

            // a document from the teacher's net disk joins the coach's documents
            find(room.findViewById(R.id.btn_add), FloatingActionButton.class).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_add_netdisk, 0);
            assertTrue(driver.waitForActivity(10000, HqSelectFilesActivity.class));
            driver.settle();
            see("教学资料");
            driver.click("教学资料");
            see("第一单元.pdf");
            driver.click("第一单元.pdf");
            driver.top().findViewById(com.talrara.heqia.R.id.btnok).performClick();
            assertTrue(driver.waitForActivity(10000, HqTeacherClassCoachActivity.class));
            HqLiveDocListView docs = room.findViewById(R.id.tutor_doclist);
            assertTrue(driver.waitFor(10000, () -> texts(docs).contains("第一单元.pdf")));

            // the class ends: the student's device hears it, the coach is done
            room.findViewById(R.id.btn_class).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
            assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
            see("已结束");
            assertTrue(driver.waitFor(10000, () -> late.count("OnPlayEnd") == 1));
            assertTrue(stubCoaches(1, true).contains("作文辅导/student1"));
        } finally {
            pupil.close();
            if (latecomer != null) latecomer.close();
        }
    }

    /**
     * J51: a student attends 英语口语 given from a teacher's device in the room of the class relay: the strokes and the
     * turned page show on the student's board, the raised hand reaches the teacher, and at the end the student rates it.
     */
    @Test
    public void studentAttendsACoachAndRatesIt() {
        RelayDevice teacher = RelayDevice.teacher("3c9e7b10-coach-0003", "teacher1", "王老师");
        try {
            HqStudentClassCoachActivity room = attend(teacher);
            teacher.teacher().SendStartCmd();
            teacher.teacher().SendLine(RelayDevice.stroke(12));
            teacher.teacher().SendLine(RelayDevice.stroke(6));
            assertTrue(driver.waitFor(10000, () -> room.getFStudentLiveFragment().GetCurrentPage().getLines().size() == 2));
            teacher.teacher().SendTurnPageCmd();
            assertTrue(driver.waitFor(10000, () -> room.getFStudentLiveFragment().GetCurrentPage().getLines().isEmpty()));

            room.findViewById(R.id.btn_request_write).performClick();
            assertTrue(driver.waitFor(10000, () -> teacher.count("OnStudentHandup") == 1));

            // the teacher ends the class: the student gives it four stars
            teacher.teacher().SendEndCmd();
            assertTrue(driver.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.starBar) != null));
            ((StarBar) ShadowDialog.getLatestDialog().findViewById(R.id.starBar)).setStarMark(4);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
            see("已结束");
            List<Integer> scores = new ArrayList<>();
            HqClassDataProvider.Companion.getInstance().GetCoachScores(3, (list, err) -> {
                list.forEach(c -> scores.add(c.getScore()));
                return Unit.INSTANCE;
            });
            assertTrue(scores.toString(), driver.waitFor(10000, () -> scores.contains(4)));
        } finally {
            teacher.close();
        }
    }

    /** J51: a frame longer than the student's client takes drops its connection to the room; the screen says so. */
    @Test
    public void studentLosesTheRoomOnAnOversizedFrame() {
        RelayDevice teacher = RelayDevice.teacher("3c9e7b10-coach-0003", "teacher1", "王老师");
        int limit = HqLiveConsts.INSTANCE.getMaxRequestSize();
        try {
            HqStudentClassCoachActivity room = attend(teacher);
            // the relay drops a sender over the clients' limit: the limit is lowered under a long stroke, which it passes on
            HqLiveConsts.INSTANCE.setMaxRequestSize(1024);
            teacher.teacher().SendLine(RelayDevice.stroke(400));
            see("课堂连接已断开");
            assertFalse(room.getFStudentLiveFragment().IsConnected());
            assertTrue(room.getFStudentLiveFragment().GetCurrentPage().getLines().isEmpty());
            assertTrue(driver.waitFor(10000, () -> teacher.heard("OnUserLogout", "student2")));
        } finally {
            HqLiveConsts.INSTANCE.setMaxRequestSize(limit);
            teacher.close();
        }
    }

    /** Student2 begins 英语口语 from its details: the student's screen, once the teacher's device hears the student in the room. */
    private HqStudentClassCoachActivity attend(RelayDevice teacher) {
        openApp("student2", "student123", "一对一辅导");
        openClass("英语口语", "张华", "王老师");
        assertTrue(driver.waitForActivity(10000, HqClassDetailsActivity.class));
        driver.click("开始辅导");
        assertTrue(driver.waitForActivity(10000, HqStudentClassCoachActivity.class));
        assertTrue(driver.waitFor(20000, () -> teacher.heard("OnUserLogin", "student2")));
        see("王老师");
        return (HqStudentClassCoachActivity) driver.top();
    }

    /** The coaches (name/students) the stub now gives the teacher (1) or the administrator (2), as their lists ask. */
    private List<String> stubCoaches(int type, boolean finished) {
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        Function2<List<HqClass>, String, Unit> back = (list, err) -> {
            list.forEach(c -> names.add(c.getName() + "/" + c.getStudentName()));
            done[0] = true;
            return Unit.INSTANCE;
        };
        if (type == 1) HqClassDataProvider.Companion.getInstance().GetTeacherCoaches(0, finished, back);
        else HqClassDataProvider.Companion.getInstance().GetAdminCoaches(0, finished, back);
        assertTrue(driver.waitFor(10000, () -> done[0]));
        return names;
    }

    /** The texts of the administrator's page of finished coaches. */
    private List<String> finishedPage() {
        for (Fragment f : ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getBoolean("ishistory")) return texts(f.getView());
        return List.of();
    }

}
