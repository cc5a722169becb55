package com.talrara.heqia.netdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import com.talrara.controls.hqwebgroup.ITommWebBrowser;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.client.HqEEApplicationEx;
import com.talrara.heqia.client.HqLoginActivity;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.client.HqSettingActivity;
import com.talrara.heqia.netdisk.dialogs.HqDeleteConfirmDialog;
import com.talrara.heqia.netdisk.dialogs.HqEditNodeNameDialog;
import com.talrara.heqia.netdisk.dialogs.HqNetDiskSearchActivity;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.heqia.netdisk.tasks.HqNetDiskDownloadUploadManager;
import com.talrara.heqia.netdisk.tasks.HqTaskStatus;
import com.talrara.heqia.netdisk.tasks.HqTaskType;
import com.talrara.heqia.ui.activity.HqAppRunActivity;
import io.github.yavski.fabspeeddial.FabSpeedDial;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J31–J40: teacher1 opens the net disk from the apps tab and works on the seeded tree of the stub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NetDiskTest {
    private AppDriver driver = new AppDriver();
    private final Path home = Stub.start().netDiskHome("teacher1");

    @After
    public void close() {
        driver.close();
    }

    /** J31: into a folder and back, by the back key and by the breadcrumb; a folder once loaded shows at once. */
    @Test
    public void browsesFoldersWithTheBreadcrumb() {
        openNetDisk();
        driver.click("教学资料");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "备课笔记.txt"));
        assertTrue(driver.texts().contains("> 教学资料"));
        assertFalse(driver.texts().contains("说明.txt"));
        driver.top().onBackPressed();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "说明.txt"));
        assertFalse(driver.texts().contains("> 教学资料"));
        driver.click("教学资料");
        assertTrue(driver.texts().toString(), driver.texts().contains("第一单元.pdf"));
        driver.click("根目录");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "照片"));
    }

    /** J32 */
    @Test
    public void searchFindsFilesByName() {
        openNetDisk();
        driver.click("搜索网盘文件");
        assertTrue(driver.waitForActivity(10000, HqNetDiskSearchActivity.class));
        ((SearchView) driver.top().findViewById(R.id.searchView)).setQuery("单元", false);
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "第一单元.pdf"));
        assertFalse(driver.texts().toString(), driver.texts().contains("说明.txt"));
    }

    /** J33 */
    @Test
    public void createsAndRenamesAFolder() {
        openNetDisk();
        newFolder("试卷");
        assertTrue(Files.isDirectory(home.resolve("试卷")));
        longTap("试卷");
        driver.click("重命名");
        enterName("期末试卷");
        assertTrue(driver.texts().toString(), driver.waitFor(10000,
            () -> driver.texts().contains("期末试卷") && Files.isDirectory(home.resolve("期末试卷"))));
        assertFalse(Files.exists(home.resolve("试卷")));
    }

    /** J33: an empty name is not sent; a name that the folder holds already is refused, and nothing changes. */
    @Test
    public void refusesEmptyAndClashingNames() throws IOException {
        openNetDisk();
        List<String> before = names();
        fab(R.id.menu_add_folder);
        enterName("");
        fab(R.id.menu_add_folder);
        enterName("照片");
        longTap("说明.txt");
        driver.click("重命名");
        enterName("备份");
        assertFalse(driver.waitFor(3000, () -> !names().equals(before)));
        assertTrue(driver.texts().contains("说明.txt"));
        assertEquals(1, driver.texts().stream().filter("照片"::equals).count());
    }

    /** J34 */
    @Test
    public void deletesASelectedFolder() {
        openNetDisk();
        newFolder("旧资料");
        longTap("旧资料");
        driver.click("删除");
        assertTrue(driver.waitForActivity(10000, HqDeleteConfirmDialog.class));
        assertTrue(driver.texts().toString(), driver.texts().contains("旧资料\r\n"));
        driver.click("确定");
        assertTrue(driver.texts().toString(), driver.waitFor(10000,
            () -> !driver.texts().contains("旧资料") && !Files.exists(home.resolve("旧资料"))));
    }

    /** J35: the target folder is picked in the folder chooser. */
    @Test
    public void movesAFolderIntoAnother() {
        openNetDisk();
        newFolder("归档");
        newFolder("草稿");
        longTap("草稿");
        driver.click("移动");
        assertTrue(driver.waitForActivity(10000, HqSelectFilesActivity.class));
        driver.settle();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "归档"));
        driver.click("归档");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "> 归档"));
        driver.click("确定");
        assertTrue(driver.waitForActivity(10000, HqNetDiskMainActivity.class));
        assertTrue(driver.texts().toString(), driver.waitFor(10000,
            () -> !driver.texts().contains("草稿") && Files.isDirectory(home.resolve("归档/草稿"))));
    }

    /** J36: a file picked in the system chooser goes up in the background, shows its progress in the task list, then in the folder. */
    @Test
    public void uploadsAPickedFile() throws IOException {
        openNetDisk();
        driver.click("照片");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "校园.png"));
        File file = localFile("春游.jpg", 10 << 20);
        pick(file);
        assertEquals("文件将在后台上传", ShadowToast.getTextOfLatestToast());
        tasks();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "春游.jpg"));
        assertTrue(driver.texts().toString(), driver.waitFor(10000,
            () -> driver.texts().stream().anyMatch(t -> t.matches("大小10.00 MB, 完成.*, 进度[1-9]\\d?%"))));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqNetDiskMainActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(30000, "春游.jpg"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(home.resolve("照片/春游.jpg")));
    }

    /** J36: files picked one right after another all go up; one that the server refuses shows as failed in the task list. */
    @Test
    public void uploadsFilesPickedOneAfterAnother() throws IOException {
        openNetDisk();
        driver.click("教学资料");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "课件"));
        File first = localFile("家长会.pptx", 2 << 20), second = localFile("座位表.xlsx", 1 << 20);
        pick(first);
        // a file named as a folder that the target holds
        pick(localFile("课件", 1 << 10));
        pick(second);
        Path dir = home.resolve("教学资料");
        assertTrue(driver.waitFor(60000, () -> dir.resolve("家长会.pptx").toFile().length() == 2 << 20
            && dir.resolve("座位表.xlsx").toFile().length() == 1 << 20));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(dir.resolve("家长会.pptx")));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(dir.resolve("座位表.xlsx")));
        tasks();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "课件"));
        assertEquals(R.drawable.imgerror, statusImage("课件"));
    }

    /** J37: a download paused in the task list goes on from where it stopped. */
    @Test
    public void downloadResumesAfterAPause() throws IOException {
        openNetDisk();
        driver.click("备份");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "资料包.bin"));
        longTap("资料包.bin");
        driver.click("下载");
        assertEquals("已加入1个下载任务", ShadowToast.getTextOfLatestToast());
        tasks();
        driver.click("下载");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "资料包.bin"));
        driver.click("资料包.bin");
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/资料包.bin");
        File part = new File(saved.getPath() + ".tmp");
        // the user waits until the paused download has stopped growing
        long[] seen = {-1, 0};
        assertTrue(driver.waitFor(20000, () -> {
            long now = System.currentTimeMillis();
            if (part.length() != seen[0]) {
                seen[0] = part.length();
                seen[1] = now;
            }
            return seen[0] > 0 && now - seen[1] > 1000;
        }));
        assertTrue(part.length() < 2 << 20);
        assertFalse(saved.exists());
        driver.click("资料包.bin");
        assertTrue(driver.texts().toString(), driver.waitFor(90000, () -> saved.length() == 2 << 20));
        assertArrayEquals(Files.readAllBytes(home.resolve("备份/资料包.bin")), Files.readAllBytes(saved.toPath()));
    }

    /** J38: an upload stopped in the task list and started again arrives whole; a failed download's task is deleted. */
    @Test
    public void taskListPausesResumesAndDeletesTasks() throws IOException {
        openNetDisk();
        File file = localFile("录音.mp3", 10 << 20);
        pick(file);
        tasks();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "录音.mp3"));
        driver.click("录音.mp3");
        assertFalse(driver.waitFor(3000, () -> Files.exists(home.resolve("录音.mp3"))));
        driver.click("录音.mp3");
        assertTrue(driver.waitFor(60000, () -> home.resolve("录音.mp3").toFile().length() == 10 << 20));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(home.resolve("录音.mp3")));
        // another device deletes the file before this one downloads it
        driver.top().onBackPressed();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "录音.mp3"));
        Files.delete(home.resolve("录音.mp3"));
        longTap("录音.mp3");
        driver.click("下载");
        HqNetDiskDownloadUploadManager manager = HqNetDiskDownloadUploadManager.getInstance();
        assertTrue(driver.waitFor(10000, () -> manager.GetAllTasks(HqTaskType.download).stream()
            .anyMatch(t -> t.getFileName().equals("录音.mp3") && t.getStatus() == HqTaskStatus.Error)));
        tasks();
        driver.click("下载");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "录音.mp3"));
        assertEquals(R.drawable.imgerror, statusImage("录音.mp3"));
        driver.click("录音.mp3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> !driver.texts().contains("录音.mp3")));
    }

    /** J38: a failed download still shows failed after a restart; once deleted, it stays away after the next. */
    @Test
    public void deletedTaskStaysDeletedAfterARestart() throws IOException {
        Files.write(home.resolve("班会.mp4"), new byte[4096]);
        openNetDisk();
        // another device deletes the file before this one downloads it
        Files.delete(home.resolve("班会.mp4"));
        longTap("班会.mp4");
        driver.click("下载");
        assertTrue(driver.waitFor(10000, () -> HqNetDiskDownloadUploadManager.getInstance().GetAllTasks(HqTaskType.download)
            .stream().anyMatch(t -> t.getStatus() == HqTaskStatus.Error)));
        restart();
        tasks();
        driver.click("下载");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "班会.mp4"));
        assertEquals(R.drawable.imgerror, statusImage("班会.mp4"));
        driver.click("班会.mp4");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> !driver.texts().contains("班会.mp4")));
        restart();
        tasks();
        driver.click("下载");
        assertFalse(driver.texts().toString(), driver.waitForText(3000, "班会.mp4"));
    }

    /** J39: a user who logs in after another in the same process picks from his own folders, not those the other one opened. */
    @Test
    public void nextUserSeesOwnFolders() {
        openNetDisk();
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
        driver.click("我的");
        driver.click("设置");
        assertTrue(driver.waitForActivity(20000, HqSettingActivity.class));
        driver.settle();
        driver.click("退出登录");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(60000, HqLoginActivity.class));
        Stub.start().approveDevice("student1", ((HqEEApplicationEx) driver.app).getImei());
        ((EditText) driver.top().findViewById(com.talrara.heqia.client.R.id.et_name)).setText("student1");
        ((EditText) driver.top().findViewById(com.talrara.heqia.client.R.id.et_password)).setText("student123");
        driver.click("登录");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        ((HqAppRunActivity.QhJsInterface) openNewsApp().GetJsInterface()).SelectFiles("选择文件", "*.png", 1, "onFiles");
        assertTrue(driver.waitForActivity(10000, HqSelectFilesActivity.class));
        driver.settle();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "作业"));
        assertFalse(driver.texts().toString(), driver.texts().contains("教学资料"));
    }

    /** J39: a web app has the user pick files of some types in the net disk and gets back their ids and names. */
    @Test
    public void webAppPicksNetDiskFiles() throws IOException {
        login();
        ITommWebBrowser web = openNewsApp();
        ((HqAppRunActivity.QhJsInterface) web.GetJsInterface()).SelectFiles("选择文件", "*.pdf;*.png", 3, "onFiles");
        assertTrue(driver.waitForActivity(10000, HqSelectFilesActivity.class));
        driver.settle();
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "教学资料"));
        assertFalse(driver.texts().contains("说明.txt"));
        driver.click("教学资料");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "第一单元.pdf"));
        assertFalse(driver.texts().contains("备课笔记.txt"));
        driver.click("第一单元.pdf");
        driver.click("根目录");
        driver.click("照片");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "校园.png"));
        driver.click("校园.png");
        driver.click("确定");
        assertTrue(driver.waitForActivity(10000, HqAppRunActivity.class));
        String js = shadowOf((WebView) web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("qhplatform.CallFromNative('onFiles',"));
        for (String name : new String[] {"教学资料/第一单元.pdf", "照片/校园.png"})
            assertTrue(js, js.contains("\"ID\":" + Stub.start().netDiskId("teacher1", name) + ",")
                && js.contains("\"Name\":\"" + name.substring(name.indexOf('/') + 1) + "\""));
    }

    /** J40: a web app asks the net disk service to open a file; the platform opens it with the app that reads its type. */
    @Test
    public void webAppOpensANetDiskFile() throws IOException {
        openNetDisk();
        driver.top().onBackPressed();
        ITommWebBrowser web = openNewsApp();
        Activity news = driver.top();
        int id = Stub.start().netDiskId("teacher1", "说明.txt");
        // the page calls the app's script interface; it answers once the service is bound
        assertTrue(driver.waitFor(10000, () -> {
            ((HqAppRunActivity.QhJsInterface) web.GetJsInterface()).OpenNetDiskFile(id);
            driver.step();
            return driver.top() != news;
        }));
        assertTrue(driver.waitForActivity(10000, HqAppRunActivity.class));
        String url = shadowOf((WebView) ((ViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.appweb)).getChildAt(0)).getLastLoadedUrl();
        Uri file = Uri.parse(Uri.parse(url).getQueryParameter("u"));
        assertEquals(url, "/NetStorageDownload.ashx", file.getPath());
        assertEquals(url, String.valueOf(id), file.getQueryParameter("fileId"));
    }

    private void openNetDisk() {
        login();
        driver.click("网盘");
        assertTrue(driver.texts().toString(), driver.waitForActivity(10000, HqNetDiskMainActivity.class));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "说明.txt"));
        // the folders shown first are read again as the screen finishes loading; a user taps once it has
        driver.settle();
    }

    private void login() {
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.texts().toString(), driver.waitForText(20000, "网盘"));
    }

    /** Opens the web app that reads documents (校园资讯) from the apps tab; its page's browser. */
    private ITommWebBrowser openNewsApp() {
        assertTrue(driver.waitForActivity(10000, HqMainActivity.class));
        driver.click("校园资讯");
        assertTrue(driver.waitForActivity(10000, HqAppRunActivity.class));
        return (ITommWebBrowser) ((ViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.appweb)).getChildAt(0);
    }

    /** Ends the program, as its process ends, and opens the net disk again from the start. */
    private void restart() {
        driver.close();
        driver = new AppDriver();
        openNetDisk();
    }

    /** Opens the transfer task list from the menu. */
    private void tasks() {
        shadowOf(driver.top()).clickMenuItem(R.id.action_tasks);
        assertTrue(driver.waitForActivity(10000, HqTransferTaskActivity.class));
    }

    /** Adds a file with the add button: the system chooser, which no activity here answers, hands back this file. */
    private void pick(File file) {
        fab(R.id.menu_add_file);
        Intent chooser = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(driver.top()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        driver.step();
    }

    private static File localFile(String name, int size) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    private void newFolder(String name) {
        fab(R.id.menu_add_folder);
        enterName(name);
        assertTrue(driver.texts().toString(), driver.waitForText(10000, name));
    }

    /** Picks an item of the add button's menu. */
    private void fab(int item) {
        ((FabSpeedDial) driver.top().findViewById(R.id.btn_add)).getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        driver.step();
    }

    private void enterName(String name) {
        assertTrue(driver.waitForActivity(10000, HqEditNodeNameDialog.class));
        ((EditText) driver.top().findViewById(R.id.nodename)).setText(name);
        driver.click("确定");
        assertTrue(driver.waitForActivity(10000, HqNetDiskMainActivity.class));
    }

    private List<String> names() {
        try (Stream<Path> s = Files.list(home)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses long on the list row that shows this text. */
    private void longTap(String text) {
        View row = find(text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        driver.step();
    }

    /** The status image of the task list's row that shows this text. */
    private int statusImage(String text) {
        ImageView status = ((View) find(text).getParent().getParent()).findViewById(R.id.statusimg);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    private View find(String text) {
        View v = AppDriver.findText(driver.top().getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + driver.texts(), v);
        return v;
    }
}
