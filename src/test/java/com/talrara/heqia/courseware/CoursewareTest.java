package com.talrara.heqia.courseware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.heqia.ui.activity.HqUserInfoActivity;
import com.talrara.heqia.weclass.HqWeClassNewActivity;
import com.talrara.heqia.weclass.HqWeClassPlayActivity;
import com.talrara.hqcommon.HqBaseFragmentV4;
import com.talrara.webapi.HqWebApiBase;
import android.net.Uri;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J41–J45: the courseware app 课件 of teacher1, from the apps tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CoursewareTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void close() {
        driver.close();
    }

    /** Starts as teacher1 and opens 课件 from the apps tab. */
    private void open() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForText(60000, "课件"));
        driver.click("课件");
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
    }

    private void see(String... texts) {
        assertTrue(Arrays.toString(texts) + " not in " + driver.texts(),
            driver.waitFor(20000, () -> driver.texts().containsAll(Arrays.asList(texts))));
    }

    private void toast(String text) {
        assertTrue(text + ", not " + ShadowToast.getTextOfLatestToast(), driver.waitFor(20000, () -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static EditText field(AlertDialog dialog, int id, String text) {
        EditText e = dialog.findViewById(id);
        if (text != null) e.setText(text);
        return e;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The action bar item of this id, as a tap on it. */
    private void menu(int id) {
        for (Fragment f : ((AppCompatActivity) driver.top()).getSupportFragmentManager().getFragments()) {
            Toolbar bar = f instanceof HqBaseFragmentV4 ? ((HqBaseFragmentV4) f).GetActionBar() : null;
            if (bar != null && bar.getMenu().findItem(id) != null) {
                bar.getMenu().performIdentifierAction(id, 0);
                driver.step();
                return;
            }
        }
        fail("no menu item " + id);
    }

    /** A tap on the text in the popup window shown last. */
    private void popup(String text) {
        driver.step();
        View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        driver.step();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The new-courseware dialog of 我的课件 filled in and confirmed: the micro class screen opens. */
    private HqWeClassNewActivity newMicroClass(String title, String grade, String subject) {
        driver.top().findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog, R.id.et_title, title);
        field(dialog, R.id.et_grade, grade);
        field(dialog, R.id.et_subject, subject);
        confirm(dialog);
        assertTrue(driver.waitForActivity(20000, HqWeClassNewActivity.class));
        return (HqWeClassNewActivity) driver.top();
    }

    /** Opens a courseware of the market from its list. */
    private void details(String name) {
        driver.click("课件广场");
        see(name);
        driver.click(name);
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));
    }

    /** J41: the market by grade and by subject, and searched by name. */
    @Test
    public void marketByGradeSubjectAndSearch() {
        open();
        driver.click("课件广场");
        see("静夜思", "分数的认识", "字母歌");

        menu(101);
        EditText search = driver.top().findViewById(R.id.et_search);
        search.setText("静夜");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.waitFor(20000, () -> driver.texts().contains("静夜思") && !driver.texts().contains("分数的认识")));
        driver.top().onBackPressed();
        see("静夜思", "分数的认识");

        View grade = driver.top().findViewById(R.id.pnl_grade);
        assertTrue(driver.waitFor(20000, grade::hasOnClickListeners));
        driver.click("全部年级");
        popup("三年级");
        assertTrue(driver.waitFor(20000, () -> driver.texts().containsAll(Arrays.asList("三年级", "分数的认识", "字母歌")) && !driver.texts().contains("静夜思")));
        driver.click("全部科目");
        popup("数学");
        assertTrue(driver.waitFor(20000, () -> driver.texts().contains("分数的认识") && !driver.texts().contains("字母歌")));
    }

    /** J41, J45: a courseware's details, its author's works, and its download, which plays. */
    @Test
    public void detailsAuthorAndDownload() {
        open();
        details("静夜思");
        see("静夜思", "简介：古诗朗读与书写", "作者：王老师");
        driver.click("作者：王老师");
        assertTrue(driver.waitForActivity(20000, HqUserInfoActivity.class));
        driver.click("查看课件");
        assertTrue(driver.waitForActivity(20000, HqUserCourseWareListActivity.class));
        see("王老师作品", "静夜思", "分数的认识");
        assertFalse(driver.texts().contains("字母歌"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));

        driver.click("播放");
        assertTrue(driver.waitForActivity(20000, HqWeClassPlayActivity.class));
        see("静夜思");
    }


    /** Its owner, admin, removes a courseware from the market with their own login, over the web API. */
    private static void deleteAsAdmin(int id) throws Exception {
        String token = call("User", "Login", "{\"name\":\"admin\",\"pass\":\"admin123\",\"code\":\"" + Stub.ENTERPRISE + "\"}", "")
            .getAsJsonObject().get("Token").getAsString();
        assertEquals("true", call("Course", "DeleteMyCourses", "{\"id\":" + id + "}", token).toString());
    }

    /** One web API call as the clients make it: the query XOR-encrypted with the default key; its RetObject. */
    private static JsonElement call(String module, String func, String args, String token) throws Exception {
        String query = "m=" + module + "&f=" + func + "&a=" + Uri.encode(args) + "&t=" + token;
        HttpURLConnection c = (HttpURLConnection) new URL(Stub.url() + "/api/?"
            + Uri.encode(HqWebApiBase.Companion.Encrypt("YOUR_DEFAULT_API_KEY", query))).openConnection();
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject reply = new JsonParser().parse(in).getAsJsonObject();
            assertTrue(reply.toString(), reply.get("Result").getAsBoolean());
            return new JsonParser().parse(reply.get("RetObject").getAsString());
        }
    }
}
