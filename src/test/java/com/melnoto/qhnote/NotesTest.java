/*
 * Drives the notes screens under Robolectric through AppDriver and checks the results both on
 * screen and on the stub's notes server. Every test starts with openNotes, which logs in as
 * student1, finds the notes entry and keeps the server URL from the list activity's intent. The
 * api, status and titles helpers then read the server's state over HTTP with the logged-in user's
 * token. uploadFromOtherDevice posts a note file straight to the server, so the app learns of it
 * only by syncing. Results that arrive later are checked through waitFor with a time limit, and
 * close resets the upload switch and the pen after each test.
 */
package com.melnoto.qhnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import blepen.BlePen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg;
import com.talrara.ble.view.QhBleDeviceConnectActivity;
import com.talrara.heqia.AppDriver;
import com.talrara.heqia.Stub;
import com.talrara.heqia.os.HqPlatformCore;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notes app of student1, opened from the apps tab, against the stub's notes server. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own driver and none of its
     * state carries over.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * The address of the pen the tests switch on; the same device is switched off in close.
     */
    private final BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
    /**
     * Set only by openNotes, so api and uploadFromOtherDevice work only after it has run.
     */
    private String url;

    @After
    public void close() {
        // Reset before the driver closes, so a test that turned upload failures on, or stopped
        // early on a failed assert, cannot leave uploads failing for the next test.
        Stub.start().failNoteUploads(false);
        BlePen.switchOff(pen);
        driver.close();
    }

    /** J65: notes another device uploaded come down on a sync; the list sorts them by category; the search asks the server. */
    @Test
    public void syncDownloadsNewNotesListedByCategoryAndSearch() throws Exception {
        openNotes();
        // Two notes in different categories, so after the sync each category header must show a
        // count of one.
        uploadFromOtherDevice("物理笔记", "物理");
        uploadFromOtherDevice("化学笔记", "化学");
        driver.click("同步");
        // Each assert carries the current screen texts as its message, so a failure shows what was
        // on screen.
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> driver.texts().contains("物理笔记") && driver.texts().contains("化学笔记")));
        assertTrue(driver.texts().toString(), driver.texts().contains("物理 ( 1 )") && driver.texts().contains("化学 ( 1 )"));

        // Tapping the category header narrows the list to that category, so the chemistry note
        // must be hidden.
        driver.click("物理 ( 1 )");
        assertTrue(driver.texts().contains("物理笔记"));
        assertFalse(driver.texts().contains("化学笔记"));

        ListView categories = driver.top().findViewById(R.id.lv_category);
        // The first row of the category list is tapped to leave the 物理 filter; the search below
        // must then show 化学笔记, which that filter hid.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        EditText search = driver.top().findViewById(R.id.et_search);
        search.setText("化学");
        // The search starts through the editor action, as the keyboard's search key would trigger
        // it, not through a click.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> driver.texts().contains("化学笔记") && !driver.texts().contains("物理笔记")));

        // a search for a word in quotes finds the note whose title quotes it
        uploadFromOtherDevice("\"氧气\"的制取", "化学");
        // The quote marks are sent as part of the key; 化学笔记, whose title lacks them, must drop out
        // of the result.
        search.setText("\"氧气\"");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> driver.texts().contains("\"氧气\"的制取") && !driver.texts().contains("化学笔记")));
    }

    /** J65: a new note goes to the server; deleted, it moves to the recycle bin, comes back on a tap there, and emptying the bin drops it. */
    @Test
    public void deleteToRecycleBinRestoreAndEmptyIt() throws Exception {
        openNotes();
        String guid = createNote("英语笔记", "英语");
        // Checked on the server rather than on screen: the note counts as uploaded once the
        // server's Search finds its title.
        assertTrue(driver.waitFor(10000, () -> titles(api("Search", "{category:\"\",key:\"英语笔记\"}")).contains("英语笔记")));
        backToList();
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "英语笔记"));

        deleteNote("英语笔记");
        assertFalse(driver.texts().contains("英语笔记"));
        // The server's Status for the note is 1 after a delete, 0 after the restore from the bin
        // and 2 once the bin is emptied, as the asserts in this test check.
        assertEquals(1, status(guid));
        driver.click("回收站");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "英语笔记"));
        // A tap on a note inside the bin restores it, so it must leave the bin's list.
        driver.click("英语笔记");
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> !driver.texts().contains("英语笔记")));
        assertEquals(0, status(guid));
        driver.click("回收站");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "英语笔记"));

        // Deleted a second time so the bin holds something when it is emptied.
        deleteNote("英语笔记");
        driver.click("回收站");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "英语笔记"));
        driver.click("清空回收站");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> !driver.texts().contains("英语笔记")));
        assertEquals(2, status(guid));
    }

    /** Error path: a note another device moved to the bin leaves this device on the next sync; it waits in the bin. */
    @Test
    public void noteDeletedElsewhereLeavesOnSync() throws Exception {
        openNotes();
        String guid = uploadFromOtherDevice("历史笔记", "历史");
        driver.click("同步");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "历史笔记"));
        // The delete goes straight to the server's API, as another device's would, so this device
        // can learn of it only on the next sync.
        api("DeleteNoteFile", "{guid:\"" + guid + "\",type:1}");
        driver.click("同步");
        assertTrue(driver.texts().toString(), driver.waitFor(10000, () -> !driver.texts().contains("历史笔记")));
        // The local file under notes/student1/ must be gone, not only hidden from the list.
        assertFalse(new File(driver.app.getFilesDir(), "notes/student1/" + guid + ".note").exists());
        driver.click("回收站");
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "历史笔记"));
    }

    /** Error path: a note whose upload failed goes up on the next sync. */
    @Test
    public void failedUploadIsRetriedOnSync() throws Exception {
        openNotes();
        // From here until the switch is reset, uploads fail, so the created note exists only on
        // this device.
        Stub.start().failNoteUploads(true);
        String guid = createNote("地理笔记", "地理");
        backToList();
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "地理笔记"));
        // The server knows no note with this guid yet, which its API returns as a JSON null
        // RetObject.
        assertTrue(api("GetNoteFileByGuid", "{guid:\"" + guid + "\"}").isJsonNull());
        Stub.start().failNoteUploads(false);
        driver.click("同步");
        assertTrue(driver.waitFor(10000, () -> titles(api("Search", "{category:\"\",key:\"地理笔记\"}")).contains("地理笔记")));
    }

    /** J66: a page written by touch and by the pen, in the colours chosen, a second page, viewed again and shared as an image. */
    @Test
    public void writePagesByTouchAndPenViewAndShare() throws Exception {
        openNotes();
        String guid = createNote("数学笔记", "数学");
        GridView grid = driver.top().findViewById(R.id.grid_pages);
        // The grid shows one cell more than there are pages (3 cells for 2 pages further down),
        // and the last cell opens a new page.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertTrue(driver.waitForActivity(10000, QhNotePageActivity.class));
        QhNotePageActivity page = (QhNotePageActivity) driver.top();
        QhNoteDrawingBoard board = ((QhNoteDrawingBoardWithBgImg) page.findViewById(R.id.drawing_board)).GetDrawingBoard();
        // The board's page is set some time after the activity starts; strokes drawn before
        // getPage() is set would have no page to land on.
        assertTrue(driver.waitFor(5000, () -> board.getPage() != null));

        // a red stroke by touch on a yellow page
        page.findViewById(R.id.pnl_pen_setting).performClick();
        // Each settings panel is opened, a colour picked and the panel tapped again to close it,
        // before any stroke is drawn.
        page.findViewById(R.id.iv_color_red).performClick();
        page.findViewById(R.id.pnl_pen_setting).performClick();
        page.findViewById(R.id.pnl_bgsetting).performClick();
        page.findViewById(R.id.pnl_color_yellow).performClick();
        page.findViewById(R.id.pnl_bgsetting).performClick();
        long t = SystemClock.uptimeMillis();
        // Down, move and up events with rising times make a single stroke, which must appear as
        // one red line on the yellow page.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 120, 0));
        driver.step();
        QhNotePage first = board.getPage();
        assertEquals(1, first.getLines().size());
        assertEquals(Color.RED, first.getLines().get(0).getColor());
        assertEquals(ContextCompat.getColor(page, R.color.note_light_yellow), first.getBackColor());

        // a stroke by the pen, paired from the page's pen button
        BlePen.switchOn(pen);
        // The pen button on the page opens the connect screen, where the first device listed is
        // picked.
        page.findViewById(R.id.iv_bluetooth).performClick();
        assertTrue(driver.waitForActivity(10000, QhBleDeviceConnectActivity.class));
        ListView devices = driver.top().findViewById(R.id.lv_devices);
        assertTrue(driver.waitFor(5000, () -> devices.getCount() > 0));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertTrue(driver.texts().toString(), driver.waitForText(5000, "笔已连接"));
        // Back leaves the connect screen for the same page activity, whose page must then receive
        // the pen strokes below.
        driver.top().onBackPressed();
        assertTrue(driver.waitForActivity(5000, QhNotePageActivity.class));
        // A pen-down, ten points and a pen-up make one stroke; the test checks only that the first
        // page now has two lines, not where this one lands.
        BlePen.penDown(1000, 1000, 600);
        for (int i = 1; i <= 10; i++) BlePen.point(1000 + i * 300, 1000 + i * 400, 600);
        BlePen.penUp(4000, 5000);
        assertTrue(driver.waitFor(5000, () -> first.getLines().size() == 2));

        // a second page, then done: the list shows both and the server holds them
        page.findViewById(R.id.img_float_add).performClick();
        TextView number = page.findViewById(R.id.tv_page);
        // tv_page reads current/total, so 2/2 means the new page was added and is the one shown.
        assertTrue(driver.waitFor(5000, () -> "2/2".contentEquals(number.getText())));
        page.findViewById(R.id.pnl_complete).performClick();
        // Two taps on pnl_complete come before the page list activity is expected back.
        page.findViewById(R.id.pnl_complete).performClick();
        assertTrue(driver.waitForActivity(10000, QhNotePageListActivity.class));
        GridView pages = driver.top().findViewById(R.id.grid_pages);
        // Three cells for two pages, the last being the cell that adds a page.
        assertTrue(driver.waitFor(5000, () -> pages.getCount() == 3));
        // The server's Pages count shows that both pages were uploaded, not only shown.
        assertTrue(driver.waitFor(10000, () -> api("GetNoteFileByGuid", "{guid:\"" + guid + "\"}").getAsJsonObject().get("Pages").getAsInt() == 2));

        // the first page viewed again, shared as an image
        pages.performItemClick(null, 0, 0);
        assertTrue(driver.waitForActivity(10000, QhNotePageActivity.class));
        QhNotePageActivity view = (QhNotePageActivity) driver.top();
        TextView viewNumber = view.findViewById(R.id.tv_page);
        // Cell 0 opens page 1 of 2, which must still hold both strokes, the touch one and the pen
        // one.
        assertTrue(driver.waitFor(5000, () -> "1/2".contentEquals(viewNumber.getText())));
        QhNoteDrawingBoard viewBoard = ((QhNoteDrawingBoardWithBgImg) view.findViewById(R.id.drawing_board)).GetDrawingBoard();
        assertEquals(2, viewBoard.getPage().getLines().size());
        view.findViewById(R.id.pnl_export).performClick();
        view.findViewById(R.id.pnl_export_share).performClick();
        driver.step();
        // The last intent in driver.outside must be a chooser that wraps an ACTION_SEND carrying
        // the page image.
        Intent chooser = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), image.getPath().endsWith(".jpg"));
        // The shared image must be a non-empty file under notes/temp, found by the last segment of
        // the shared Uri.
        assertTrue(new File(driver.app.getFilesDir(), "notes/temp/" + image.getLastPathSegment()).length() > 0);
    }

    // ---- helpers ----

    /** Starts as student1 and opens 笔记 from the apps tab. */
    private void openNotes() {
        driver.launchAs("student1", "student123");
        // Login gets the longest wait in the class, and the 网盘 text is awaited before the apps
        // list is searched.
        assertTrue(driver.texts().toString(), driver.waitForLogin(60000));
        assertTrue(driver.texts().toString(), driver.waitForText(10000, "网盘"));
        // The 笔记 entry may lie below the visible area, so every list that can still scroll down is
        // moved by half its height (at least 50) for up to 30 rounds until the text appears.
        for (int i = 0; i < 30 && !driver.texts().contains("笔记"); i++) {
            for (RecyclerView rv : lists(driver.top().getWindow().getDecorView(), new ArrayList<>())) rv.scrollBy(0, Math.max(50, rv.getHeight() / 2));
            driver.step();
        }
        driver.click("笔记");
        assertTrue(driver.texts().toString(), driver.waitForActivity(10000, QhNoteListActivity.class));
        // The list activity's intent carries the notes server URL, which the server helpers then
        // use.
        url = driver.top().getIntent().getStringExtra("url");
    }

    private static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        // Hidden subtrees are skipped, and only RecyclerViews that can still scroll down are
        // collected, so lists that have reached their end are left alone.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof RecyclerView && v.canScrollVertically(1)) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** 新建笔记 with a name and category, saved: the note's page list opens. Returns the note's guid. */
    private String createNote(String name, String category) {
        driver.click("新建笔记");
        assertTrue(driver.waitForActivity(10000, QhNoteEditActivity.class));
        ((EditText) driver.top().findViewById(R.id.et_note_name)).setText(name);
        ((EditText) driver.top().findViewById(R.id.dropedit_category)).setText(category);
        driver.top().findViewById(R.id.iv_right).performClick();
        assertTrue(driver.waitForActivity(10000, QhNotePageListActivity.class));
        // The guid comes from the page list activity's intent, the same id the server's API calls
        // take.
        return driver.top().getIntent().getStringExtra("guid");
    }

    private void backToList() {
        driver.top().findViewById(R.id.pnl_left).performClick();
        assertTrue(driver.waitForActivity(10000, QhNoteListActivity.class));
    }

    /** A long press on the note opens its settings, where 删除 moves it to the recycle bin. */
    private void deleteNote(String name) {
        GridView grid = driver.top().findViewById(R.id.grid_notes);
        int at = -1;
        // The last matching title wins; with no match at stays -1 and the long press is sent for
        // position -1.
        for (int i = 0; i < grid.getCount(); i++) if (name.equals(((QhNoteMeta) grid.getItemAtPosition(i)).getTitle())) at = i;
        // The long-press listener is called directly with a null view; only the position and the
        // id are passed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
        assertTrue(driver.waitForActivity(10000, QhNoteEditActivity.class));
        driver.click("删除笔记");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitForActivity(10000, QhNoteListActivity.class));
        assertTrue(driver.texts().toString(), driver.waitFor(5000, () -> !driver.texts().contains(name)));
    }

    private String token() {
        // The logged-in user's token, so every server call here is made as student1.
        return HqPlatformCore.getInstance().getCurrUser().getToken();
    }

    /** Uploads a one-page note as the user's other device does; returns its guid. */
    private String uploadFromOtherDevice(String title, String category) throws IOException {
        QhNoteMeta meta = new QhNoteMeta();
        meta.setTitle(title);
        meta.setCategory(category);
        QhNoteFile note = new QhNoteFile(meta);
        // The file is written to the cache dir, not the notes folder, so the app can learn of the
        // note only through the server.
        File file = new File(driver.app.getCacheDir(), meta.getGUID() + ".note");
        note.SetFilePath(file.getPath());
        note.AddPage(new QhNotePage(note));
        assertTrue(note.Save());
        // The query carries the note's name, version, category, guid, one page, the token and uid
        // student1. The body is one hand-built multipart part named uploadfile, using boundary B.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/QhNoteUpload.ashx?name=" + URLEncoder.encode(title, "UTF-8")
                + "&version=" + meta.getVersion() + "&memo=&color=0&category=" + URLEncoder.encode(category, "UTF-8") + "&guid=" + meta.getGUID()
                + "&pages=1&t=" + token() + "&uid=student1&type=0").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--B\r\nContent-Disposition: form-data; name=\"uploadfile\";filename=\"n.note\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The upload handler must answer with the bare text true.
        assertEquals("true", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return meta.getGUID();
    }

    /** A call of the notes API as the user (what the server holds); its RetObject. */
    private JsonElement api(String f, String a) {
        try {
            URL u = new URL(url + "/QhNoteApi.ashx?f=" + f + "&a=" + URLEncoder.encode(a, "UTF-8") + "&t=" + token() + "&uid=student1&type=0");
            // Only RetObject is returned; Result and ErrorMsg are not read, so callers see a
            // failed call only through a JSON null or a missing field.
            return new JsonParser().parse(new String(u.openStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("RetObject");
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so callers, including the waitFor lambdas, need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private int status(String guid) {
        return api("GetNoteFileByGuid", "{guid:\"" + guid + "\"}").getAsJsonObject().get("Status").getAsInt();
    }

    private static List<String> titles(JsonElement notes) {
        List<String> out = new ArrayList<>();
        // Search's RetObject is taken as an array of note objects, and only their Title strings
        // are collected.
        for (JsonElement n : (JsonArray) notes) out.add(((JsonObject) n).get("Title").getAsString());
        return out;
    }
}
