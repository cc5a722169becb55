/*
 * Robolectric tests that drive the courseware screens through an AppDriver against the Stub
 * server, signed in as teacher1, with a 1200dp tall screen. Each test opens the list screen with
 * open(), then taps through it with the helpers here: popup and action bar taps, dialog fields,
 * and waits for toasts. Files are checked where the app saves them, read back as QhNoteFile; the
 * BLE pen is fed strokes through BlePen, and the microphone and media players are Robolectric
 * shadows set up before open(). The web API helpers at the end call the server directly, as
 * another user would, to change data while a screen is open.
 */
package com.talrara.heqia.courseware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import blepen.BlePen;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhPoint;
import com.melnoto.qhnote.Control.QhDrawType;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.melnoto.qhnote.Control.QhSimpleDraweeBoard;
import com.talrara.ble.view.QhBleDeviceConnectActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.chat.HqChatingActivity;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.courseware.classes.HqCourseDataProvider;
import com.talrara.heqia.msgcenter.qhtalk.service.QhTalkService;
import com.talrara.heqia.netdisk.dialogs.HqSelectFilesActivity;
import com.talrara.heqia.ui.activity.HqUserInfoActivity;
import com.talrara.heqia.weclass.HqWeClassNewActivity;
import com.talrara.heqia.weclass.HqWeClassPlayActivity;
import com.talrara.heqia.weclass.activity.HqWeClassRecordActivity;
import com.talrara.hqcommon.HqBaseFragmentV4;
import com.talrara.webapi.HqWebApiBase;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J41–J45: the courseware app 课件 of teacher1, from the apps tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CoursewareTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver and the teardown
     * closes it.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * A device at a fixed address that the BlePen calls switch on, feed strokes to and switch off;
     * pairPen names it so it can be picked in the device list.
     */
    private final BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

    @After
    public void close() {
        // Runs after every test, passed or failed, including tests that never paired the pen: the
        // pen is switched off first, then the driver is closed.
        BlePen.switchOff(pen);
        driver.close();
    }

    /** Starts as teacher1 and opens 课件 from the apps tab. */
    private void open() {
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForText(60000, "课件"));
        driver.click("课件");
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        driver.settle();
    }

    private void toast(String text) {
        // Only the latest toast is compared, so a toast shown after the expected one makes this
        // wait fail; on failure the message names the toast that was seen instead.
        assertTrue(text + ", not " + ShadowToast.getTextOfLatestToast(), driver.waitFor(20000, () -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * With a null text the field is left as it is and only returned, which is how the publish
     * dialog's prefilled title is read.
     */
    private static EditText field(AlertDialog dialog, int id, String text) {
        EditText e = dialog.findViewById(id);
        if (text != null) e.setText(text);
        return e;
    }

    private static void confirm(AlertDialog dialog) {
        // The dialog object is kept by the callers, so after a refused confirm the same dialog can
        // be filled in again and confirmed once more.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The action bar item of this id, as a tap on it. */
    private void menu(int id) {
        // Searches the top activity's fragments in order; only HqBaseFragmentV4 fragments with an
        // action bar are looked at, and the first whose menu holds the id gets the tap. A step
        // then lets the app react, and the test fails if no fragment has the item.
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
        // The step above lets a popup opened by the previous tap be shown before the latest popup
        // window is taken from the application's shadow.
        View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The loop above climbs from the matched text to the nearest ancestor with a click
        // listener, since the text is often only a child of the clickable row; if none has one,
        // the root gets the click.
        v.performClick();
        driver.step();
    }

    /**
     * Depth-first and in child order, so the first view whose text matches exactly wins.
     * contentEquals compares against any CharSequence, including styled text, and the result is
     * null when nothing matches.
     */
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
        // The floating button of the list screen opens the new-courseware dialog, taken as the
        // latest dialog shown.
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
        // Called from the list screen: switches to the market tab, waits for the name to appear,
        // then opens its details.
        driver.click("课件广场");
        driver.see(name);
        driver.click(name);
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));
    }

    /** J41: the market by grade and by subject, and searched by name. */
    @Test
    public void marketByGradeSubjectAndSearch() {
        open();
        driver.click("课件广场");
        driver.see("静夜思", "分数的认识", "字母歌");

        menu(101);
        EditText search = driver.top().findViewById(R.id.et_search);
        // The next search is set up to fail once on the server, so the first submit shows the
        // failure and the second, identical submit shows the result.
        search.setText("静夜");
        // a search the busy server fails leaves no rows of the list before it; searching again finds it
        Stub.start().refuseOnce("Course/Search");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The failed search must also clear the rows shown before it, so the unrelated row must be
        // gone while the failure text is shown.
        assertTrue(driver.texts().toString(), driver.waitFor(20000, () -> driver.texts().contains("加载失败") && !driver.texts().contains("分数的认识")));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.waitFor(20000, () -> driver.texts().contains("静夜思") && !driver.texts().contains("分数的认识")));
        // Back closes the search and the full market comes back.
        driver.top().onBackPressed();
        driver.see("静夜思", "分数的认识");

        View grade = driver.top().findViewById(R.id.pnl_grade);
        // The grade panel only gets its click listener some time after the screen shows, so the
        // tap waits for it.
        assertTrue(driver.waitFor(20000, grade::hasOnClickListeners));
        driver.click("全部年级");
        popup("三年级");
        // After 三年级 is picked, the panel reads 三年级 and only that grade's rows remain; picking 数学
        // next narrows them further, so the two filters combine.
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
        driver.see("静夜思", "简介：古诗朗读与书写", "作者：王老师");
        driver.click("作者：王老师");
        assertTrue(driver.waitForActivity(20000, HqUserInfoActivity.class));
        driver.click("查看课件");
        assertTrue(driver.waitForActivity(20000, HqUserCourseWareListActivity.class));
        driver.see("王老师作品", "静夜思", "分数的认识");
        assertFalse(driver.texts().contains("字母歌"));
        // turned, the screen comes back with the same author's works
        driver.stack.get(driver.stack.size() - 1).recreate();
        driver.step();
        driver.see("王老师作品", "静夜思", "分数的认识");
        assertFalse(driver.texts().contains("字母歌"));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));

        driver.click("播放");
        assertTrue(driver.waitForActivity(20000, HqWeClassPlayActivity.class));
        driver.see("静夜思");
    }

    /** J41: a courseware that is gone from the market by the time it is downloaded: the failure is reported. */
    @Test
    public void failedDownloadIsReported() throws Exception {
        open();
        details("字母歌");
        // The entry is deleted on the server only after its details screen is open, so the
        // download started by 播放 finds it gone.
        deleteAsAdmin(3);
        driver.click("播放");
        toast("下载失败");
        // A failed download leaves the details screen in place rather than opening the player.
        assertTrue(driver.top() instanceof HqCourseWareDetailsActivity);
    }

    /** J42: a courseware made here is published from the device and another from the net disk; a publish without a name is refused. */
    @Test
    public void publishLocalAndFromNetDisk() {
        open();
        // Backing out of the new micro class screen straight away still leaves the course in the
        // list.
        newMicroClass("春晓", "二年级", "语文").onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        driver.see("春晓");

        menu(709);
        popup("本地文件");
        assertTrue(driver.waitForActivity(20000, HqCourseWareSelectActivity.class));
        driver.see("春晓");
        driver.click("春晓");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        // Confirming the pick returns to the list with a publish dialog whose title is taken from
        // the picked courseware.
        AlertDialog publish = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("春晓", field(publish, R.id.et_title, null).getText().toString());
        // An empty title is refused with a toast and the dialog stays usable, so it is filled in
        // again and confirmed.
        field(publish, R.id.et_title, "");
        confirm(publish);
        toast("请填写发布信息");
        field(publish, R.id.et_title, "春晓");
        field(publish, R.id.et_desc, "古诗一首");
        confirm(publish);
        toast("发布成功");

        menu(709);
        popup("网盘文件");
        assertTrue(driver.waitForActivity(20000, HqSelectFilesActivity.class));
        driver.settle();
        driver.see("教学资料");
        driver.click("教学资料");
        driver.see("课件");
        driver.click("课件");
        driver.see("古诗朗读.cw");
        driver.click("古诗朗读.cw");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        // This publish opens a new dialog, so it is fetched again rather than reusing the first.
        publish = (AlertDialog) ShadowDialog.getLatestDialog();
        field(publish, R.id.et_grade, "一年级");
        field(publish, R.id.et_subject, "语文");
        confirm(publish);
        toast("发布成功");

        driver.click("课件广场");
        // Both published items, one from the device and one from the net disk, are listed in the
        // market.
        driver.see("春晓", "古诗朗读.cw");
    }

    /** J43: a new micro class, refused without a name, then made from the pages of a net disk document. */
    @Test
    public void makeFromNetDiskDocumentPages() {
        open();
        driver.top().findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog, R.id.et_grade, "一年级");
        field(dialog, R.id.et_subject, "语文");
        confirm(dialog);
        // Without a title the dialog is refused and the list screen stays on top.
        toast("请填写课件信息");
        assertTrue(driver.top() instanceof HqCourseWareListActivity);
        field(dialog, R.id.et_title, "识字");
        confirm(dialog);
        assertTrue(driver.waitForActivity(20000, HqWeClassNewActivity.class));
        // The page counter starts at one page.
        driver.see("1/1");

        driver.click("导入文档");
        assertTrue(driver.waitForActivity(20000, HqSelectFilesActivity.class));
        driver.settle();
        driver.see("教学资料");
        driver.click("教学资料");
        driver.see("第一单元.pdf");
        driver.click("第一单元.pdf");
        driver.click("确定");
        assertTrue(driver.waitForActivity(20000, HqWeClassNewActivity.class));
        toast("导入完成");
        // Importing the three-page document turns the class into three pages, both on screen and
        // in the saved file.
        driver.see("1/3");
        // Saved files are laid out as subject/grade/title.cw under the courseware save path.
        File saved = new File(HqCourseDataProvider.getInstance().getCourseWareSavePath() + "/语文/一年级/识字.cw");
        QhNoteFile note = QhNoteFile.FromFile(saved.getPath());
        assertEquals(3, note.GetPageCount());
        // Page index 1, the second page, must have a background image taken from the document.
        assertNotNull(note.GetPages().get(1).getBackImageRes());

        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        driver.see("识字");
    }

    /** J43: a micro class whose file was cut short, opened for editing: the failure is reported and the file is left as it was. */
    @Test
    public void unreadableMicroClassIsKept() throws Exception {
        open();
        newMicroClass("春晓", "二年级", "语文").onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        File saved = new File(HqCourseDataProvider.getInstance().getCourseWareSavePath() + "/语文/二年级/春晓.cw");
        // The cast applies to the length before the division, so a 1000-byte file is cut to its
        // first 500 bytes.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(saved.toPath()), (int) saved.length() / 2);
        Files.write(saved.toPath(), cut);
        driver.see("春晓");
        driver.click("春晓");
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));
        driver.click("编辑");
        toast("文件加载失败");
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));
        // The failed open must not rewrite the file: its bytes are still exactly the cut ones.
        assertArrayEquals(cut, Files.readAllBytes(saved.toPath()));
    }

    /** J44: a page recorded with a red pen on yellow, pen strokes from the BLE pen and the voice as MP3, and a second page, saved as a .cw. */
    @Test
    public void recordMicroClassWithPenAndVoice() throws Exception {
        // the host's microphone: a tone, read at the pace of 44.1 kHz
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the tone continues without a jump from one buffer to
            // the next.
            int t;

            @Override
            public int readInShortArray(short[] data, int offset, int n, boolean blocking) {
                try {
                    // Sleeps for as long as n samples take at 44.1 kHz, e.g. 4410 samples take 100
                    // ms; integer division gives 0 ms below 45 samples.
                    Thread.sleep(n * 1000L / 44100);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set so the recording thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // A 440 Hz sine at amplitude 8000 of the 32767 a short allows.
                for (int i = 0; i < n; i++) data[offset + i] = (short) (Math.sin(2 * Math.PI * 440 * t++ / 44100.0) * 8000);
                return n;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recorder's temporary MP3 reports a 2000 ms duration, which the saved page must show
        // as a duration of 2.
        ShadowMediaMetadataRetriever.addMetadata(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/tempAudio.mp3",
            MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        open();
        newMicroClass("拼音", "一年级", "语文");
        driver.click("编辑");
        assertTrue(driver.waitForActivity(20000, HqWeClassRecordActivity.class));
        HqWeClassRecordActivity record = (HqWeClassRecordActivity) driver.top();

        record.findViewById(com.talrara.heqia.weclass.R.id.pnl_pen_setting).performClick();
        // The red swatch is found by its tag, the same ARGB value the saved stroke's colour is
        // checked against below.
        record.getFPenPopupWin().getContentView().findViewWithTag("0xFFFF0000").performClick();
        record.findViewById(com.talrara.heqia.weclass.R.id.pnl_bgsetting).performClick();
        View yellow = record.getFBackgroundPopWin().getContentView().findViewById(com.talrara.heqia.weclass.R.id.pnl_color_yellow);
        yellow.performClick();
        // Tags read as "0x" and eight hex digits; the prefix is dropped and the rest parsed as a
        // long, since values above 0x7FFFFFFF overflow an int parse. For example "0xFFFF0000"
        // gives 4294901760, cast to the int -65536, i.e. 0xFFFF0000.
        int background = (int) Long.parseLong(((String) yellow.getTag()).substring(2), 16);

        pairPen(record);

        record.findViewById(R.id.btn_record).performClick();
        // The timer text is mm:ss with a fixed width, so comparing strings orders it like times;
        // the wait ends once two seconds have been recorded.
        assertTrue(driver.waitFor(20000, () -> record.getFTxt_Time().getText().toString().compareTo("00:02") >= 0));
        // Pen down, ten points and pen up make a single stroke, as the one saved line below shows.
        BlePen.penDown(2000, 2000, 500);
        for (int i = 1; i <= 10; i++) BlePen.point(2000 + i * 200, 2000 + i * 300, 500);
        BlePen.penUp(4000, 5000);
        // A condition that is never true makes this a plain one-second wait for the stroke to
        // arrive.
        driver.waitFor(1000, () -> false);
        record.findViewById(com.talrara.heqia.weclass.R.id.pnl_addpage).performClick();
        // Adding a page is seen through the note file's page count reaching 2.
        assertTrue(driver.waitFor(20000, () -> record.getFNoteFile().GetPageCount() == 2));
        driver.click("完成");
        assertTrue(driver.waitForActivity(30000, HqWeClassNewActivity.class));
        driver.see("2/2");

        QhNoteFile note = QhNoteFile.FromFile(HqCourseDataProvider.getInstance().getCourseWareSavePath() + "/语文/一年级/拼音.cw");
        assertEquals(2, note.GetPageCount());
        QhNotePage first = note.GetFirstPage();
        assertEquals(background, first.getBackColor());
        assertEquals(1, first.getLines().size());
        assertEquals(0xFFFF0000, first.getLines().get(0).getColor());
        // the stroke is timed on the voice's clock
        assertTrue(first.getLines().get(0).getStartTime() > 0);
        assertEquals(2, first.duration);
        byte[] voice = note.GetResByGuid(first.getNoteAudioResId()).FResData;
        // an MP3: an ID3 tag or a frame sync first
        assertTrue(voice.length > 1000 && ((voice[0] == 'I' && voice[1] == 'D' && voice[2] == '3') || ((voice[0] & 0xFF) == 0xFF && (voice[1] & 0xE0) == 0xE0)));
    }

    /** The pen, paired from the record screen's pen button. */
    private void pairPen(HqWeClassRecordActivity record) {
        // The name set here is what the device list shows and what is tapped to pair.
        shadowOf(pen).setName("点阵笔");
        BlePen.switchOn(pen);
        record.findViewById(com.talrara.heqia.weclass.R.id.pnl_bluetooth).performClick();
        assertTrue(driver.waitForActivity(20000, QhBleDeviceConnectActivity.class));
        driver.see("点阵笔");
        driver.click("点阵笔");
        driver.see("笔已连接");
        driver.top().onBackPressed();
        // Back from the connect screen returns to the same record screen, with the pen now
        // connected.
        assertTrue(driver.waitForActivity(20000, HqWeClassRecordActivity.class));
    }

    /** J45: a downloaded courseware plays: its strokes come with the voice, each not before its time. */
    @Test
    public void playsStrokesWithTheVoice() {
        // The player gets a 2000 ms duration for the temporary audio file the play screen uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/tempAudio.mp3"),
            new ShadowMediaPlayer.MediaInfo(2000, 0));
        open();
        details("静夜思");
        driver.click("播放");
        assertTrue(driver.waitForActivity(20000, HqWeClassPlayActivity.class));
        // Taken once the player is shown, so the time elapsed until the last stroke is drawn can
        // be compared with that stroke's start time.
        long shown = SystemClock.uptimeMillis();
        QhNoteDrawingBoard board = ((QhSimpleDraweeBoard) driver.top().findViewById(com.talrara.heqia.weclass.R.id.drawboard)).GetDrawingBoard();
        // The downloaded courseware is read from the cache, giving the strokes the board must end
        // up drawing.
        QhNoteFile note = QhNoteFile.FromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "courseware/1.cw").getPath());
        int lines = note.GetFirstPage().getLines().size();
        int last = note.GetFirstPage().getLines().get(lines - 1).getStartTime();
        assertTrue(lines + " lines, drawn " + (board.getPage() == null ? null : board.getPage().getLines().size()),
            driver.waitFor(20000, () -> board.getPage() != null && board.getPage().getLines().size() == lines));
        // The last stroke's start time must have passed before all strokes are drawn, so no stroke
        // is drawn before its time.
        assertTrue(SystemClock.uptimeMillis() - shown >= last);
    }

    /** J45: a courseware of the device whose page has no voice plays: a stroke drawn 2 s into the page is drawn. */
    @Test
    public void playsStrokesOfAPageWithoutVoice() {
        // The file is built and saved before the list screen opens, so the list shows it as a
        // courseware of the device.
        driver.launchAs("teacher1", "teacher123");
        assertTrue(driver.texts().toString(), driver.waitForText(60000, "课件"));
        QhNoteFile note = new QhNoteFile(new QhNoteMeta());
        note.GetMeta().setTitle("描红");
        QhNotePage page = new QhNotePage(note);
        QhNoteLine line = new QhNoteLine(0xFF000000, 2, QhDrawType.TouchPen);
        for (int i = 0; i <= 4; i++) line.AddPoint(new QhPoint(60 + i * 20, 100 + i * 10, 0.5f));
        // on the recorder's clock, in ms
        line.setStartTime(2000);
        line.setDuration(500);
        page.AddLine(line);
        note.AddPage(page);
        note.SetFilePath(HqCourseDataProvider.getInstance().getCourseWareSavePath() + "/语文/一年级/描红.cw");
        assertTrue(note.Save());
        driver.click("课件");
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        driver.see("描红");
        driver.click("描红");
        assertTrue(driver.waitForActivity(20000, HqCourseWareDetailsActivity.class));
        driver.click("播放");
        assertTrue(driver.waitForActivity(20000, HqWeClassPlayActivity.class));
        QhNoteDrawingBoard board = ((QhSimpleDraweeBoard) driver.top().findViewById(com.talrara.heqia.weclass.R.id.drawboard)).GetDrawingBoard();
        // With no voice to follow, the stroke must still be drawn within 10 s.
        assertTrue(driver.waitFor(10000, () -> board.getPage() != null && board.getPage().getLines().size() == 1));
    }

    /** J45: a courseware of the device picked in a chat's send items goes to the other user as a file. */
    @Test
    public void pickedForAChat() {
        open();
        newMicroClass("春晓", "二年级", "语文").onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqCourseWareListActivity.class));
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(20000, HqMainActivity.class));
        // The chat service must be online before the chat is opened.
        assertTrue(driver.waitFor(30000, () -> QhTalkService.getInstance() != null && QhTalkService.getInstance().isOnline()));
        ((ViewGroup) driver.top().findViewById(com.talrara.heqia.R.id.bottombar)).getChildAt(2).performClick();
        // The step lets the third tab of the bottom bar, tapped above, show before its contacts
        // are used.
        driver.step();
        driver.see("通讯录");
        driver.click("通讯录");
        driver.see("李明");
        driver.click("李明");
        assertTrue(driver.waitForActivity(20000, HqUserInfoActivity.class));
        driver.click("发消息");
        assertTrue(driver.waitForActivity(20000, HqChatingActivity.class));

        driver.top().findViewById(com.talrara.heqia.R.id.img_add_media).performClick();
        driver.see("课件");
        driver.click("课件");
        assertTrue(driver.waitForActivity(20000, HqCourseWareSelectActivity.class));
        driver.see("春晓");
        driver.click("春晓");
        driver.click("确定");
        // The chat screen then shows the courseware's name and a sent state.
        assertTrue(driver.waitForActivity(20000, HqChatingActivity.class));
        // the message: the courseware's name, uploaded and sent
        driver.see("与李明聊天", "春晓", "已发送");
    }

    /** Its owner, admin, removes a courseware from the market with their own login, over the web API. */
    private static void deleteAsAdmin(int id) throws Exception {
        // Logs in as admin with the enterprise code; the RetObject holds the Token that the next
        // call sends.
        String token = call("User", "Login", "{\"name\":\"admin\",\"pass\":\"admin123\",\"code\":\"880001\"}", "")
            .getAsJsonObject().get("Token").getAsString();
        // The deletion's RetObject must parse to the JSON value true.
        assertEquals("true", call("Course", "DeleteMyCourses", "{\"id\":" + id + "}", token).toString());
    }

    /** One web API call as the clients make it: the query XOR-encrypted with the default key; its RetObject. */
    private static JsonElement call(String module, String func, String args, String token) throws Exception {
        // The args are URL-encoded inside the query, then the whole query is encrypted with the
        // key and URL-encoded again before it is sent.
        String query = "m=" + module + "&f=" + func + "&a=" + Uri.encode(args) + "&t=" + token;
        HttpURLConnection c = (HttpURLConnection) new URL(Stub.url() + "/api/?"
            + Uri.encode(HqWebApiBase.Companion.Encrypt("YOUR_DEFAULT_API_KEY", query))).openConnection();
        // The reader is closed whether or not the assertions below pass.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject reply = new JsonParser().parse(in).getAsJsonObject();
            // A false Result fails the test, with the whole reply as the message.
            assertTrue(reply.toString(), reply.get("Result").getAsBoolean());
            // RetObject comes back as a string of JSON, so it is parsed a second time.
            return new JsonParser().parse(reply.get("RetObject").getAsString());
        }
    }

    /** J46: 十 written on a page with the pen, 转文字 → 译为中文: the page view shows the recognised 十, which copies. */
    @Test
    public void pageInkToText() {
        open();
        newMicroClass("识字", "一年级", "语文");
        driver.click("编辑");
        assertTrue(driver.waitForActivity(20000, HqWeClassRecordActivity.class));
        HqWeClassRecordActivity record = (HqWeClassRecordActivity) driver.top();
        pairPen(record);
        // A horizontal stroke at y 5000 from x 1500 to 6000 (1500 + 10 × 450), then a vertical one
        // at x 3700 from y 2500 to 7800 (2500 + 10 × 530), crossing it to form 十.
        for (int i = 0; i <= 10; i++) BlePen.point(1500 + i * 450, 5000, 500);
        BlePen.penUp(6000, 5000);
        for (int i = 0; i <= 10; i++) BlePen.point(3700, 2500 + i * 530, 500);
        BlePen.penUp(3700, 7800);
        // Each pen-up ends a stroke, so the page must hold exactly two lines before the text is
        // recognised.
        assertTrue(driver.waitFor(20000, () -> record.getFCurrentPage().getLines().size() == 2));
        driver.click("转文字");
        popup("译为中文");
        assertTrue(driver.waitForActivity(20000, com.talrara.heqia.weclass.activity.HqWeClassPageTranslateActivity.class));
        driver.see("十");
        driver.click("复制");
        toast("已复制");
        // The copy must put exactly the recognised 十 on the clipboard.
        assertEquals("十", ((android.content.ClipboardManager) driver.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
