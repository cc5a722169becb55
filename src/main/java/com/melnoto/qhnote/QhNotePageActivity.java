/*
 * Shows one page of a note and lets the user page through it, mark, delete, export or share the
 * page, and switch between a read mode, where the drawing board passes touches through, and a draw
 * mode with an edit title bar. On the first onResume a background thread wires the click handlers
 * and reads the intent extras. It then takes the note file and page from the note manager's cache
 * and posts page loading through FHandler. Paging from buttons or flings first closes any open pop
 * panel, then runs an animation whose end callback swaps FCurrentPage and calls LoadPage.
 * FCurrentPage and FNoteFile are shared by every handler; onStop caches, saves and uploads the
 * file, and onDestroy releases page bitmaps.
 */
package com.melnoto.qhnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoto.drawingutils.QhBitmapUtils;
import com.melnoto.fileutils.QhFileUtils;
import com.melnoto.netutils.QhUrlUtils;
import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Core.QhNoteCacheManager;
import com.melnoto.qhnote.Core.QhNoteManager;
import com.melnoto.qhnote.Manager.QhNoteBizManager;
import com.melnoto.qhnote.Utils.QhFileProviderUtils;

import java.io.File;

public class QhNotePageActivity extends QhNotePageBaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Guards the one-time setup in onResume so that returning to the activity does not reload data
     * or re-wire events.
     */
    private boolean FIsFirst = true;
    private FrameLayout FPnlTitle = null;

    // 左上角
    private LinearLayout FMenuLeft = null;
    // 左下角
    private LinearLayout FPnlPrevPage = null;
    private TextView FTvPage = null;
    private LinearLayout FPnlNextPage = null;
    private ImageView FImgNextPage = null;
    private ImageView FImgAddPage = null;
    /**
     * Besides user taps, this button is clicked from code (InitData, ShowNewPageWithAnimation), so
     * its onClick branch is the single place that enters draw mode.
     */
    private LinearLayout FPnlToDrawMode;

    // 右上角
    private LinearLayout FPnlEditTitle = null;
    private LinearLayout FPnlPopExportToolbar = null;

    private ImageView FIvMarker = null;
    /**
     * Fed from both dispatchTouchEvent and onTouchEvent with this activity as listener; of its
     * callbacks only onFling and onSingleTapUp do any work.
     */
    private GestureDetector detector = null;
    /**
     * Horizontal distance in pixels a fling must exceed to turn the page; a fling from x=300 to
     * x=200 covers 100 > 80 and goes to the next page.
     */
    int offset = 80;

    /**
     * Asks for confirmation; on OK the neighbour page to show is chosen before the current page is
     * removed, preferring the previous page and falling back to the next.
     */
    private void DeletePage() {
        //参数都设置完成,调用 AlertDialog.Builder创建对话框
        new AlertDialog.Builder(this).setTitle(R.string.warning)
                .setMessage(R.string.confirm_delete_page)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The neighbour is looked up by the current page's guid, so this must
                        // happen before RemovePage.
                        QhNotePage page = FNoteFile.GetPrevPage(FCurrentPage.getGuid());
                        if (page == null) {
                            page = FNoteFile.GetNextPage(FCurrentPage.getGuid());
                        }

                        FNoteFile.RemovePage(FCurrentPage);
                        // No neighbour means the deleted page was the only one, so the activity
                        // closes with RESULT_OK instead of showing an empty view.
                        if (page == null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            FCurrentPage = page;
                            FHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LoadPage();
                                }
                            });
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Renders the current page to a bitmap as wide as the screen and saves it to the gallery under
     * "NoteImg", named by the page guid with a .png suffix.
     */
    private void ExportPage() {
        String rptName = FCurrentPage.getGuid() + ".png";
        // 获取屏幕宽度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Height keeps a 4:3 portrait ratio with integer division, e.g. width 720 gives
        // 720*320/240 = 960.
        int screenHeight = (screenWidth * 320) / 240;
        // context, authority,bmp
        String authority = getPackageName() + ".fileprovider";
        QhBitmapUtils.saveImageToGallery(FContext, authority,
                FCurrentPage.getPicpure(screenWidth, screenHeight),
                "NoteImg", rptName);
    }

    /**
     * Looks up the views this class uses; it needs the layout set first, which SetupActivity
     * ensures by running after the base setup.
     */
    private void InitControls() {
        FPnlTitle = findViewById(R.id.pnl_title);
        FPnlPrevPage = findViewById(R.id.pnl_prev);
        FPnlNextPage = findViewById(R.id.pnl_next);

        FImgNextPage = findViewById(R.id.img_next_page);
        FImgAddPage = findViewById(R.id.img_float_add);
        FTvPage = findViewById(R.id.tv_page);
        FMenuLeft = findViewById(R.id.pnl_left);

        FIvMarker = findViewById(R.id.iv_marker);
        FPnlEditTitle = findViewById(R.id.pnl_edit_title);
        FPnlPopExportToolbar = findViewById(R.id.pnl_pop_export_toolbar);

        // Returning true consumes every touch on the export toolbar, so taps on it never reach the
        // page or board beneath.
        FPnlPopExportToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // true才能保证点击弹出框时不会影响外层控件
                return true;
            }
        });
        FPnlToDrawMode = findViewById(R.id.pnl_draw);

        // 实例化一个手势类对象
        detector = new GestureDetector(this, this);
        // Long press is enabled, but onLongPress has an empty body.
        detector.setIsLongpressEnabled(true);
    }

    /**
     * 初始化数据
     */
    private void InitData() {
        // Extra "guid" holds the note file guid and "pageGuid" the page guid, whatever the local
        // names say.
        String cachedFilePath = getIntent().getStringExtra("guid");
        String cachedPageTitle = getIntent().getStringExtra("pageGuid");
        FUId = getIntent().getStringExtra("uid");
        FToken = getIntent().getStringExtra("token");
        FAppUrl = getIntent().getStringExtra("url");
        FVersion = getIntent().getStringExtra("version");
        FImei = getIntent().getStringExtra("imei");
        FStoragePath = getIntent().getStringExtra("storagepath");
        FNetDiskUrl = getIntent().getStringExtra("netdiskurl");
        FIsDrawMode = getIntent().getBooleanExtra("isDrawMode", false);

        // 用户代理
        FUserAgent = String.format("{IMEI:\"%s\",Model:\"%s\",OSType:%d,AppVersion:\"%s\",Token:\"%s\"}",
                FImei, Build.MODEL, 1, FVersion, FToken);

        // InitData runs on a background thread, so the draw-mode button is clicked through
        // runOnUiThread; its onClick branch then hides the bars and enables drawing.
        if (FIsDrawMode) {
            FDrwBoard.setClickThrough(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FPnlToDrawMode.performClick();
                }
            });
        }

        FNoteManager = new QhNoteManager(FUId, FToken, FUserAgent, FStoragePath, FAppUrl, FAppType);
        FNoteFile = FNoteManager.GetCachedByGuid(cachedFilePath);

        // A missing note file and a missing page both end the same way: a toast, RESULT_CANCELED
        // and finish, posted through FHandler.
        if (FNoteFile == null) {
            FHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FContext, R.string.note_file_not_found, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            FCurrentPage = FNoteFile.GetPageByGuid(cachedPageTitle);
            if (FCurrentPage == null) {
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FContext, R.string.note_file_not_found, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            } else {
                // Background options, images and the page are set up through FHandler rather than
                // on this background thread.
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InitBackcolorOptions(FCurrentPage.getBackColor());
                        InitBackImages();
                        LoadPage();
                    }
                });
            }
        }
    }

    /**
     * 发送当前页面
     */
    private void SendPage() {
        // Writes the page as a .jpg file in a temp folder under the storage path, then offers it
        // through a chooser. The ACTION_SEND intent is limited to this app's own package and
        // carries the uid extra.
        String rptName = FCurrentPage.getGuid() + ".jpg";
        String tmpdir = String.format("%s/temp", FStoragePath);
        File filedir = new File(tmpdir);
        // mkdir creates only the last folder, so FStoragePath itself must already exist or the
        // save below fails.
        if (!filedir.exists()) {
            filedir.mkdir();
        }

        File file = new File(QhUrlUtils.Combin(tmpdir, rptName));

        // 获取屏幕宽度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = (screenWidth * 320) / 240;
        QhBitmapUtils.saveBitmap(FCurrentPage.getPicpure(screenWidth, screenHeight), file);

        // The file's existence is the only check that saveBitmap wrote the image.
        if (file.exists()) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
            shareIntent.putExtra("uid", FUId);
            shareIntent.setPackage(getPackageName());
            shareIntent.setType("image/jpeg");  //设置分享内容的类型

            Uri uri = QhFileProviderUtils.GetUriForFileByFileProvider(
                    FContext, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            //创建分享的Dialog
            shareIntent = Intent.createChooser(shareIntent, "分享图片");
            startActivity(shareIntent);
        } else {
            Toast.makeText(FContext, "图片缓存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享当前页面
     */
    private void SharePage() {
        // Same rendering and temp file as SendPage, but the file is handed to
        // QhFileUtils.shareImage instead of an in-app intent.
        String rptName = FCurrentPage.getGuid() + ".jpg";
        String tmpdir = String.format("%s/temp", FStoragePath);
        File filedir = new File(tmpdir);
        if (!filedir.exists()) {
            filedir.mkdir();
        }

        File file = new File(QhUrlUtils.Combin(tmpdir, rptName));

        // 获取屏幕宽度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = (screenWidth * 320) / 240;
        QhBitmapUtils.saveBitmap(FCurrentPage.getPicpure(screenWidth, screenHeight), file);

        if (file.exists()) {
            QhFileUtils.shareImage(FContext, file);
        } else {
            Toast.makeText(FContext, R.string.note_cache_file_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 带动画显示新页面
     */
    private void ShowNewPageWithAnimation() {
        // Uses the next-page animation. At its start the board is detached from any page, and at
        // its end a new page is appended with the last page's background colour, made current,
        // switched to draw mode and loaded.
        Animation anim = QhNoteBizManager.getInstance(FContext).getAnimation(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                QhNotePage page = new QhNotePage(FNoteFile);
                page.setBackColor(FNoteFile.GetLastPageColor());
                FNoteFile.AddPage(page);
                FCurrentPage = page;
                // performClick goes through onClick, which calls ClosePopWindow first; if that
                // closes a panel, draw mode is not entered for the new page.
                FPnlToDrawMode.performClick();
                LoadPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                FDrwBoard.setPage(null);
            }
        });
        FPnlPageContainer.startAnimation(anim);
    }

    /**
     * 加载下一页
     */
    private void ShowNextPage() {
        QhNotePage page = FNoteFile.GetNextPage(FCurrentPage.getGuid());
        if (page != null) {
            FCurrentPage = page;
            LoadPage();
        }
    }

    /**
     * Detaches the board when the animation starts and swaps pages only when it ends, so the old
     * page is not drawn while it moves.
     */
    private void ShowPageWithAnimation(final boolean isToNextPage) {
        Animation anim = QhNoteBizManager.getInstance(FContext).getAnimation(isToNextPage);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // ShowNextPage and ShowPrevPage leave the current page in place if no neighbour
                // exists.
                if (isToNextPage) {
                    ShowNextPage();
                } else {
                    ShowPrevPage();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
                FDrwBoard.setPage(null);
            }
        });
        FPnlPageContainer.startAnimation(anim);
    }

    /**
     * 加载上一页
     */
    private void ShowPrevPage() {
        QhNotePage page = FNoteFile.GetPrevPage(FCurrentPage.getGuid());
        if (page != null) {
            FCurrentPage = page;
            LoadPage();
        }
    }

    /**
     * 关闭所有设置面板
     *
     * @return 是否关闭了本页的浮动窗口
     */
    @Override
    protected boolean ClosePopWindow() {
        // Base panels are closed first, but the return value reflects only this class's panels. In
        // draw mode at most one of the background and pen panels is closed per call, and board
        // input is re-enabled; in read mode the export toolbar is closed. Callers treat true as
        // "the tap only dismissed a panel".
        super.ClosePopWindow();
        boolean dealit = false;
        if (FIsDrawMode) {
            if (FPnlPopBackSet.getVisibility() == View.VISIBLE) {
                FPnlPopBackSet.setVisibility(View.GONE);
                FDrwBoard.setIsUserEnable(true);
                dealit = true;
            } else if (FPnlPopPenSet.getVisibility() == View.VISIBLE) {
                FPnlPopPenSet.setVisibility(View.GONE);
                FDrwBoard.setIsUserEnable(true);
                dealit = true;
            }
        } else {
            if (FPnlPopExportToolbar.getVisibility() == View.VISIBLE) {
                FPnlPopExportToolbar.setVisibility(View.GONE);
                dealit = true;
            }
        }

        return dealit;
    }

    /* 初始化事件 */
    @Override
    protected void InitEvent() {
        // All listeners point to this activity, so every tap is routed through onClick below.
        super.InitEvent();
        FMenuLeft.setOnClickListener(this);
        FPnlPrevPage.setOnClickListener(this);
        FPnlNextPage.setOnClickListener(this);
        FImgAddPage.setOnClickListener(this);

        findViewById(R.id.pnl_complete).setOnClickListener(this);
        findViewById(R.id.pnl_marker).setOnClickListener(this);
        findViewById(R.id.pnl_export).setOnClickListener(this);
        findViewById(R.id.pnl_export_png).setOnClickListener(this);
        findViewById(R.id.pnl_export_share).setOnClickListener(this);
        findViewById(R.id.pnl_delete).setOnClickListener(this);
        FPnlToDrawMode.setOnClickListener(this);
    }

    /**
     * 加载页面
     */
    @Override
    protected void LoadPage() {
        if (FCurrentPage != null) {
            // The board passes clicks through only in read mode, which is also what lets onFling
            // turn pages.
            FDrwBoard.setClickThrough(!FIsDrawMode);
            // 加载当前页
            FDrwBoardWithBgImg.SetPage(FCurrentPage);
            // The page counter is 1-based: index 0 of a 5-page note shows "1/5".
            String cp = String.format("%s/%s", FNoteFile.GetPageIndex(FCurrentPage) + 1, FNoteFile.GetPageCount());
            FTvPage.setText(cp);
            FIvMarker.setImageResource(
                    FCurrentPage.getIsMarked() ? R.mipmap.marker_red : R.mipmap.marker);
            FImgNextPage.setImageResource(R.mipmap.arrow_right_white);
            ResetButtonState();
        }
    }

    /**
     * 退出
     *
     * @return 是否已处理
     */
    @Override
    protected boolean OnGoBack() {
        // In draw mode, going back returns to read mode and restores the bars instead of leaving;
        // the method reports the event as handled in both cases.
        if (FIsDrawMode) {
            FIsDrawMode = false;
            FDrwBoard.setClickThrough(!FIsDrawMode);
            FPnlTitle.setVisibility(View.VISIBLE);
            FBottomBar.setVisibility(View.VISIBLE);
            FPnlEditTitle.setVisibility(View.GONE);
            FImgAddPage.setVisibility(View.GONE);
        } else {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }


    /*
     * 设置布局内容
     */
    @Override
    protected void SetContentView() {
        setContentView(R.layout.activity_notepage);
    }

    /* 初始化控件 */
    @Override
    protected void SetupActivity() {
        // Order matters: base setup and base view init come before InitControls, which looks up
        // this layout's views.
        super.SetupActivity();
        super.InitView();
        InitControls();
    }

    @Override
    protected void bleNextPage() {
        // Follows the same rule as the next button: on the last page a new page is appended
        // instead of paging.
        if (!ClosePopWindow() && FNoteFile != null) {
            if (FNoteFile.IsLastPage(FCurrentPage)) {
                // 带动画显示新页面
                ShowNewPageWithAnimation();
            } else {
                // 加载下一页
                if (FNoteFile.GetNextPage(FCurrentPage.getGuid()) != null) {
                    ShowPageWithAnimation(true);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes through normal dispatch and is then also fed to the detector, so flings
        // are seen even over child views; the detector's result is returned instead of super's.
        super.dispatchTouchEvent(ev);
        return detector.onTouchEvent(ev);
    }

    /**
     * 处理Click事件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Except for the export branches, each branch first calls ClosePopWindow and does nothing
        // more if a panel was closed, so a tap while a panel is open only dismisses it.
        if (v.getId() == FMenuLeft.getId()) {
            if (!ClosePopWindow()) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (v.getId() == FPnlPrevPage.getId()) {
            if (!ClosePopWindow() && FNoteFile != null && FCurrentPage != null) {
                // 加载上一页
                if (FNoteFile.GetPrevPage(FCurrentPage.getGuid()) != null) {
                    ShowPageWithAnimation(false);
                }
            }
        } else if (v.getId() == FPnlNextPage.getId()) {
            if (!ClosePopWindow() && FNoteFile != null && FCurrentPage != null) {
                // On the last page the next button appends a new page rather than doing nothing.
                if (FNoteFile.IsLastPage(FCurrentPage)) {
                    // 带动画显示新页面
                    ShowNewPageWithAnimation();
                } else {
                    // 加载下一页
                    if (FNoteFile.GetNextPage(FCurrentPage.getGuid()) != null) {
                        ShowPageWithAnimation(true);
                    }
                }
            }
        } else if (v.getId() == FImgAddPage.getId()) {
            if (!ClosePopWindow()) {
                // 带动画显示新页面
                ShowNewPageWithAnimation();
            }
        } else if (v.getId() == R.id.pnl_complete) {
            if (!ClosePopWindow()) {
                // 退出
                OnGoBack();
            }
        } else if (v.getId() == R.id.pnl_marker) {
            if (!ClosePopWindow()) {
                // The mark is toggled on the page object and only the icon is refreshed; the page
                // is not reloaded.
                FCurrentPage.setIsMarked(!FCurrentPage.getIsMarked());
                FIvMarker.setImageResource(
                        FCurrentPage.getIsMarked() ? R.mipmap.marker_red : R.mipmap.marker);
            }
        } else if (v.getId() == R.id.pnl_export) {
            // Opening the export toolbar hides the background panel, and the toolbar toggles
            // between shown and hidden on each tap.
            if (FPnlPopBackSet.getVisibility() == View.VISIBLE) {
                FPnlPopBackSet.setVisibility(View.GONE);
            }
            FPnlPopExportToolbar
                    .setVisibility(FPnlPopExportToolbar.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
        } else if (v.getId() == R.id.pnl_export_png) {
            // Both export actions hide the toolbar after running.
            ExportPage();
            FPnlPopExportToolbar.setVisibility(View.GONE);
        } else if (v.getId() == R.id.pnl_export_share) {
            SharePage();
            FPnlPopExportToolbar.setVisibility(View.GONE);
        } else if (v.getId() == R.id.pnl_delete) {
            if (!ClosePopWindow()) {
                DeletePage();
            }
        } else if (v.getId() == FPnlToDrawMode.getId()) {
            if (!ClosePopWindow()) {
                FIsDrawMode = true;
                FDrwBoard.setClickThrough(!FIsDrawMode);
                FPnlTitle.setVisibility(View.GONE);
                FBottomBar.setVisibility(View.GONE);
                FPnlEditTitle.setVisibility(View.VISIBLE);
                FImgAddPage.setVisibility(View.VISIBLE);
                ResetButtonState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放资源
        if (FDrwBoardWithBgImg != null) {
            FDrwBoardWithBgImg.dispose();
        }
        // Only the current page's cached background bitmap is recycled here.
        if (FCurrentPage != null && FCurrentPage.getBackImageRes() != null) {
            FCurrentPage.getBackImageRes().recycleCacheBgBitmap();
        }

        FCurrentPage = null;
        FNoteFile = null;

        System.gc();
        Runtime.getRuntime().runFinalization();
        System.gc();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1：第1个ACTION_DOWN MotionEvent
        // e2：最后一个ACTION_MOVE MotionEvent
        // velocityX：X轴上的移动速度，像素/秒
        // velocityY：Y轴上的移动速度，像素/秒
        if (FNoteFile != null && FCurrentPage != null
                && FDrwBoard.isClickThrough()
                && e1.getX() > FPnlPageContainer.getLeft()
                && e1.getX() < FPnlPageContainer.getRight()
                && e1.getY() > FPnlPageContainer.getTop()
                && e1.getY() < FPnlPageContainer.getBottom()) {
            // 如果是向右滑动且大于偏移值则加载上一页
            if (e2.getX() - e1.getX() > offset) {
                // 加载上一页
                if (FNoteFile.GetPrevPage(FCurrentPage.getGuid()) != null) {
                    ShowPageWithAnimation(false);
                }
            } else if (e1.getX() - e2.getX() > offset) {
                // 如果是大于偏移值则加载下一页
                if (FNoteFile.GetNextPage(FCurrentPage.getGuid()) != null) {
                    ShowPageWithAnimation(true);
                }
            }
        }

        // The fling is reported as consumed even when no page change happens.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Events and data are set up once on the "NotePageThread" thread. InitPenSettings runs on
        // the calling thread right after the thread starts, without waiting for it.
        if (FIsFirst) {
            FIsFirst = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InitEvent();
                    InitData();
                }
            }, "NotePageThread").start();
            InitPenSettings();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean resValue = false;
        // Pop panels are closed only when the board has focus; the tap counts as handled whenever
        // the page container exists.
        if (FPnlPageContainer != null) {
            if (FDrwBoard.hasFocus()) {
                ClosePopWindow();
            }
            resValue = true;
        }

        return resValue;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The note is put in the cache and saved before its meta is uploaded; the upload result is
        // only logged.
        if (FNoteFile != null) {
            QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
            FNoteFile.Save();
            FNoteManager.UploadNote(
                    FNoteFile.GetMeta(),
                    new QhApiCall.IQhAPICallEvent<Boolean>() {
                        @Override
                        public void OnGetError(Exception e) {
                            Log.d("UploadNote", getString(R.string.upload_error));
                        }

                        @Override
                        public void OnGetResult(Boolean aBoolean) {
                            Log.d("UploadNote", getString(R.string.upload_success));
                        }
                    });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by child views also reach the detector here.
        return detector.onTouchEvent(event);
    }

}
