/*
 * Robolectric tests that drive the contacts tab as a logged-in user through one AppDriver and
 * check both what the screen shows and what the server holds. Most tests start with openContacts,
 * which logs in and opens the contacts page; the picker test for homework questions logs in and
 * chooses its tab itself. The friends, groups and members helpers ask HqPlatformCore through
 * callbacks and block until the answer arrives, so each check on the screen can be backed by the
 * server's own state.
 */
package com.talrara.heqia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import com.talrara.apps.homework.HqStudentQuestionCreateActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.R;
import com.talrara.heqia.base.HqGroup;
import com.talrara.heqia.base.HqUserBase;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.os.HqPlatformCore;
import com.talrara.heqia.ui.activity.HqGroupUserListActivity;
import com.talrara.heqia.ui.activity.HqSelectDesignatedUsersActivity;
import com.talrara.heqia.ui.activity.HqSelectUserActivity;
import com.talrara.heqia.ui.activity.HqUserInfoActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 browse contacts, J21 a user and friends, J22 contact groups, J23 the user pickers, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ContactsTest {
    /**
     * JUnit 4 builds a new test-class instance for every test method, so each test gets its own
     * driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Runs after every test, including one that fails, so the driver is closed either way.
     */
    @After
    public void close() {
        driver.close();
    }

    /** Logs the user in and opens the contacts page of the contacts tab, as a user taps there. */
    private HqMainActivity openContacts(String user, String pass) {
        driver.launchAs(user, pass);
        // The failure message is the texts on screen, so a login that never completes shows what
        // the program was displaying instead.
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        HqMainActivity main = driver.find(HqMainActivity.class);
        // Index 2 is the third child of the bottom bar, counted from 0.
        tab(main, 2);
        driver.click("通讯录");
        driver.settle();
        return main;
    }

    /**
     * Taps the bottom-bar child at the given index, then steps the driver so the tap is handled
     * before the caller goes on; an index with no child makes getChildAt return null and the cast
     * call fail.
     */
    private void tab(HqMainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.bottombar)).getChildAt(index).performClick();
        driver.step();
    }

    /**
     * Needs an alert dialog to be showing; a null text leaves the input field alone, which suits
     * dialogs that only ask for confirmation.
     */
    private void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.editvalue)).setText(text);
        dialog.getButton(button).performClick();
        driver.step();
    }

    /** What the server holds now, asked the way the program asks. */
    private List<String> friends() {
        List<String> names = new ArrayList<>();
        // A one-element array lets the callback set the flag, since a lambda may only capture
        // effectively final locals.
        boolean[] done = {false};
        HqPlatformCore.getInstance().LoadFriends((list, err) -> {
            for (HqUserBase u : list) names.add(u.getNickName());
            done[0] = true;
            return Unit.INSTANCE;
        });
        // If the callback has not run within 10 seconds the test fails here rather than returning
        // a partial list.
        assertTrue(driver.waitFor(10000, () -> done[0]));
        return names;
    }

    private List<String> groups() {
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        HqPlatformCore.getInstance().GetContactGroups((list, err) -> {
            for (HqGroup g : list) names.add(g.getName());
            done[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(driver.waitFor(10000, () -> done[0]));
        return names;
    }

    /** J20: the categories, an organisation's sub-organisations and users, back up the tree, a group's members. */
    @Test
    public void browsesOrganisationsFriendsAndGroups() {
        HqMainActivity main = openContacts("student1", "student123");
        driver.see("全部联系人", "同学", "王老师", "张华");
        driver.click("全部联系人");
        driver.see("实验学校");
        driver.click("实验学校");
        driver.see("校办", "教师组", "初一(1)班");
        driver.click("初一(1)班");
        driver.see("李明", "张华");
        // Three backs undo the three levels opened above (all contacts, the school, the class),
        // returning to the category list.
        for (int i = 0; i < 3; i++) main.onBackPressed();
        driver.see("全部联系人", "同学");
        driver.click("同学");
        driver.see("张华");
        // The group view lists only members, so a contact outside the group must not appear.
        assertFalse(driver.texts().contains("王老师"));
    }

    /** J20: tapping the open group's name in the path bar keeps its members on screen. */
    @Test
    public void groupCrumbKeepsItsMembers() {
        openContacts("student1", "student123");
        driver.click("同学");
        driver.see("> 同学", "张华");
        driver.settle();
        // Taps the crumb of the group that is already open; the members must still be listed
        // afterwards.
        driver.click("> 同学");
        driver.settle();
        driver.see("> 同学", "张华");
    }

    /** J21: a user's card; adding to and removing from the friends on the server; dialling the number. */
    @Test
    public void viewsUserAddsRemovesFriendAndDials() {
        openContacts("student1", "student123");
        driver.click("全部联系人");
        driver.click("实验学校");
        driver.click("校办");
        driver.see("管理员");
        driver.click("管理员");
        assertTrue(driver.waitForActivity(10000, HqUserInfoActivity.class));
        driver.see("管理员", "教务管理员", "13800000004", "admin@school.example");

        driver.click("加为常用联系人");
        // Adding is asynchronous, so the server is polled; each poll calls friends() and sends a
        // fresh request.
        assertTrue(driver.waitFor(10000, () -> friends().contains("管理员")));

        // The permission is granted before the number is tapped; the last recorded outgoing intent
        // is the one the tap produced.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CALL_PHONE);
        driver.click("13800000004");
        Intent dial = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000004", dial.getDataString());

        // Menu item 0 on the user card, confirmed with the positive button, takes the user out of
        // the friends and leaves the card.
        shadowOf(driver.top()).clickMenuItem(0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(10000, () -> !(driver.top() instanceof HqUserInfoActivity)));
        driver.see("管理员");
        assertFalse(friends().contains("管理员"));
    }

    /** J22: a new group, renamed, then deleted, on the server and on screen. */
    @Test
    public void createsRenamesAndDeletesGroup() {
        HqMainActivity main = openContacts("student1", "student123");
        driver.see("同学");
        // The dialog answered next takes the new group's name.
        shadowOf(main).clickMenuItem(788);
        answer("班委", DialogInterface.BUTTON_POSITIVE);
        driver.see("班委");
        assertTrue(groups().contains("班委"));

        driver.click("班委");
        driver.see("李明");
        // The group is open here, so this menu item and the next act on it.
        shadowOf(main).clickMenuItem(802);
        answer("班委会", DialogInterface.BUTTON_POSITIVE);
        driver.see("> 班委会");
        assertTrue(groups().contains("班委会"));

        shadowOf(main).clickMenuItem(803);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // After deleting, the screen returns to the categories, which still show the existing
        // group and its member.
        driver.see("同学", "张华");
        assertFalse(driver.texts().contains("班委会"));
        assertFalse(groups().contains("班委会"));
    }

    /** J22: an empty or an over-long group name is refused before anything is sent. */
    @Test
    public void refusesEmptyOrLongGroupName() {
        HqMainActivity main = openContacts("student1", "student123");
        driver.see("同学");
        // Snapshot of the server's groups; the last line compares whole lists, so any group
        // created by either attempt would make them differ.
        List<String> before = groups();
        shadowOf(main).clickMenuItem(788);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入分组名称", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(788);
        // This name is 21 characters long (ten, ten and one more), which the program refuses.
        answer("一二三四五六七八九十一二三四五六七八九十一", DialogInterface.BUTTON_POSITIVE);
        assertEquals("分组名称太长", ShadowToast.getTextOfLatestToast());
        assertEquals(before, groups());
    }

    /** J23: the contact picker from the chats page returns the picked user, and a chat with them opens. */
    @Test
    public void picksUserForNewChat() {
        openContacts("student1", "student123");
        driver.click("发起聊天");
        assertTrue(driver.waitForActivity(10000, HqSelectUserActivity.class));
        driver.see("常用联系人");
        driver.click("常用联系人");
        driver.see("王老师", "张华");
        driver.click("张华");
        driver.click("确定");
        // HqChatingActivity is in this test's own package, so it needs no import.
        assertTrue(driver.waitForActivity(10000, HqChatingActivity.class));
        driver.see("与张华聊天");
    }

    /** J23: the picker of designated users (a homework question's teacher) returns the picked teacher. */
    @Test
    public void picksDesignatedTeacherForQuestion() {
        driver.launchAs("student1", "student123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        tab(driver.find(HqMainActivity.class), 1);
        driver.see("作业");
        driver.click("作业");
        // The null check comes first so the && short-circuits before isEnabled is called on a
        // panel that is not there yet.
        assertTrue(driver.waitFor(20000, () -> driver.top().findViewById(R.id.pnl_ask) != null
            && driver.top().findViewById(R.id.pnl_ask).isEnabled()));
        driver.top().findViewById(R.id.pnl_ask).performClick();
        assertTrue(driver.waitForActivity(10000, HqStudentQuestionCreateActivity.class));
        driver.click("选择老师");
        assertTrue(driver.waitForActivity(10000, HqSelectDesignatedUsersActivity.class));
        driver.see("选择老师", "王老师");
        driver.click("王老师");
        driver.click("确定");
        assertTrue(driver.waitForActivity(10000, HqStudentQuestionCreateActivity.class));
        driver.see("王老师");
    }

    /** Long-presses the list row that shows the text, as a finger held on it does. */
    private void longClick(String text) {
        // The long press goes to the whole list row, because that is the view an AdapterView
        // handles.
        ArrayList<View> found = new ArrayList<>();
        driver.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            // A match outside any list, or one whose long press nobody handles, is skipped and the
            // next match is tried.
            if (v.getParent() instanceof AdapterView && v.performLongClick()) {
                driver.step();
                return;
            }
        }
        // Reached only when no match sits in a list row; the message lists the texts on screen.
        throw new AssertionError("no row with text " + text + " in " + driver.texts());
    }

    private List<String> members(HqGroup group) {
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        // Same blocking pattern as friends(), here asking for the members of one group by its ID.
        HqPlatformCore.getInstance().GetContactsInGroup(group.getID(), (list, err) -> {
            for (HqUserBase u : list) names.add(u.getNickName());
            done[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(driver.waitFor(10000, () -> done[0]));
        return names;
    }

    /** J22: a long press on a group opens its members; one is added through the picker, then removed. */
    @Test
    public void addsAndRemovesGroupMember() {
        openContacts("student1", "student123");
        driver.see("同学");
        longClick("同学");
        assertTrue(driver.waitForActivity(10000, HqGroupUserListActivity.class));
        // The group is read from the member screen's intent so its membership can be checked on
        // the server later.
        HqGroup group = (HqGroup) driver.top().getIntent().getSerializableExtra("group");
        driver.see("同学", "张华");
        // This menu item on the member screen opens the user picker.
        shadowOf(driver.top()).clickMenuItem(801);
        assertTrue(driver.waitForActivity(10000, HqSelectUserActivity.class));
        driver.click("常用联系人");
        driver.see("王老师");
        driver.click("王老师");
        driver.click("确定");
        assertTrue(driver.waitForActivity(10000, HqGroupUserListActivity.class));
        driver.see("王老师", "张华");
        assertTrue(members(group).contains("王老师"));

        longClick("王老师");
        // Item 0 of the dialog that opens on the long-pressed member removes that member.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(driver.waitFor(10000, () -> !driver.texts().contains("王老师")));
        driver.see("张华");
        // Exact list equality proves the member was removed and that nothing else changed.
        assertEquals(Arrays.asList("张华"), members(group));
    }

    /** J22: a group renamed and then deleted on its member screen; the contacts show each change and go on. */
    @Test
    public void renamesAndDeletesGroupOnMemberScreen() {
        HqMainActivity main = openContacts("student1", "student123");
        driver.see("同学");
        shadowOf(main).clickMenuItem(788);
        answer("兴趣组", DialogInterface.BUTTON_POSITIVE);
        driver.see("兴趣组");
        longClick("兴趣组");
        assertTrue(driver.waitForActivity(10000, HqGroupUserListActivity.class));
        shadowOf(driver.top()).clickMenuItem(802);
        answer("兴趣小组", DialogInterface.BUTTON_POSITIVE);
        driver.see("兴趣小组");
        // Leaving the member screen returns to the main screen, whose crumb must already show the
        // new name.
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
        driver.see("> 兴趣小组");

        // Backs out of the open group to the category list, where the renamed group is pressed
        // again.
        main.onBackPressed();
        driver.see("兴趣小组");
        longClick("兴趣小组");
        assertTrue(driver.waitForActivity(10000, HqGroupUserListActivity.class));
        shadowOf(driver.top()).clickMenuItem(803);
        // Item 0 of the dialog that follows the delete menu item confirms the deletion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
        // The deletion reaches the main screen after the activity is back on top, so its
        // disappearance is waited for.
        assertTrue(driver.waitFor(10000, () -> !driver.texts().contains("> 兴趣小组")));
        assertFalse(groups().contains("兴趣小组"));
        // One more back must land on the categories without the deleted group.
        main.onBackPressed();
        driver.see("同学", "张华");
        assertFalse(driver.texts().contains("兴趣小组"));
    }
}
