/*
 * Drives the homework screens end to end under Robolectric through AppDriver: it logs in as a
 * student or teacher, taps views, draws on note boards with simulated finger touches and a
 * simulated BLE pen, then checks toasts, on-screen text and the records the stub server holds.
 * Every test begins with openHomework, which logs in and opens the homework screen for the role,
 * and switchTo closes the driver and starts a fresh one under another user. Helpers find list rows
 * by their text, read whether a calendar day carries a dot, and count the strokes in note files
 * downloaded from the stub. The driver, the pen and the last-tap time are shared by the helpers,
 * and close() resets the pen, the album-result property and the driver after each test.
 */
package com.talrara.apps.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import blepen.BlePen;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.talrara.ble.view.QhBleDeviceConnectActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.heqia.ui.activity.HqSelectDesignatedUsersActivity;
import com.talrara.heqia.ui.activity.HqSelectUserActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J56–J64: homework from the apps tab, for student1 and teacher1. The stub seeds works, hand-ins and questions of
 * today (the calendars reach three months back); each test uses seed that no other test changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class HomeworkTest {
    /**
     * Not final because switchTo replaces the driver mid-test; close() then closes whichever
     * driver is current at the end.
     */
    private AppDriver driver = new AppDriver();
    /**
     * One simulated remote device serves every test: penStroke names it and switches it on, and
     * close() switches it off again.
     */
    private final BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:99");
    /**
     * Wall-clock time of the last tap. It starts at 0, so the first tap of a test passes the 1100
     * ms gap check at once.
     */
    private long lastTap;

    @After
    public void close() {
        // The pen is switched off and the album-result property cleared so that neither carries
        // into the next test, which builds its own driver.
        BlePen.switchOff(pen);
        System.clearProperty("selectphoto.result");
        driver.close();
    }

    // ---- J56 student: current homework; an overdue one is left out

    @Test
    public void studentSeesCurrentHomeworkButNotOverdue() {
        openHomework("student1");
        // The screen's texts serve as the assertion message, so a failed wait reports what was
        // actually shown.
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "朗读课文《春》并写读后感"));
        // rowTexts only collects the visible texts inside the clickable row, so the teacher and
        // due text must sit in the same row as the title to pass.
        assertTrue(rowTexts(screen(), "朗读课文《春》并写读后感").contains("王老师    2099-12-31 23:59:59止"));
        assertTrue(rowTexts(screen(), "背诵《静夜思》").contains("已提交"));
        // due on 2025-05-16: the server leaves it out of the current list
        assertFalse(driver.texts().contains("第一单元生字练习"));
    }

    // ---- J57 student: write by touch and pen, submit; the pages are uploaded

    @Test
    public void studentWritesByTouchAndPenAndSubmits() throws Exception {
        openHomework("student1");
        assertTrue(driver.waitForText(20000, "朗读课文《春》并写读后感"));
        // tap goes through the double-tap spacing and then steps the driver, so the new screen has
        // a chance to start before the wait.
        tap(row(screen(), "朗读课文《春》并写读后感"));
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkWriteActivity.class));
        // a blank page, then the attached picture's page
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/2"));
        // The board is looked up once; the lambda below keeps reading that same board's current
        // page.
        QhNoteDrawingBoard board = board();
        stroke(board);
        penStroke(driver.top().findViewById(R.id.iv_bluetooth), HqStudentHomeworkWriteActivity.class);
        // A finger stroke plus a pen stroke give two lines. It is waited for rather than asserted,
        // which lets the pen's line reach the board after penStroke returns.
        assertTrue(driver.waitFor(10000, () -> board.getPage().getLines().size() == 2));

        // On the writing screen menu item 1 submits: the test expects to land back on the list
        // with the success toast.
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(30000, HqStudentHomeworkListActivity.class));
        assertEquals("作业提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.waitFor(20000, () -> rowTexts(screen(), "朗读课文《春》并写读后感").contains("已提交")));
        // held searches the stub's FeedBacks for the hand-in whose Workid is "1".
        JsonObject handIn = held("FeedBacks", "Workid", "1");
        assertEquals("2", handIn.get("User").getAsString());
        // strokes downloads the uploaded note file and adds up lines over all its pages, so the
        // two strokes count whichever page they landed on.
        assertEquals(2, strokes(handIn.get("WorkPath").getAsString()));
    }

    // ---- J58 student: history by day; a handed-in work and a question

    @Test
    public void studentHistoryByDayOpensWorkAndQuestion() {
        openHomework("student1");
        assertTrue(driver.waitForText(20000, "朗读课文《春》并写读后感"));
        // On the student list, menu item 1 opens the history instead.
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkHistoryActivity.class));
        // today is selected: its works and questions
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "背诵《静夜思》"));
        assertTrue(driver.waitForText(20000, "“举头望明月”的“举”是什么意思？"));
        // the month's days with works are marked
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), other = today == 1 ? 2 : 1;
        // The dots are set once the month's data arrives, hence the wait; the other day is then
        // checked directly.
        assertTrue(driver.waitFor(20000, () -> dotted(day(today))));
        assertFalse(dotted(day(other)));
        // Tapping the other day must empty the list and tapping today must refill it, which shows
        // the list follows the selected day.
        tap(day(other));
        assertTrue(driver.waitFor(20000, () -> !driver.texts().contains("背诵《静夜思》")));
        tap(day(today));
        assertTrue(driver.waitForText(20000, "背诵《静夜思》"));

        tap(row(screen(), "背诵《静夜思》"));
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkViewActivity.class));
        // Both the title and the single-page counter must show before the view counts as loaded.
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().contains("背诵《静夜思》") && driver.texts().contains("1/1")));
        // After going back, the question row is looked up afresh in the history screen now on top.
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkHistoryActivity.class));
        tap(row(screen(), "“举头望明月”的“举”是什么意思？"));
        assertTrue(driver.waitForActivity(20000, HqStudentQuestionViewActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "“举头望明月”的“举”是什么意思？"));
    }

    // ---- J59 student: a question with two pictures from the album, to a teacher of the listed works

    @Test
    public void studentAsksTeacherWithPictures() throws Exception {
        openHomework("student1");
        assertTrue(driver.waitForText(20000, "朗读课文《春》并写读后感"));
        // The ask panel on the student list opens the question form.
        tap(driver.top().findViewById(R.id.pnl_ask));
        assertTrue(driver.waitForActivity(20000, HqStudentQuestionCreateActivity.class));
        driver.click("选择老师");
        assertTrue(driver.waitForActivity(20000, HqSelectDesignatedUsersActivity.class));
        assertTrue(driver.waitForText(20000, "王老师"));
        driver.click("王老师");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqStudentQuestionCreateActivity.class));
        // The album pick answers with the paths given here; two paths joined by the platform's
        // path separator yield two pictures.
        System.setProperty("selectphoto.result", picture("q1.png").getPath() + File.pathSeparator + picture("q2.png").getPath());
        driver.click("添加图片");
        // The second picture's name showing means both pictures were added.
        assertTrue(driver.waitForText(20000, "q2.png"));
        ((EditText) driver.top().findViewById(R.id.et_question_desc)).setText("第三题的图形怎么分？");
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(30000, HqStudentHomeworkListActivity.class));
        assertEquals("提问成功", ShadowToast.getTextOfLatestToast());
        // The question is found by its content, the only field the test typed.
        JsonObject q = held("Questions", "Content", "第三题的图形怎么分？");
        assertEquals("2", q.get("User").getAsString());
        assertEquals(1, q.get("Teacher").getAsInt());
        // Both album pictures are stored as files of the question.
        assertEquals(2, q.getAsJsonArray("Files").size());
    }

    // ---- J60 teacher: arrange, check and Q&A tabs, by day

    @Test
    public void teacherHomeTabsByDay() {
        openHomework("teacher1");
        // The arrange tab's view is fetched once and reused in the lambdas below.
        View arrange = tab(0);
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(arrange, "课后练习：分数加减") != null));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), other = today == 1 ? 2 : 1;
        // dotted and day take the tab's own view as scope, because each tab has its own calendar.
        assertTrue(driver.waitFor(20000, () -> dotted(day(arrange, today))));
        assertFalse(dotted(day(arrange, other)));
        tap(day(arrange, other));
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(arrange, "课后练习：分数加减") == null));
        tap(day(arrange, today));
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(arrange, "课后练习：分数加减") != null));

        // Clicking the tab label switches to the check tab; tab(1) is looked up again on each
        // call.
        driver.click("批改");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(1), "背诵《静夜思》") != null));
        // The row's own texts must include the count of hand-ins waiting to be marked.
        assertTrue(rowTexts(tab(1), "背诵《静夜思》").contains("1人待批改"));
        // row climbs from the label to its clickable ancestor, which opens the by-date check list.
        tap(row(tab(1), "按日期查看"));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCheckListByDateActivity.class));
        assertTrue(driver.waitForText(20000, "背诵《静夜思》"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkActivity.class));

        driver.click("难题");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(2), "“举头望明月”的“举”是什么意思？") != null));
        assertTrue(rowTexts(tab(2), "“举头望明月”的“举”是什么意思？").contains("李明"));
    }

    // ---- J61 teacher: create homework with a due day, a class and a student, a net-disk file and an album picture

    @Test
    public void teacherCreatesHomework() throws Exception {
        openHomework("teacher1");
        // The floating button on the arrange tab starts a new homework.
        tap(tab(0).findViewById(R.id.fab));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCreateActivity.class));
        ((EditText) driver.top().findViewById(R.id.et_content)).setText("观察校园里的一棵树，写一段话");
        tap(driver.top().findViewById(R.id.iv_file));
        assertTrue(driver.waitForActivity(20000, HqSelectFilesActivity.class));
        // The driver is settled before the file picker's folders are searched for.
        driver.settle();
        assertTrue(driver.waitForText(20000, "照片"));
        driver.click("照片");
        assertTrue(driver.waitForText(20000, "校园.png"));
        driver.click("校园.png");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCreateActivity.class));
        // One album picture is added here; together with the net-disk file it makes the two files
        // checked at the end.
        System.setProperty("selectphoto.result", picture("tree.png").getPath());
        tap(driver.top().findViewById(R.id.iv_picture));
        assertTrue(driver.waitForText(20000, "校园.png"));
        // Menu item 1 on the first page moves on to the settings page when content is filled in.
        shadowOf(driver.top()).clickMenuItem(1);

        // the settings page: due three days from now, the class 初一(1)班 and the student 张华
        driver.click("截止时间");
        // Calendar.add rolls over month and year, so three days after the 30th of a 31-day month
        // lands on the 2nd of the next.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate expects, so it
        // is passed unchanged.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings page shows the chosen day as two-digit month and day with the Chinese month
        // and day characters.
        assertTrue(driver.waitForText(5000, new SimpleDateFormat("MM月dd日").format(due.getTime())));
        driver.click("选择人员");
        assertTrue(driver.waitForActivity(20000, HqSelectUserActivity.class));
        assertTrue(driver.waitForText(20000, "所有联系人"));
        driver.click("所有联系人");
        assertTrue(driver.waitForText(20000, "实验学校"));
        driver.click("实验学校");
        assertTrue(driver.waitForText(20000, "初一(1)班"));
        // The label is the class's text view; climbing until the parent is an AdapterView reaches
        // the list item that holds its checkbox.
        View clazz = AppDriver.findText(screen(), "初一(1)班");
        while (!(clazz.getParent() instanceof AdapterView)) clazz = (View) clazz.getParent();
        // The checkbox id is resolved by name within the app's package, then clicked to tick the
        // whole class.
        clazz.findViewById(clazz.getResources().getIdentifier("checkbox", "id", driver.app.getPackageName())).performClick();
        // Clicking the class name then opens its members so one student can be added too.
        driver.click("初一(1)班");
        assertTrue(driver.waitForText(20000, "张华"));
        driver.click("张华");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCreateActivity.class));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("初一(1)班") && driver.texts().contains("张华")));
        // On the settings page menu item 1 publishes the homework.
        shadowOf(driver.top()).clickMenuItem(1);

        assertTrue(driver.waitForActivity(30000, HqTeacherHomeworkActivity.class));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(0), "观察校园里的一棵树，写一段话") != null));
        JsonObject work = held("Works", "Name", "观察校园里的一棵树，写一段话");
        // The due is stored as the chosen day in yyyy-MM-dd followed by 23:59:59, the end of that
        // day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()) + " 23:59:59", work.get("EndDate").getAsString());
        // Orgs and Users are compared as raw JSON text: each must be a one-element array holding a
        // string.
        assertEquals("[\"4\"]", work.get("Orgs").toString());
        assertEquals("[\"3\"]", work.get("Users").toString());
        assertEquals(2, work.getAsJsonArray("Files").size());
        // The net-disk file comes first in Files and must keep a positive ID.
        JsonObject fromDisk = work.getAsJsonArray("Files").get(0).getAsJsonObject();
        assertEquals("校园.png", fromDisk.get("Name").getAsString());
        assertTrue(fromDisk.get("ID").getAsInt() > 0);
    }

    /** J61: an empty name stops at the first page, no class or student at the second; nothing is sent. */
    @Test
    public void teacherCreateRefusesEmptyNameAndNoOne() {
        openHomework("teacher1");
        tap(tab(0).findViewById(R.id.fab));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCreateActivity.class));
        // The pager is fetched to tell which page of the form is showing.
        ViewPager pages = driver.top().findViewById(R.id.viewpager);
        shadowOf(driver.top()).clickMenuItem(1);
        assertEquals("请填写作业内容！", ShadowToast.getTextOfLatestToast());
        // With no content the form stays on page 0 and only shows the toast.
        assertEquals(0, pages.getCurrentItem());

        ((EditText) driver.top().findViewById(R.id.et_content)).setText("没有学生的作业");
        shadowOf(driver.top()).clickMenuItem(1);
        // With content filled in, the same menu item moves to page 1.
        assertTrue(driver.waitFor(5000, () -> pages.getCurrentItem() == 1));
        shadowOf(driver.top()).clickMenuItem(1);
        // One driver step lets the refusal toast show before it is read.
        driver.step();
        assertEquals("请选择班级或学生！", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.top() instanceof HqTeacherHomeworkCreateActivity);
        // held returns null when no item matches, so nothing was sent.
        assertNull(held("Works", "Name", "没有学生的作业"));
    }

    // ---- J62 teacher: homework info, its content, who handed in, a marked hand-in, delete

    @Test
    public void teacherViewsInfoAndSubmissionThenDeletes() {
        openHomework("teacher1");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(0), "作文：我的妈妈") != null));
        tap(row(tab(0), "作文：我的妈妈"));
        assertTrue(driver.waitForActivity(20000, HqHomeworkInfoActivity.class));
        // The due is read from the stub rather than written out; the screen is expected to show it
        // as month and day.
        String due = held("Works", "ID", "5").get("EndDate").getAsString();
        // In a value shaped yyyy-MM-dd, substring(5, 7) is the month and substring(8, 10) the day.
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().contains("不需要")
            && driver.texts().contains(due.substring(5, 7) + "月" + due.substring(8, 10) + "日")));

        tap(driver.top().findViewById(R.id.pnl_view_content));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkViewActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/1"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqHomeworkInfoActivity.class));

        tap(driver.top().findViewById(R.id.pnl_view_handin));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkDetailsActivity.class));
        // Separate lists hold those who handed in and those who did not.
        ViewGroup done = driver.top().findViewById(R.id.rcyc_done), notDone = driver.top().findViewById(R.id.rcyc_not_done);
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(done, "student1") != null && AppDriver.findText(notDone, "student2") != null));
        // The first handed-in row shows its cover view; an unmarked hand-in leaves it invisible.
        assertEquals(View.VISIBLE, done.getChildAt(0).findViewById(R.id.iv_cover).getVisibility());
        tap(done.getChildAt(0));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkViewActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/1"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkDetailsActivity.class));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqHomeworkInfoActivity.class));
        // a failed lookup of who handed in is told
        Stub.start().refuseOnce("User/GetUserBaseInfo");
        tap(driver.top().findViewById(R.id.pnl_view_handin));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkDetailsActivity.class));
        // The toast may come after the screen opens, hence the wait on the latest toast's text.
        assertTrue(driver.waitFor(20000, () -> "加载用户出错！".equals(ShadowToast.getTextOfLatestToast())));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqHomeworkInfoActivity.class));

        // On the info screen menu item 1 asks for confirmation; the dialog's positive button
        // deletes.
        shadowOf(driver.top()).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkActivity.class));
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(0), "作文：我的妈妈") == null));
        // The work and its hand-ins must both be gone from the stub's store.
        assertNull(held("Works", "ID", "5"));
        assertNull(held("FeedBacks", "Workid", "5"));
    }

    // ---- J63 teacher: mark a hand-in by touch and pen; the student sees the mark

    @Test
    public void teacherMarksSubmissionAndStudentSeesIt() throws Exception {
        openHomework("teacher1");
        driver.click("批改");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(1), "课后练习：分数加减") != null));
        tap(row(tab(1), "课后练习：分数加减"));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkDetailsActivity.class));
        ViewGroup done = driver.top().findViewById(R.id.rcyc_done);
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(done, "student2") != null));
        // The cover is invisible while the hand-in is not yet marked.
        assertEquals(View.INVISIBLE, done.getChildAt(0).findViewById(R.id.iv_cover).getVisibility());
        tap(done.getChildAt(0));
        assertTrue(driver.waitForActivity(20000, HqTeacherHomeworkCheckActivity.class));
        // the student's page with its two strokes
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/1"));
        QhNoteDrawingBoard board = board();
        // The page loads with the student's two strokes; one finger and one pen stroke on top make
        // the four waited for below.
        assertEquals(2, board.getPage().getLines().size());
        stroke(board);
        penStroke(driver.top().findViewById(R.id.pnl_bluetooth), HqTeacherHomeworkCheckActivity.class);
        assertTrue(driver.waitFor(10000, () -> board.getPage().getLines().size() == 4));
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(30000, HqTeacherHomeworkDetailsActivity.class));
        assertEquals("提交完成", ShadowToast.getTextOfLatestToast());
        // The details screen is a new instance after submitting, so its list is looked up again.
        ViewGroup marked = driver.top().findViewById(R.id.rcyc_done);
        assertTrue(driver.waitFor(5000, () -> marked.getChildAt(0).findViewById(R.id.iv_cover).getVisibility() == View.VISIBLE));
        JsonObject handIn = held("FeedBacks", "Workid", "4");
        // Marking sets the hand-in's Status to 1.
        assertEquals(1, handIn.get("Status").getAsInt());
        // The saved marked file holds all four strokes, the student's and the teacher's.
        assertEquals(4, strokes(handIn.get("AuditPath").getAsString()));

        // The student logs in afresh and sees the marked state in the list.
        switchTo("student2");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(screen(), "课后练习：分数加减") != null));
        assertTrue(rowTexts(screen(), "课后练习：分数加减").contains("已批改"));
        tap(row(screen(), "课后练习：分数加减"));
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkViewActivity.class));
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().contains("课后练习：分数加减") && driver.texts().contains("1/1")));
    }

    // ---- J64 teacher: answer a question with a drawing; the student sees the answer

    @Test
    public void teacherAnswersQuestionAndStudentSeesIt() throws Exception {
        openHomework("teacher1");
        driver.click("难题");
        assertTrue(driver.waitFor(20000, () -> AppDriver.findText(tab(2), "这道应用题怎么列式？") != null));
        tap(row(tab(2), "这道应用题怎么列式？"));
        assertTrue(driver.waitForActivity(20000, HqTeacherQuestionAnswerActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "1/1"));
        // Only one finger stroke is drawn, so the saved answer holds one stroke.
        stroke(board());
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(30000, HqTeacherHomeworkActivity.class));
        assertEquals("提交完成", ShadowToast.getTextOfLatestToast());
        // The row is captured once; the wait then watches its cover turn visible.
        View answered = row(tab(2), "这道应用题怎么列式？");
        assertTrue(driver.waitFor(5000, () -> answered.findViewById(R.id.iv_cover).getVisibility() == View.VISIBLE));
        JsonObject q = held("Questions", "Content", "这道应用题怎么列式？");
        assertEquals(1, q.get("Status").getAsInt());
        assertEquals(1, strokes(q.get("AnswerPath").getAsString()));

        switchTo("student1");
        // The answered question is found through the history reached by menu item 1.
        shadowOf(driver.top()).clickMenuItem(1);
        assertTrue(driver.waitForActivity(20000, HqStudentHomeworkHistoryActivity.class));
        assertTrue(driver.waitForText(20000, "这道应用题怎么列式？"));
        tap(row(screen(), "这道应用题怎么列式？"));
        assertTrue(driver.waitForActivity(20000, HqStudentQuestionViewActivity.class));
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().contains("这道应用题怎么列式？") && driver.texts().contains("1/1")));
    }

    // ---- helpers

    /** From the start as the user: the apps tab, then 作业. */
    private void openHomework(String user) {
        // The role follows from the name's prefix; it picks the password and the expected home
        // screen.
        boolean teacher = user.startsWith("teacher");
        driver.launchAs(user, teacher ? "teacher123" : "student123");
        // Logging in is given up to 60 seconds.
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        ((ViewGroup) driver.top().findViewById(com.talrara.heqia.client.R.id.bottombar)).getChildAt(1).performClick();
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "作业"));
        driver.click("作业");
        // Teachers land on the tabbed home, students on the homework list.
        assertTrue(driver.waitForActivity(20000, teacher ? HqTeacherHomeworkActivity.class : HqStudentHomeworkListActivity.class));
    }

    /** Leaves the program and starts it again as another user. */
    private void switchTo(String user) {
        // The old driver is closed before a new one is built and logs in as the other user.
        driver.close();
        driver = new AppDriver();
        openHomework(user);
    }

    /** A tap, no sooner after the last one than the program's guard against double taps lets through. */
    private void tap(View v) {
        // The wait ends as soon as more than 1100 ms have passed since the last tap, at most 2
        // seconds.
        driver.waitFor(2000, () -> System.currentTimeMillis() - lastTap > 1100);
        // performClick returns false when the view has no click listener, so tapping a view with
        // none fails the test.
        assertTrue(v.performClick());
        lastTap = System.currentTimeMillis();
        // One step lets the click's work run before the caller waits on its result.
        driver.step();
    }

    private View screen() {
        // The decor view spans the whole window of the top screen.
        return driver.top().getWindow().getDecorView();
    }

    /** A tab page of the teacher's homework home: 0 arrange, 1 check, 2 Q&A. */
    private View tab(int i) {
        // getFFragments is indexed 0 to 2 as listed above; the tab's root view is its fragment's
        // view.
        return ((HqTeacherHomeworkActivity) driver.top()).getFFragments()[i].getView();
    }

    /** The list row (the clickable view) in the scope that shows the text. */
    private View row(View scope, String text) {
        // findText returns null when the text is not shown, which fails with the text as message.
        View v = AppDriver.findText(scope, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * Returns the visible, non-empty texts of the row in depth-first order.
     */
    private List<String> rowTexts(View scope, String text) {
        List<String> out = new ArrayList<>();
        texts(row(scope, text), out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A hidden view is skipped with its whole subtree, and empty text views add nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private View day(int d) {
        return day(screen(), d);
    }

    /** The day of the month the calendar in the scope shows. */
    private static View day(View scope, int d) {
        // The first ViewPager found depth-first in the scope is taken as the calendar's months.
        ViewPager months = find(scope, ViewPager.class);
        for (int i = 0; i < months.getChildCount(); i++)
            if (months.getChildAt(i).getLeft() == months.getScrollX()) {
                // The day is found by its number as text, for example "5", only inside the month
                // showing.
                View v = AppDriver.findText(months.getChildAt(i), String.valueOf(d));
                if (v != null) return v;
            }
        // Thrown when no shown month has the day, failing the test.
        throw new AssertionError("no day " + d);
    }

    /** Whether the day is marked as one with items. */
    private static boolean dotted(View day) {
        CharSequence t = ((TextView) day).getText();
        // A day counts as marked when its text is a Spanned carrying at least one DotSpan.
        return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), DotSpan.class).length > 0;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> cls) {
        // Depth-first search: the view itself first, then each child subtree in order; null when
        // nothing matches.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    private QhNoteDrawingBoard board() {
        // The drawing board is the inner board of the view that also shows the background picture.
        return ((QhNoteDrawingBoardWithBgImg) driver.top().findViewById(R.id.drawboard)).GetDrawingBoard();
    }

    /** One stroke of a finger across the board. */
    private void stroke(View board) {
        // All events share the same down time; each move is 20 ms later than the last.
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // Each move steps by 20 and 15; at i = 8 it reaches (200, 180), where the up event also
        // lands at 200 ms.
        for (int i = 1; i <= 8; i++) board.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 40 + i * 20, 60 + i * 15, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 180, 0));
        // One step lets the board take in the finished stroke.
        driver.step();
    }

    /** The pen switched on and paired from the screen's pen button, then one stroke of it. */
    private void penStroke(View penButton, Class<? extends Activity> screen) {
        // The name is what the connect screen lists and what the test clicks.
        shadowOf(pen).setName("点阵笔");
        BlePen.switchOn(pen);
        tap(penButton);
        assertTrue(driver.waitForActivity(10000, QhBleDeviceConnectActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "点阵笔"));
        driver.click("点阵笔");
        assertTrue(driver.waitForText(10000, "笔已连接"));
        // Going back from the connect screen returns to the writing or checking screen given as
        // screen.
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, screen));
        // Ten points step by 300 and 400 from the pen-down point; at i = 10 they reach (4000,
        // 5000), where the pen lifts.
        BlePen.penDown(1000, 1000, 600);
        for (int i = 1; i <= 10; i++) BlePen.point(1000 + i * 300, 1000 + i * 400, 600);
        BlePen.penUp(4000, 5000);
    }

    /** A picture in the album (the album picker stand-in returns the paths it is given). */
    private File picture(String name) throws Exception {
        // The file goes in the app's cache directory, so the app can read it by path.
        File f = new File(driver.app.getCacheDir(), name);
        // A 60 by 40 yellow bitmap; PNG is lossless, so the quality of 100 has no effect.
        Bitmap bm = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The item of the homework server's store (Works, FeedBacks, Questions) whose key has the value. */
    private static JsonObject held(String section, String key, String value) {
        // The first item whose key has the value as a string wins; a linear scan over the section.
        for (JsonElement e : Stub.start().homework().getAsJsonArray(section))
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    /** The strokes on all pages of the note file the stub keeps at this path. */
    private static int strokes(String path) throws Exception {
        // The file is fetched from the stub's address plus the path into a temp file, since
        // QhNoteFile reads from a path.
        File f = File.createTempFile("held", ".cw");
        try (InputStream in = new URL(Stub.url() + path).openStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int n = 0;
        // Lines are summed over every page, so strokes count wherever they were drawn.
        for (QhNotePage page : QhNoteFile.FromFile(f.getPath()).GetPages()) n += page.getLines().size();
        return n;
    }
}
