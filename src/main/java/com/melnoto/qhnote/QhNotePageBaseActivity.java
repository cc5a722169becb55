/*
 * Abstract base activity for a note page that takes strokes either from touch or from a Bluetooth
 * pen, and lets the user edit the page's background and pen settings. InitView binds the toolbar,
 * pop-up panels, pen colour and size lists and the drawing board, and creates the Bluetooth draw
 * handler, so it has to run before InitEvent, InitPenSettings and LoadPage. InitEvent then routes
 * most taps to onClick, which dispatches on the view id. Page edits such as undo, redo, clear,
 * background colour and background image change FCurrentPage first, then refresh the board and
 * call ResetButtonState. BleListener receives pen callbacks and posts UI work with runOnUiThread:
 * connection changes, switching to the Bluetooth pen, drawing the converted stroke data, and page
 * turns, which go to the subclass's bleNextPage.
 */
package com.melnoto.qhnote;

import codec.DataConverter;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrara.ble.IHqBleListener;
import com.talrara.ble.base.HqBaseBleDrawActivity;
import com.talrara.ble.core.QhNoteDevice;
import com.talrara.ble.core.QhNoteDeviceManager;
import com.talrara.ble.core.QhOptions;
import com.talrara.ble.view.QhBleDeviceConnectActivity;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.melnoto.drawingutils.QhDensityUtils;
import com.melnoto.fileutils.QhDateUtils;
import com.melnoto.fileutils.QhUriUtils;
import com.melnoto.qhnote.Base.QhNoteResType;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteLine;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhNoteResource;
import com.melnoto.qhnote.Control.QhBleDrawHandler;
import com.melnoto.qhnote.Control.QhDrawType;
import com.melnoto.qhnote.Control.QhNoteDrawingBoard;
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg;
import com.melnoto.qhnote.Interface.IQhBoardDrawListener;
import com.melnoto.qhnote.Interface.IQhNoteManager;
import com.melnoto.qhnote.Manager.QhNoteBizManager;
import com.melnoto.qhnote.Manager.QhNoteSettingManager;
import com.melnoto.qhnote.Utils.QhDiskUtils;
import com.melnoto.qhnote.Utils.QhFileProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: PageActivity基类
 */
public abstract class QhNotePageBaseActivity extends HqBaseBleDrawActivity
        implements View.OnClickListener, IQhBoardDrawListener {
    protected Handler FHandler = new Handler();
    protected String FAppUrl;
    protected String FNetDiskUrl;
    protected String FToken;
    protected String FImei;
    protected String FUserAgent;
    protected int FAppType;
    protected Context FContext;
    protected String FVersion;
    protected String FStoragePath; // 存放数据文件的路径
    /**
     * Pen and page settings are saved in QhOptions under keys built from FAppType, so each app
     * type keeps its own last pen colour and size.
     */
    protected String FUId = null;
    protected IQhNoteManager FNoteManager = null;
    /**
     * Holds the page resources. AddRes registers new background pictures here, and InitBackImages
     * builds its thumbnail strip from GetResources.
     */
    protected QhNoteFile FNoteFile = null;
    /**
     * Every edit and refresh in this class targets this page. ResetButtonState and the undo, redo
     * and clear branches of onClick dereference it without a null check, so a page must be loaded
     * before those run.
     */
    protected QhNotePage FCurrentPage = null; // 当前页面
    /**
     * Camera output file. It is created when the take-picture panel is tapped, then read back by
     * onActivityResult with request code 12 and by the camera-permission branch of
     * onRequestPermissionsResult.
     */
    protected File FSavedPic = null;
    protected QhOptions FOptions = null;
    /**
     * Gates Bluetooth stroke data. While it is false, OnDataReceived drops incoming data instead
     * of posting it to the board.
     */
    protected boolean FIsDrawMode = false; // 绘画模式

    protected Toolbar FToolBar = null;
    protected LinearLayout FPnlUndo = null;
    protected LinearLayout FPnlRedo = null;
    protected LinearLayout FPnlClear = null;
    protected ImageView FImgUndo = null;
    protected ImageView FImgRedo = null;
    protected ImageView FImgClear = null;
    protected ImageView FImgBluetooth = null; // Bluetooth connect image
    protected LinearLayout FPnlPopBackSet = null; // 背景设置面板
    protected LinearLayout FPnlBackImgs = null; // 背景图片
    protected LinearLayout FPnlPopPenSet = null; // 画笔设置面板
    protected List<ImageView> listPenColorItems = new ArrayList<>(); // 画笔颜色触发图标列表
    protected List<ImageView> listPenSizeItems = new ArrayList<>(); // 画笔粗细

    /**
     * Selection markers for the four background colour choices. InitBackcolorOptions shows at most
     * one of them at a time.
     */
    protected View FImgWhite = null;
    protected View FImgGray = null;
    protected View FImgYellow = null;
    protected View FImgBlue = null;
    /**
     * Shown when the Bluetooth pen takes over drawing. Tapping pnl_disconnect hides it again.
     * OnPenAction null-checks it before use.
     */
    protected LinearLayout FPnlDisConnect = null;

    protected LinearLayout FPnlPageContainer = null;
    /**
     * Wraps the drawing board together with its background layer. Page, background colour and
     * background image refreshes go through it, while strokes and pen settings go to FDrwBoard,
     * its inner board.
     */
    protected QhNoteDrawingBoardWithBgImg FDrwBoardWithBgImg = null;
    protected QhNoteDrawingBoard FDrwBoard = null;
    protected LinearLayout FBottomBar = null;

    /**
     * Request code for the app-details settings screen opened from the camera-denied dialog.
     */
    final int REQUEST_PERMISSION_SETTING = 100;
    /**
     * Request code for the camera permission prompt. onRequestPermissionsResult matches it to
     * launch the camera once permission is granted.
     */
    final int REQ_CAMERA_PERMISSION = 102;

    /**
     * Request code for the system prompt that asks the user to turn Bluetooth on.
     */
    private final int REQUEST_CODE_ENABLE = 101;
    /**
     * Request code matched by the Bluetooth branch of onRequestPermissionsResult.
     */
    private int REQ_BLUETOOTH_PERMISSION = 101;
    /**
     * Created lazily by getBleListener and reused after that, so the base class always receives
     * the same listener instance.
     */
    private IHqBleListener.Stub bleListener = null;
    /**
     * Turns converted pen data into strokes on FDrwBoard. It is built at the end of InitView, so
     * it must exist before the first OnDataReceived call posts drawing work.
     */
    private QhBleDrawHandler bleDrawHandler;

    /**
     * Listener handed to the base BLE activity. Each callback that touches views posts its work
     * with runOnUiThread instead of changing views directly.
     */
    private class BleListener extends IHqBleListener.Stub {
        @Override
        public void OnStateChanged(int state) {

            // The device state arrives as a plain int, so it is compared against the ordinal of
            // the board-state enum.
            if (state == QhNoteDevice.QhNoteBoardState.STATE_CONNECTED
                    .ordinal()) {
                // On connect, a centred toast names the bonded device, then
                // onBleConnectChanged(true) keeps the screen on and swaps the Bluetooth icon.
                runOnUiThread(new Runnable() {// 弹出连接成功提示
                    @Override
                    public void run() {
                        Toast t = Toast.makeText(QhNotePageBaseActivity.this,
                                "已连接设备："
                                        + QhNoteDeviceManager
                                                .getInstance(
                                                        QhNotePageBaseActivity.this)
                                                .getBluetoothDevice().getName(),
                                Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        onBleConnectChanged(true);
                    }
                });
            } else if (state == QhNoteDevice.QhNoteBoardState.STATE_DISCONNECTED
                    .ordinal()) {

                // On disconnect, the board goes back to the touch pen so finger drawing works
                // again, and the icon and screen flag are reset.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FDrwBoard.setDrawTool(QhDrawType.TouchPen);
                        onBleConnectChanged(false);
                    }
                });
            }
        }

        /**
         * Command responses, parse errors, storage-clean results and sync events get no handling
         * in this activity.
         */
        @Override
        public void OnGetCmdResponse(int type, int arg) {
        }

        @Override
        public void OnParseDataError(byte data) {

        }

        @Override
        public void OnPenAction(final int action) {
            // The tool check runs on the calling thread before posting. Once the board is on
            // BlueToothPen, later pen actions skip this block entirely. A pen-down switches the
            // board to the Bluetooth pen with a visible cursor and shows the disconnect panel. Any
            // action, whether down or up, closes open pop panels.
            if (FDrwBoard.getDrawTool() != QhDrawType.BlueToothPen) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (action == QhNoteDevice.QhNotePenAction.Down
                                .ordinal()) {
                            FDrwBoard.setDrawTool(QhDrawType.BlueToothPen);
                            FDrwBoard.setDisplayCursor(true);
                            if (FPnlDisConnect != null) {
                                FPnlDisConnect.setVisibility(View.VISIBLE);
                            }
                        } else if (action == QhNoteDevice.QhNotePenAction.Up
                                .ordinal()) {

                        }
                        ClosePopWindow();
                    }
                });
            }
        }

        @Override
        public void OnDataReceived(final String data, final int colorIndex) {
            // FIsDrawMode is read before posting, so data that arrives while drawing is off is
            // discarded rather than queued.
            if (FIsDrawMode) {
                runOnUiThread(new Runnable() {// 在主线程中绘制图形
                    @Override
                    public void run() {
                        try {
                            // DataConverter turns the raw string into the form sendData2Edit
                            // draws, with the pen's colour index. If it throws an IOException, the
                            // trace is printed and only that chunk is skipped.
                            bleDrawHandler.sendData2Edit(
                                    new DataConverter().convertData(data), colorIndex);
                        } catch (IOException e) {

                            e.printStackTrace();
                        }

                    }
                });
            }
        }

        @Override
        public void OnShouldTurnPage() {
            // The device asked for a new page. The subclass decides what that means, on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleNextPage();
                }
            });
        }

        @Override
        public void OnGetCleanStorageResult(boolean successful) {

        }

        @Override
        public void OnSyncDataCompleted(String saveFileName) {

        }

        @Override
        public void OnSyncDataError() {

        }

        @Override
        public void OnSyncDataCanceled() {

        }
    }// class BleListener{

    /**
     * Holds no set-up of its own. Views and options are bound later, in onCreate and InitView.
     */
    public QhNotePageBaseActivity() {

    }

    /**
     * Called on the UI thread when the pen device signals a page turn. Subclasses move
     * FCurrentPage on and load it.
     */
    protected abstract void bleNextPage();

    /**
     * 设置画笔颜色：1.设置组件状态；2.设置有效性；3.保存配置参数。
     */
    protected void SetPenColor(ImageView colorView) {
        // setPenColorStatusView marks the tapped view among listPenColorItems and returns the
        // colour it stands for. That colour goes to the board and is saved, so InitView and
        // InitPenSettings restore it next time.
        int newValue = QhNoteSettingManager.setPenColorStatusView(colorView,
                listPenColorItems);
        FDrwBoard.setPenColor(newValue);
        FOptions.SetParam(getPenColorKey(), newValue);
    }

    /**
     * 设置画笔大小
     */
    private void SetPenSize(ImageView sizeView) {
        // Same flow as SetPenColor. The tapped size view yields a size level, which is applied to
        // the board and saved under the size key.
        int newValue = QhNoteSettingManager.setPenSizeStatusView(sizeView,
                listPenSizeItems);
        FDrwBoard.setPenSizeLevel(newValue);
        FOptions.SetParam(getPenSizeLevelKey(), newValue);
    }

    /**
     * For example, FAppType 2 gives the key "LastPenColor_2", so app types do not overwrite each
     * other's pen colour.
     */
    protected String getPenColorKey() {
        return "LastPenColor_" + FAppType;
    }

    protected String getPenSizeLevelKey() {
        return "LastPenSizeLevel_" + FAppType;
    }

    // / <summary>
    // / 处理界面初始化时动作
    // / </summary>
    protected void InitEvent() {
        // 工具条的按钮代码
        FPnlUndo.setOnClickListener(this);
        // InitEvent needs InitView to have run first: these panels and the colour and size lists
        // are only filled there. Undo, redo, clear and the Bluetooth icon all route to onClick.
        FPnlRedo.setOnClickListener(this);
        FPnlClear.setOnClickListener(this);
        FImgBluetooth.setOnClickListener(this);
        // The two settings toggles use their own listeners and never reach onClick.
        findViewById(R.id.pnl_bgsetting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleBgSetting();
                    }
                });

        findViewById(R.id.pnl_pen_setting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TogglePenSetting();
                    }
                });

        // These loops register every size and colour item, so their ids must also appear in
        // onClick's colour and size branches.
        for (ImageView iv : listPenSizeItems) {
            iv.setOnClickListener(this);
        }

        for (ImageView iv : listPenColorItems) {
            iv.setOnClickListener(this);
        }

        // The four background colour panels and the three picture panels are dispatched by
        // onClick's id branches.
        findViewById(R.id.pnl_color_white).setOnClickListener(this);
        findViewById(R.id.pnl_color_gray).setOnClickListener(this);
        findViewById(R.id.pnl_color_yellow).setOnClickListener(this);
        findViewById(R.id.pnl_color_blue).setOnClickListener(this);

        findViewById(R.id.pnl_take_pic).setOnClickListener(this);
        findViewById(R.id.pnl_select_pic).setOnClickListener(this);
        findViewById(R.id.pnl_remove_pic).setOnClickListener(this);
    }

    /**
     * 画笔设置初始化
     */
    protected void InitPenSettings() {
        // Reads the saved pen colour and size level, falling back to #0000FF and level 1, the same
        // defaults as InitView, and marks the matching views. The casts assume the stored values
        // are Integers.
        int color = (Integer) FOptions.GetParam(getPenColorKey(),
                Color.parseColor("#0000FF"));
        int sizeIndex = (Integer) FOptions.GetParam(getPenSizeLevelKey(), 1);
        QhNoteSettingManager.initPenColor(color, listPenColorItems);
        QhNoteSettingManager.initPenSize(sizeIndex, listPenSizeItems);
    }

    /**
     * Must run after the activity's content view is set, since every lookup here expects these ids
     * in the layout. It also fills the colour and size lists, so calling it twice would add each
     * item again.
     */
    protected void InitView() {
        // The application context is what later colour lookups, toasts and FileProvider URIs use.
        FContext = getApplicationContext();
        FOptions = QhOptions.getInstance(this);
        FToolBar = (Toolbar) findViewById(R.id.toolbar);
        FToolBar.setTitle("");
        setSupportActionBar(FToolBar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // at this point.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        FPnlUndo = (LinearLayout) findViewById(R.id.pnl_undo);
        FPnlRedo = (LinearLayout) findViewById(R.id.pnl_redo);
        FPnlClear = (LinearLayout) findViewById(R.id.pnl_clear);
        FImgUndo = (ImageView) findViewById(R.id.iv_undo);
        FImgRedo = (ImageView) findViewById(R.id.iv_redo);
        FImgClear = (ImageView) findViewById(R.id.iv_clear);
        FImgBluetooth = (ImageView) findViewById(R.id.iv_bluetooth);
        FBottomBar = (LinearLayout) findViewById(R.id.pnl_bottombar);

        FPnlPopBackSet = (LinearLayout) findViewById(R.id.pop_bg_setting);
        // Being focusable in touch mode lets the Toggle methods give the panel focus. The touch
        // listener consumes every touch so it never reaches the board underneath.
        FPnlPopBackSet.setFocusableInTouchMode(true);
        FPnlPopBackSet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        FPnlBackImgs = (LinearLayout) findViewById(R.id.pnl_bgimgs);
        FPnlPopPenSet = (LinearLayout) findViewById(R.id.pop_pen_setting);
        FPnlPopPenSet.setFocusableInTouchMode(true);
        FPnlPopPenSet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 添加画笔颜色
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_red));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_green));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_blue));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_black));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_white));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_yellow));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_purple));
        listPenColorItems.add((ImageView) findViewById(R.id.iv_color_skyblue));
        ((ImageView) findViewById(R.id.iv_color_blue)).setImageResource(R.mipmap.note_select);

        // Blue and the first size item start out marked, before InitPenSettings applies any saved
        // values.
        listPenSizeItems.add((ImageView) findViewById(R.id.iv_weight_01));
        listPenSizeItems.add((ImageView) findViewById(R.id.iv_weight_02));
        listPenSizeItems.add((ImageView) findViewById(R.id.iv_weight_03));
        listPenSizeItems.add((ImageView) findViewById(R.id.iv_weight_04));

        ((ImageView) findViewById(R.id.iv_weight_01)).setBackgroundResource(R.drawable.round_lightgray);

        FImgWhite = findViewById(R.id.img_color_white);
        FImgGray = findViewById(R.id.img_color_gray);
        FImgYellow = findViewById(R.id.img_color_yellow);
        FImgBlue = findViewById(R.id.img_color_blue);

        FPnlPageContainer = (LinearLayout) findViewById(R.id.pnl_page_container);
        // The page container does not take clicks itself. Touches go to the board inside it.
        FPnlPageContainer.setClickable(false);

        FDrwBoardWithBgImg = (QhNoteDrawingBoardWithBgImg) findViewById(R.id.drawing_board);
        // Single-board mode. Its inner board is the one all drawing and pen settings use.
        FDrwBoardWithBgImg.setIsDoubleBoard(false);
        FDrwBoard = FDrwBoardWithBgImg.GetDrawingBoard();

        // Pen colour and size load from the same keys and defaults as InitPenSettings, so the
        // board and the selection marks agree.
        FDrwBoard.setPenColor((Integer) FOptions.GetParam(getPenColorKey(), Color.parseColor("#0000FF")));
        FDrwBoard.setPenSizeLevel((Integer) FOptions.GetParam(getPenSizeLevelKey(), 1));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The pop panels take focus when opened. Touching the board moves focus back to it, which
        // closes any open panel.
        FDrwBoard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ClosePopWindow();
                }
            }
        });

        // The handler is bound to the board instance found above, so it has to be created after
        // FDrwBoard is assigned.
        bleDrawHandler=new QhBleDrawHandler(this.FDrwBoard);
    }

    // 加载页面
    protected void LoadPage() {
        // Does nothing without a current page. Otherwise click-through is turned off so the board
        // takes input, the page is shown, and the buttons are updated.
        if (FCurrentPage != null) {
            FDrwBoard.setClickThrough(false); // 关闭点击穿透模式..
            FDrwBoardWithBgImg.SetPage(FCurrentPage);
            ResetButtonState();
        }
    }

    // / <summary>
    // / 处理关闭状态
    // / </summary>
    protected boolean OnGoBack() {
        // Always reports RESULT_OK to the caller and returns true, so onKeyDown treats the back
        // key as handled.
        setResult(RESULT_OK);
        finish();
        return true;
    }

    // / <summary>
    // / 重置撤销、重做、清除按钮的状态
    // / </summary>
    protected void ResetButtonState() {
        // Undo and redo follow the page's own history. Clear is enabled only when the page has at
        // least one line, so an empty page greys it out.
        FPnlUndo.setEnabled(FCurrentPage.getCanUnDo());
        FImgUndo.setEnabled(FCurrentPage.getCanUnDo());

        FPnlRedo.setEnabled(FCurrentPage.getCanReDo());
        FImgRedo.setEnabled(FCurrentPage.getCanReDo());

        FPnlClear.setEnabled(FCurrentPage.getLines().size() > 0);
        FImgClear.setEnabled(FCurrentPage.getLines().size() > 0);
    }

    /**
     * 画板背景
     */
    protected void SetPageBackImgResource(File filePath) {
        // 引用到文件夹，并设置引用的ID
        String filename = QhNoteBizManager.getProcessedResPath(this.FContext,
                this.FStoragePath, filePath.getPath());
        // The picture is first processed into the storage folder, then registered as a note
        // resource. The page stores only that resource's guid. The redo list is reset, the board
        // redraws the background, and the thumbnail strip is rebuilt so the new picture shows up
        // there.
        QhNoteResource pageRes = this.FNoteFile.AddRes(filename);
        this.FCurrentPage.SetBackImage(pageRes.getGuid());
        this.FCurrentPage.ResetReDoList();
        this.FDrwBoardWithBgImg.RefreshBackImage(this.FCurrentPage);
        this.InitBackImages();
        this.ResetButtonState();
    }

    /**
     * 设置页面背景色
     */
    protected void SetPageBackgroundColor(int color) {
        // The selection marker is updated before the page changes. The page then takes the colour,
        // its redo list is reset, and the board repaints the background.
        InitBackcolorOptions(color);
        this.FCurrentPage.setBackColor(color);
        this.FCurrentPage.ResetReDoList();
        // 刷新显示画板的所用页面
        this.FDrwBoardWithBgImg.RefreshBackColor(this.FCurrentPage);
        this.ResetButtonState();
    }

    // 关闭弹出面板，有面板被关闭时返回true
    protected boolean ClosePopWindow() {
        // Returns false here, meaning no panel was closed. Callers then carry on with undo, redo,
        // clear or going back. True is meant as "this input only closed a panel".
        return false;
    }

    protected void InitBackcolorOptions(int color) {
        // All four markers are hidden first, then only the one whose resource colour equals the
        // argument is shown. A colour outside these four leaves all of them hidden.
        FImgWhite.setVisibility(View.GONE);
        FImgGray.setVisibility(View.GONE);
        FImgYellow.setVisibility(View.GONE);
        FImgBlue.setVisibility(View.GONE);

        if (color == ContextCompat.getColor(this.FContext, R.color.note_white))
            FImgWhite.setVisibility(View.VISIBLE);
        else if (color == ContextCompat.getColor(this.FContext, R.color.note_gray))
            FImgGray.setVisibility(View.VISIBLE);
        else if (color == ContextCompat.getColor(this.FContext, R.color.note_light_yellow))
            FImgYellow.setVisibility(View.VISIBLE);
        else if (color == ContextCompat.getColor(this.FContext, R.color.note_light_blue))
            FImgBlue.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化背景图列表，点击其中一张时将其设置为当前背景图
     */
    protected void InitBackImages() {
        // Counts down and stops at index 1, so the first child of the strip stays and only earlier
        // thumbnails are removed. Removing from the end keeps the remaining indices valid: with
        // four children, indices 3, 2 and 1 go.
        for (int i = FPnlBackImgs.getChildCount() - 1; i > 0; i--)
            FPnlBackImgs.removeViewAt(i);

        List<QhNoteResource> reses = FNoteFile.GetResources();
        for (final QhNoteResource res : reses) {
            // Only image resources get a thumbnail. Other resource types in the note file are
            // skipped.
            if (res.getType() == QhNoteResType.Image) {
                ImageView imgView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are 8dp top and bottom and 5dp left and right. The width is fixed at
                // 35dp.
                int verticalmargin = QhDensityUtils.dip2px(this, 8);
                int horizontalmargin = QhDensityUtils.dip2px(this, 5);
                params.setMargins(horizontalmargin, verticalmargin, horizontalmargin, verticalmargin);
                params.width = QhDensityUtils.dip2px(this, 35);
                Bitmap bmp = res.AsThumbnailBitmap(params.width);
                // The height keeps the thumbnail's aspect ratio using integer maths. For example,
                // at density 2 the width is 70px, and a 200x100 bitmap gives 70*100/200 = 35px.
                params.height = (params.width * bmp.getHeight() / bmp.getWidth());
                imgView.setLayoutParams(params);
                imgView.setBackgroundResource(R.drawable.border_thin_sm_gray);
                imgView.setImageBitmap(bmp);
                // The resource guid is stored in the tag so the click handler can set it as the
                // page background.
                imgView.setTag(res.getGuid());
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking an existing thumbnail only sets the background and refreshes it.
                        // Redo history and button state are left as they are. The click already
                        // runs on the UI thread, where runOnUiThread runs the refresh straight
                        // away.
                        FCurrentPage.SetBackImage(v.getTag().toString());
                        // 界面更新
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FDrwBoardWithBgImg.RefreshBackImage(FCurrentPage);
                            }
                        });
                    }
                });
                FPnlBackImgs.addView(imgView);
            }
        }
    }

    // 显示/关闭背景设置界面
    protected void ToggleBgSetting() {
        // Visibility is read before ClosePopWindow, so tapping the toggle while its panel is open
        // does not reopen it. Opening a panel focuses it and stops board input until focus returns
        // to the board.
        boolean visible = (FPnlPopBackSet.getVisibility() == View.VISIBLE); // 背景设置窗在前，弹出后无需再弹出
        ClosePopWindow();
        if (!visible) {
            FPnlPopBackSet.setVisibility(View.VISIBLE);
            FPnlPopBackSet.requestFocus();
            FDrwBoard.setIsUserEnable(false);
        }
    }

    protected void TogglePenSetting() {
        // Same open-once flow as ToggleBgSetting, but for the pen settings panel.
        boolean visible = (FPnlPopPenSet.getVisibility() == View.VISIBLE); // 画笔设置窗在前，弹出后无需再弹出
        ClosePopWindow();
        if (!visible) {
            FPnlPopPenSet.setVisibility(View.VISIBLE);
            FPnlPopPenSet.requestFocus();
            FDrwBoard.setIsUserEnable(false);
        }
    }

    // IQhBoardDrawListener 接口
    @Override
    public void actionDown(QhNoteLine line) {
    }

    @Override
    public void actionUp(QhNoteLine line) {
        // After each finished stroke, undo and clear are re-evaluated, so they turn on after the
        // first line.
        ResetButtonState();
    }

    @Override
    protected IHqBleListener.Stub getBleListener() {
        // Created on first request and returned on every later call.
        if (bleListener == null) {
            bleListener = new BleListener();
        }
        return bleListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Code 11 is the gallery pick from onClick. A content URI is resolved to a file path
            // through QhUriUtils, and any other URI uses its own path. If no path can be found,
            // the pick is ignored.
            if (requestCode == 11) {
                Uri uriPhoto = data.getData();
                String url = uriPhoto.getPath();
                if (uriPhoto.toString().toLowerCase()
                        .startsWith("content://")) {
                    url = QhUriUtils.getFilePathFromUri(QhNotePageBaseActivity.this, uriPhoto);
                }
                if (url == null) return;
                SetPageBackImgResource(new File(url));
            } else if (requestCode == 12) {
                // Code 12 is the camera capture. Success is judged only by whether the camera
                // wrote FSavedPic.
                if (FSavedPic.exists()) {
                    SetPageBackImgResource(FSavedPic);
                } else {
                    Toast.makeText(FContext, R.string.note_get_picture_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onBleConnectChanged(boolean isConnected) {
        // 设置保持屏幕高亮显示
        if (isConnected) {
            // While a pen is connected, the window keeps the screen on and the icon shows the
            // connected state. Disconnecting reverses both.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            FImgBluetooth.setImageResource(R.drawable.bluetooth_connected);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            FImgBluetooth.setImageResource(R.drawable.bluetooth);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Ids not listed here fall through with no action.
        int id = v.getId();
        if (id == R.id.pnl_undo) {
            // Undo, redo and clear act only when ClosePopWindow reports that no panel was closed,
            // so a tap that closes a panel does nothing else.
            if (!ClosePopWindow()) {
                if (FCurrentPage.getCanUnDo()) {
                    FCurrentPage.UnDo();
                    FDrwBoardWithBgImg.RefreshPage(FCurrentPage);
                    ResetButtonState();
                }
            }
        } else if (id == R.id.pnl_redo) {
            if (!ClosePopWindow()) {
                if (FCurrentPage.getCanReDo()) {
                    FCurrentPage.ReDo();
                    FDrwBoardWithBgImg.RefreshPage(FCurrentPage);
                    ResetButtonState();
                }
            }
        } else if (id == R.id.pnl_clear) {
            if (!ClosePopWindow()) {
                // After clearing the page, the board redraws its lines and the buttons are
                // updated. The redo list is not reset here.
                FCurrentPage.Clear();
                // 页面上画的线条
                FDrwBoard.ReDraw();
                ResetButtonState();
            }
        } else if (id == R.id.iv_color_red
                || id == R.id.iv_color_green
                || id == R.id.iv_color_blue
                || id == R.id.iv_color_black
                || id == R.id.iv_color_white
                || id == R.id.iv_color_yellow
                || id == R.id.iv_color_purple
                || id == R.id.iv_color_skyblue) {
            SetPenColor((ImageView) v);
        } else if (id == R.id.iv_weight_01
                || id == R.id.iv_weight_02
                || id == R.id.iv_weight_03
                || id == R.id.iv_weight_04) {
            SetPenSize((ImageView) v);
        } else if (id == R.id.pnl_disconnect) {
            // Goes back to finger drawing and hides the disconnect panel. Later pen-down events
            // can switch back to the Bluetooth pen.
            FDrwBoard.setDrawTool(QhDrawType.TouchPen);
            FPnlDisConnect.setVisibility(View.GONE);
        } else if (id == R.id.pnl_color_white) { // 设置背景色...
            SetPageBackgroundColor(ContextCompat.getColor(this.FContext,
                    R.color.note_white));
        } else if (id == R.id.pnl_color_gray) {
            SetPageBackgroundColor(ContextCompat.getColor(this.FContext,
                    R.color.note_gray));
        } else if (id == R.id.pnl_color_yellow) {
            SetPageBackgroundColor(ContextCompat.getColor(this.FContext,
                    R.color.note_light_yellow));
        } else if (id == R.id.pnl_color_blue) {
            SetPageBackgroundColor(ContextCompat.getColor(this.FContext,
                    R.color.note_light_blue));
        } else if (id == R.id.pnl_select_pic) {
            // Opens an image picker. The result comes back in onActivityResult under code 11.
            Intent newintent = new Intent();
            newintent.setType("image/*");
            newintent.setAction(Intent.ACTION_PICK);
            startActivityForResult(newintent, 11);
        } else if (id == R.id.pnl_take_pic) {
            // A new file, named with the time in yyyyMMddHHmmss form followed by _temp.jpg, is
            // created on every tap before the permission check. The permission-result path reuses
            // it.
            FSavedPic = new File(FStoragePath,
                    QhDateUtils.GetCurrentTime("yyyyMMddHHmmss")
                            + "_temp.jpg");
            PackageManager pm = getPackageManager();
            // ===检查相机权限
            if (pm.checkPermission(Manifest.permission.CAMERA,
                    getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // With camera permission, the capture intent gets a FileProvider URI only when
                // external storage is available. Every activity that can handle the intent is
                // granted write access to that URI, because a FileProvider URI needs an explicit
                // grant before another app can write to it.
                Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (QhDiskUtils.hasSdcard()) {
                    // 传递给相机并且还需要相机操作结束后返回图片保存路径
                    Uri uri = QhFileProviderUtils.GetUriForFileByFileProvider(
                            FContext, FSavedPic);
                    List<ResolveInfo> resInfoList = pm
                            .queryIntentActivities(cintent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        FContext.grantUriPermission(packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    cintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                startActivityForResult(cintent, 12);
            } else {// 请求相机权限
                // Without permission the app asks for it. onRequestPermissionsResult then either
                // launches the camera or offers the settings screen.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQ_CAMERA_PERMISSION);
            }
        } else if (id == R.id.pnl_remove_pic) {
            // Removes the page's background picture and repaints the background.
            this.FCurrentPage.RemoveBackImage(); // 界面更新
            FDrwBoardWithBgImg.RefreshBackImage(FCurrentPage);
        } else if (id == R.id.iv_bluetooth) {
            // 系统版本低于5.0时给出提示
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // On systems older than 5.0 the user is warned, but the connect screen still
                // opens.
                Toast.makeText(this, R.string.bluetooth_sysversion_low,
                        Toast.LENGTH_SHORT).show();
            }
            Intent bindDevice = new Intent(this,
                    QhBleDeviceConnectActivity.class);
            startActivity(bindDevice);
        }
    }// onclick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swipe-back is switched off for this page. It has to come after super.onCreate, so
        // SwipeBackHelper can find the current page.
        super.onCreate(savedInstanceState);

        // 在super.onCreate方法后再调用下面的代码
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false);// 设置是否可以滑动返回

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and drops the thumbnail views, which relies on InitView
        // having set FPnlBackImgs.
        FPnlBackImgs.removeAllViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a pop panel if there is one, otherwise it leaves through OnGoBack. The
        // key is reported as handled either way. Other keys go to the default handling.
        boolean bval = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!ClosePopWindow()) // 仍未处理
                OnGoBack();
            bval = true;
        } else
            bval = super.onKeyDown(keyCode, event);
        return bval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // 请求相机权限
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // Each result entry is handled separately. A denial shows a dialog with quit and
            // go-to-settings choices. A grant launches the camera straight to FSavedPic, which the
            // take-picture tap created.
            for (int item = 0; item < grantResults.length; item++) {
                if (grantResults[item] == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.sys_hint)
                            .setMessage(R.string.denied_camera_permission)
                            .setCancelable(false)
                            .setNegativeButton(R.string.quit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.to_set,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            // 跳转到系统设置界面
                                            Intent intent = new Intent(
                                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // A package URI for this app opens its details page in
                                            // system settings.
                                            Uri uri = Uri.fromParts("package",
                                                    getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent,
                                                    REQUEST_PERMISSION_SETTING);
                                        }
                                    }).create().show();
                } else if (grantResults[item] == PackageManager.PERMISSION_GRANTED) {
                    Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (QhDiskUtils.hasSdcard()) {
                        // 传递给相机并且还需要相机操作结束后返回图片保存路径
                        cintent.putExtra(MediaStore.EXTRA_OUTPUT,
                                QhFileProviderUtils.GetUriForFileByFileProvider(
                                        FContext, FSavedPic)); // 实际照片保存到指定的URI地址；
                    }
                    startActivityForResult(cintent, 12);
                }
            }
        }

        if (requestCode == REQ_BLUETOOTH_PERMISSION) {

            // Any denial wins: it sets the flag to false and stops the loop. Otherwise a single
            // grant is enough. For example, [GRANTED, DENIED] gives false, [GRANTED, GRANTED]
            // gives true, and an empty array leaves it false.
            boolean shouldOpenBluetooth = false;
            for (int item = 0; item < grantResults.length; item++) {
                if (grantResults[item] == PackageManager.PERMISSION_DENIED) {
                    shouldOpenBluetooth = false;
                    break;
                }

                if (grantResults[item] == PackageManager.PERMISSION_GRANTED) {
                    shouldOpenBluetooth = true;
                }
            }// for

            // A device without a Bluetooth adapter returns quietly. If the adapter exists but is
            // off, the system is asked to turn it on.
            if (shouldOpenBluetooth) {
                // 获取本地蓝牙适配器
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // 当前设备没蓝牙模块时
                if (mBluetoothAdapter == null) {

                    return;
                }

                // 有蓝牙模块，判断蓝牙是否开启,如果没有开启,开启蓝牙
                if (!mBluetoothAdapter.isEnabled()) {
                    // 请求打开蓝牙
                    Intent mIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(mIntent, REQUEST_CODE_ENABLE);
                }
            }// shouldOpenBluetooth
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}// class QhNotePageBaseActivity
