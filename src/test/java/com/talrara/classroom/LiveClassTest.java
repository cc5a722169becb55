package com.talrara.classroom;

import blepen.BlePen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.talrara.classroom.admin.HqLiveBuildActivity;
import com.talrara.classroom.admin.HqLiveEditActivity;
import com.talrara.classroom.classes.HqLiveDataProvider;
import com.talrara.heqia.Stub;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.microclasslive.classes.QhNoteLiveTextMsg;
import com.talrara.microclasslive.controls.HqLiveDocListView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Live classes from the apps tab against the stub server and its class relay, on a tall screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class LiveClassTest extends ClassroomScreens {

    /** J52: a student's lives with their details; a finished one can't be attended. */
    @Test
    public void studentSeesLivesAndCannotAttendAFinishedOne() {
        openApp("student1", "student123", "直播课堂");
        assertTrue(driver.waitForActivity(10000, HqLiveListActivity.class));
        see("古诗鉴赏");
        see("分数的加减");
        driver.click("分数的加减");
        assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
        see("同分母分数加减法");
        assertFalse(driver.top().findViewById(R.id.btn_starttutor).isEnabled());
        assertEquals("已结束", ((android.widget.TextView) driver.top().findViewById(R.id.btn_starttutor)).getText().toString());
    }

    /** J52: the administrator finishes a live in progress. */
    @Test
    public void adminFinishesALive() {
        openApp("admin", "admin123", "直播管理");
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        see("汉字书写");
        driver.click("汉字书写");
        assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
        driver.click("结束");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        assertTrue(stubLives().toString(), stubLives().contains("汉字书写/Done"));

        // the list turned comes back as the administrator's, with its button to arrange a live; pulled, it shows the lives
        driver.stack.get(driver.stack.size() - 1).recreate();
        driver.settle();
        driver.step();
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.fab).getVisibility());
        ((SmartRefreshLayout) driver.top().findViewById(R.id.refreshlayout)).autoRefresh();
        see("古诗鉴赏");
    }

    /** J53: the administrator arranges a live (info, teacher, done) after an empty name is refused, edits it, deletes it. */
    @Test
    public void adminArrangesEditsAndDeletesALive() {
        openApp("admin", "admin123", "直播管理");
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        see("古诗鉴赏");
        driver.top().findViewById(R.id.fab).performClick();
        assertTrue(driver.waitForActivity(10000, HqLiveBuildActivity.class));
        // the screen turned while a name is typed comes back with the name; leaving it returns to the list
        type(R.id.et_classname, "成语故事");
        driver.stack.get(driver.stack.size() - 1).recreate();
        driver.step();
        assertEquals("成语故事", ((EditText) driver.top().findViewById(R.id.et_classname)).getText().toString());
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        driver.top().findViewById(R.id.fab).performClick();
        assertTrue(driver.waitForActivity(10000, HqLiveBuildActivity.class));
        driver.click("下一步");
        assertEquals("请填写直播名称", ShadowToast.getTextOfLatestToast());
        type(R.id.et_classname, "成语故事");
        type(R.id.et_classdesc, "讲成语故事");
        driver.click("下一步");
        driver.top().findViewById(R.id.pnl_add_teacher).performClick();
        pick("所有联系人", "实验学校", "教师组", "王老师");
        see("teacher1");
        driver.click("下一步");
        View steps = driver.top().findViewById(R.id.pnl_nav);
        assertTrue(ShadowToast.getTextOfLatestToast(), driver.waitFor(10000, () -> steps.getVisibility() == View.GONE));
        driver.click("完成");
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        see("成语故事");

        driver.click("成语故事");
        assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
        see("讲成语故事");
        driver.click("编辑");
        assertTrue(driver.waitForActivity(10000, HqLiveEditActivity.class));
        type(R.id.et_classname, "寓言故事");
        driver.click("下一步");
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        see("寓言故事");

        driver.click("寓言故事");
        assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
        driver.click("删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(10000, HqLiveAdminListActivity.class));
        List<String> lives = stubLives();
        assertTrue(lives.toString(), lives.contains("古诗鉴赏/Ready") && !lives.toString().contains("寓言故事"));
    }

    /**
     * J54: a student attends 英语听力 given from a teacher's device in the room of the class relay: the teacher's
     * strokes and turned page show, a classmate's message runs along the top, the student's message reaches the teacher.
     */
    @Test
    public void studentAttendsALiveFromATeachersDevice() {
        RelayDevice teacher = RelayDevice.teacher("6a1f0c2e-live-0003", "teacher1", "王老师");
        RelayDevice classmate = null;
        try {
            openApp("student1", "student123", "直播课堂");
            openClass("英语听力", "王老师");
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            driver.click("开始辅导");
            assertTrue(driver.waitForActivity(10000, HqStudentClassLiveActivity.class));
            HqStudentClassLiveActivity room = (HqStudentClassLiveActivity) driver.top();
            assertTrue(driver.waitFor(20000, () -> teacher.heard("OnUserLogin", "student1")));
            see("辅导老师: 王老师");
            // the socket connected only once the voice (the IceLink stand-in) reported itself connected
            assertTrue(room.getFStudentLiveFragment().IsVoiceConnected());

            teacher.teacher().SendStartCmd();
            teacher.teacher().SendLine(RelayDevice.stroke(12));
            assertTrue(driver.waitFor(10000, () -> room.getFStudentLiveFragment().GetCurrentPage().getLines().size() == 1));
            teacher.teacher().SendTurnPageCmd();
            assertTrue(driver.waitFor(10000, () -> room.getFStudentLiveFragment().GetCurrentPage().getLines().isEmpty()));

            RelayDevice other = classmate = RelayDevice.student("6a1f0c2e-live-0003", "student2", "张华");
            assertTrue(driver.waitFor(10000, () -> other.count("OnClassInfoChanged") > 0));
            other.student().SendTextMsg("大家好", "张华", "[all]");
            see("张华: 大家好");

            type(R.id.et_text, "老师好");
            driver.click("发送");
            // the teacher hears the classmate's message and then this one
            assertTrue(driver.waitFor(10000, () -> teacher.count("OnTextMsgReceived") == 2));
            QhNoteLiveTextMsg msg = (QhNoteLiveTextMsg) teacher.last("OnTextMsgReceived")[0];
            assertEquals("老师好", msg.getTextMsg());
            assertEquals("student1", msg.getFrom());
        } finally {
            teacher.close();
            if (classmate != null) classmate.close();
        }
    }

    /**
     * J55: the teacher gives 古诗鉴赏 to a student's device in the room: the student shows as online, strokes by touch
     * and by pen and the pages of the live's document reach the device (and one who comes late), finishing ends the class.
     */
    @Test
    public void teacherGivesALiveToAStudentsDevice() {
        RelayDevice pupil = RelayDevice.student("6a1f0c2e-live-0001", "student1", "李明");
        RelayDevice latecomer = null;
        try {
            openApp("teacher1", "teacher123", "直播课堂");
            openClass("古诗鉴赏", "王老师");
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            driver.click("开始辅导");
            assertTrue(driver.waitForActivity(10000, HqTeacherClassLiveActivity.class));
            HqTeacherClassLiveActivity room = (HqTeacherClassLiveActivity) driver.top();
            see("学生:李明");
            assertTrue(driver.waitFor(10000, () -> pupil.heard("OnUserLogin", "teacher1") && pupil.count("OnFirstPageReady") > 0));

            draw(room, find(room.getWindow().getDecorView(), QhNoteDrawingBoard.class));
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 1));
            pairPen(room, R.id.iv_ble_connect);
            penStroke();
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 2));
            // a stroke that the pen leaves where it last touched ends too
            BlePen.penDown(1000, 1000, 600);
            BlePen.point(2000, 2000, 600);
            BlePen.penUp(2000, 2000);
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 3));

            room.findViewById(R.id.btn_documents).performClick();
            settle(room.getWindow().getDecorView());
            see("古诗三首.pdf");
            driver.click("古诗三首.pdf");
            see("1/2");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnGetImageRes") == 1));
            room.findViewById(R.id.img_arrright).performClick();
            see("2/2");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnGetImageRes") == 2));
            // a student who comes late is shown the page as it is now
            RelayDevice late = latecomer = RelayDevice.student("6a1f0c2e-live-0001", "student2", "张华");
            assertTrue(driver.waitFor(10000, () -> late.count("OnGetImageRes") == 1));
            see("学生人数:2");

            settle(room.getWindow().getDecorView());
            room.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            see("已结束");
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayEnd") == 1));
            assertTrue(stubLives().contains("古诗鉴赏/Done"));
        } finally {
            pupil.close();
            if (latecomer != null) latecomer.close();
        }
    }

    /** Stands in for the gallery: answers with the picture of picked, as a plain path or as a file: Uri. */
    public static class Gallery extends Activity {
        static File picked;
        static boolean asFileUri;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setResult(RESULT_OK, new Intent().setData(asFileUri ? Uri.fromFile(picked) : Uri.parse(picked.getPath())));
            finish();
        }
    }

    /**
     * J55: during 英语听力 the teacher adds a document of the net disk and a picture of the gallery; the picture's page
     * reaches a student's device; leaving the live, the stub has the teacher's entry and exit.
     */
    @Test
    public void teacherAddsDocumentsDuringALive() throws Exception {
        RelayDevice pupil = RelayDevice.student("6a1f0c2e-live-0003", "student1", "李明");
        try {
            openApp("teacher1", "teacher123", "直播课堂");
            openClass("英语听力", "王老师");
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            driver.click("开始辅导");
            assertTrue(driver.waitForActivity(10000, HqTeacherClassLiveActivity.class));
            HqTeacherClassLiveActivity room = (HqTeacherClassLiveActivity) driver.top();
            assertTrue(driver.waitFor(10000, () -> pupil.heard("OnUserLogin", "teacher1") && pupil.count("OnFirstPageReady") > 0));

            find(room.findViewById(R.id.btn_add), FloatingActionButton.class).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_add_netdisk, 0);
            assertTrue(driver.waitForActivity(10000, HqSelectFilesActivity.class));
            driver.settle();
            see("教学资料");
            driver.click("教学资料");
            see("第一单元.pdf");
            driver.click("第一单元.pdf");
            driver.top().findViewById(com.talrara.heqia.R.id.btnok).performClick();
            assertTrue(driver.waitForActivity(10000, HqTeacherClassLiveActivity.class));
            HqLiveDocListView docs = room.findViewById(R.id.tutor_doclist);
            assertTrue(driver.waitFor(10000, () -> texts(docs).contains("第一单元.pdf")));

            Gallery.picked = File.createTempFile("photo", ".png");
            try (InputStream in = new URL(Stub.url() + "/files/icon.png").openStream()) {
                Files.copy(in, Gallery.picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            ComponentName gallery = new ComponentName(driver.app, Gallery.class);
            shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(gallery);
            IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
            pick.addDataType("image/*");
            shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
            find(room.findViewById(R.id.btn_add), FloatingActionButton.class).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_add_image, 0);
            assertTrue(driver.waitFor(10000, () -> texts(docs).contains(Gallery.picked.getName())));

            room.findViewById(R.id.btn_documents).performClick();
            settle(room.getWindow().getDecorView());
            driver.click(Gallery.picked.getName());
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnGetImageRes") == 1));

            // a gallery that answers with a file: Uri: that picture is added too
            File first = Gallery.picked;
            Gallery.picked = File.createTempFile("photo", ".png");
            Files.copy(first.toPath(), Gallery.picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Gallery.asFileUri = true;
            find(room.findViewById(R.id.btn_add), FloatingActionButton.class).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_add_image, 0);
            assertTrue(driver.waitFor(10000, () -> texts(docs).contains(Gallery.picked.getName())));

            settle(room.getWindow().getDecorView());
            room.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_back).performClick();
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            List<Integer> entered = new ArrayList<>();
            boolean[] asking = {false};
            // the exit is sent as the screen closes: ask again until the teacher's trace holds two entries
            driver.waitFor(10000, () -> {
                if (entered.size() >= 2) return true;
                if (!asking[0]) {
                    asking[0] = true;
                    HqLiveDataProvider.Companion.getInstance().GetLiveTrace("6a1f0c2e-live-0003", (list, err) -> {
                        entered.clear();
                        list.stream().filter(t -> t.getUser().equals("teacher1")).forEach(t -> entered.add(t.getStatus()));
                        asking[0] = false;
                        return Unit.INSTANCE;
                    });
                }
                return false;
            });
            // started by entering, then left
            assertEquals(List.of(2, 1), entered);
        } finally {
            pupil.close();
        }
    }

    /**
     * J55 on a phone-sized screen turned to landscape while giving 英语听力: the teacher's screen handles the turn itself
     * and keeps its class connection; a stroke drawn after turning shows on its board and reaches the student's device.
     */
    @Test
    public void teacherTurnsThePhoneDuringALive() {
        RelayDevice pupil = RelayDevice.student("6a1f0c2e-live-0003", "student1", "李明");
        try {
            openApp("teacher1", "teacher123", "直播课堂");
            openClass("英语听力", "王老师");
            assertTrue(driver.waitForActivity(10000, HqLiveDetailsActivity.class));
            // the class screen opens on Robolectric's default phone-sized screen (the lists before were shown whole)
            RuntimeEnvironment.setQualifiers("w320dp-h470dp");
            driver.click("开始辅导");
            assertTrue(driver.waitForActivity(10000, HqTeacherClassLiveActivity.class));
            HqTeacherClassLiveActivity room = (HqTeacherClassLiveActivity) driver.top();
            assertTrue(driver.waitFor(10000, () -> pupil.heard("OnUserLogin", "teacher1") && pupil.count("OnFirstPageReady") > 0));

            // the turn, delivered as Android delivers it to a screen that declares the changes it handles
            RuntimeEnvironment.setQualifiers("+land");
            driver.stack.get(driver.stack.size() - 1).configurationChange();
            driver.step();
            assertSame(room, driver.top());
            draw(room, find(room.getWindow().getDecorView(), QhNoteDrawingBoard.class));
            assertEquals(1, room.getFTeacherLiveFragment().GetCurrentPage().getLines().size());
            assertTrue(driver.waitFor(10000, () -> pupil.count("OnPlayLine") == 1));
            assertEquals(1, pupil.count("OnUserLogin"));
        } finally {
            pupil.close();
        }
    }

    /** The lives (name/status) the stub now gives the user, as the list screens ask for them. */
    private List<String> stubLives() {
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        HqLiveDataProvider.Companion.getInstance().GetStudentLives(0, (list, err) -> {
            list.forEach(l -> names.add(l.getName() + "/" + l.getStatus()));
            done[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(driver.waitFor(10000, () -> done[0]));
        return names;
    }
}
