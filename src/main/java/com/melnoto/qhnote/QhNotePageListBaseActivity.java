/*
 * Shows the pages of one cached note as a grid, where the user can open or add a page and, in edit
 * mode, select pages to delete, recolor, give a background image or export as PNG images. Init
 * reads the intent extras, builds a note manager and fetches the note file by guid, finishing the
 * activity if it is missing. setEditMode and setSelectState keep the adapter in step with the
 * activity's own flags, and RefreshAdapter rebuilds the grid list, adding the placeholder page
 * FAddpage at the end only outside edit mode. Changes are written back to the cache manager and
 * uploaded when edit mode ends, and on destroy only if the local version is newer. Popup toolbars
 * are closed one per call by ClosePopWindow before other taps take effect.
 */
package com.melnoto.qhnote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoto.drawingutils.QhBitmapUtils;
import com.melnoto.drawingutils.QhDensityUtils;
import com.melnoto.fileutils.QhDateUtils;
import com.melnoto.fileutils.QhFileUtils;
import com.melnoto.fileutils.QhUriUtils;
import com.melnoto.netutils.QhUrlUtils;
import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Base.QhNoteResType;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhNoteResource;
import com.melnoto.qhnote.Control.QhAppActivityBase;
import com.melnoto.qhnote.Control.QhUIUtils;
import com.melnoto.qhnote.Core.QhNoteCacheManager;
import com.melnoto.qhnote.Core.QhNoteManager;
import com.melnoto.qhnote.Interface.IQhNoteManager;
import com.melnoto.qhnote.Manager.QhNoteBizManager;
import com.melnoto.qhnote.Utils.QhDiskUtils;
import com.melnoto.qhnote.Utils.QhFileProviderUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//笔记页面视图列表
public class QhNotePageListBaseActivity extends QhAppActivityBase implements GestureDetector.OnGestureListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Index of the last visible grid cell, set in onScroll as firstVisibleItem + visibleItemCount
     * - 1; for example first 4 with 8 visible gives 11.
     */
    protected int lastItem;
    /**
     * Application context set in onCreate, used for toasts, the adapter and the intents this
     * activity starts.
     */
    protected Context FContext = null;
    /**
     * Created on the UI thread together with the activity, so runnables posted from API callbacks
     * run on the main thread.
     */
    protected Handler FHandler = new Handler();
    protected String FUId = null;
    protected String FGuid = "";
    protected String FToken;
    protected String FVersion;
    protected String FImei;
    protected String FUserAgent;
    /**
     * Root folder for the temp folder used by SendPage and SharePages, and for camera photos.
     */
    protected String FStoragePath;
    protected String FNetDiskUrl;
    /**
     * Built in Init from the intent extras; supplies the cached note file and uploads its meta.
     */
    protected IQhNoteManager FNoteManager = null;
    /**
     * Target file for the camera. It is set before the capture intent starts and checked in
     * onActivityResult.
     */
    protected File FSavedPic = null;
    /**
     * Placeholder page added as the last grid cell outside edit mode; tapping it goes through
     * EditNotePage, which creates a real page when the tapped page's guid is empty.
     */
    protected QhNotePage FAddpage = null;
    protected QhNoteFile FNoteFile = null;
    protected View moreView;
    //region 按钮和变量
    protected final int REQUEST_CODE_SELECT = 11;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    protected final int REQUEST_CODE_TAKEN = 12;
    protected final int REQUEST_CODE_VIEWPAGE = 13;
    protected final int REQUEST_CODE_EDITNOTE = 16;
    protected Toolbar FToolBar = null;
    protected NotePageAdapter FAdapter = null;
    protected GridView FGridViewNote = null;
    protected LinearLayout FMenuLeft = null;
    protected LinearLayout FPnlEdit = null;
    /**
     * True while pages can be selected; mirrored into the adapter by setEditMode.
     */
    protected boolean FIsEditMode = false;
    protected LinearLayout FPnlEditBar = null;
    protected LinearLayout FPnlViewBar = null;
    protected LinearLayout FPnlPopToolbar = null;
    protected LinearLayout FPnlPopExportToolbar = null;
    protected ImageView FImgPlayAll = null;
    protected LinearLayout FPnlBackImgs = null;
    protected TextView FTvSelectAll = null;
    protected TextView FTvTitle = null;
    /**
     * When true, RefreshAdapter lists only the note's marked pages instead of all pages.
     */
    protected boolean FIsOnlyShowMarked = false;
    protected int pageSize = 12;
    /**
     * Advanced by one when mHandler receives a message with what 0.
     */
    protected int pageIndex = 0;
    protected GestureDetector detector=null;
    /**
     * Select-all state, mirrored into the adapter by setSelectState; reset to FREE after a delete
     * done in ALL state.
     */
    private EnumSelectState FSelectState = EnumSelectState.FREE;
    private final int REQUEST_CODE_SELECT_USER = 100;
    /**
     * Broadcast action used by SendPage for each rendered page.
     */
    private final String SendChatImage = "send_chat_image";
    //endregion

    private Handler mHandler = new Handler() {
        // Only message 0 has an effect, advancing pageIndex by one; every other message is
        // ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pageIndex = pageIndex + 1;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Subclasses return their layout here; it must contain every view id that onCreate and
     * InitEvent look up.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * setContentView must come before any findViewById. The adapter and FAddpage are created
     * before Init, because Init and later RefreshAdapter rely on both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        FContext = this.getApplicationContext();

        // The activity is its own gesture listener; dispatchTouchEvent feeds every touch to this
        // detector so onSingleTapUp can close popups.
        detector = new GestureDetector(this,(GestureDetector.OnGestureListener)this);

        FToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(FToolBar);
        FToolBar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        QhUIUtils.SetTitleBarColor(this.getWindow(), getResources().getColor(R.color.highlight));
        FTvTitle = (TextView) findViewById(R.id.tv_title);

        FMenuLeft = (LinearLayout) findViewById(R.id.pnl_left);
        FGridViewNote = (GridView) findViewById(R.id.grid_pages);
        // Loading footer view, inflated hidden.
        moreView = getLayoutInflater().inflate(R.layout.load, null);
        moreView.setVisibility(View.GONE);
        FTvSelectAll = (TextView) findViewById(R.id.tv_selectall);
        FPnlEditBar = (LinearLayout) findViewById(R.id.pnl_edit_toolbar);
        FPnlViewBar = (LinearLayout) findViewById(R.id.pnl_view_toolbar);
        FPnlEdit = (LinearLayout) findViewById(R.id.pnl_edit);
        FPnlPopExportToolbar = (LinearLayout) findViewById(R.id.pnl_pop_export_toolbar);
        FPnlPopToolbar = (LinearLayout) findViewById(R.id.pnl_pop_toolbar);
        FPnlBackImgs = (LinearLayout) findViewById(R.id.pnl_bgimgs);

        FAdapter = new NotePageAdapter(FContext);
        FGridViewNote.setAdapter(FAdapter);
        FAddpage = new QhNotePage();
        Init();
    }


    /**
     * Bitmaps are recycled while FNoteFile is still set, because Dispose clears it. The meta is
     * kept in a final local so the async callbacks still have it after Dispose. The server copy is
     * fetched and the note is uploaded only when the local version is higher; for example local 5
     * against remote 4 uploads, while equal versions do nothing.
     */
    @Override
    protected void onDestroy() {
        RecycleBitmap();
        if (FNoteFile != null) {
            final QhNoteMeta meta = FNoteFile.GetMeta();


            FNoteManager.GetNoteFileByGuid(meta.getGUID(), new QhApiCall.IQhAPICallEvent<QhNoteMeta>() {
                @Override
                public void OnGetError(Exception e) {
                    Log.e("GetNoteFileByGuid",e.getMessage());
                }

                @Override
                public void OnGetResult(QhNoteMeta qhNoteMeta) {
                    if(meta.getVersion()>qhNoteMeta.getVersion())
                    {
                        // The upload is posted to the main-thread handler rather than started
                        // inside the fetch callback.
                        FHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FNoteManager.UploadNote(meta, new QhApiCall.IQhAPICallEvent<Boolean>() {
                                    @Override
                                    public void OnGetError(Exception e) {
                                        Log.d("UploadNote",getString(R.string.upload_error));
                                    }

                                    @Override
                                    public void OnGetResult(Boolean aBoolean) {
                                        Log.d("UploadNote",aBoolean?getString(R.string.upload_success):getString(R.string.upload_error));
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
        Dispose();
        super.onDestroy();
    }

    @Override
    protected boolean CanGoBack() {
        return true;
    }

    /**
     * Runs from onCreate and again from onNewIntent, so every field is rebuilt from the current
     * intent's extras.
     */
    private void Init() {
        FUId = getIntent().getStringExtra("uid");
        FGuid = getIntent().getStringExtra("guid");
        FToken = getIntent().getStringExtra("token");
        FAppUrl = getIntent().getStringExtra("url");
        FVersion = getIntent().getStringExtra("version");
        FImei = getIntent().getStringExtra("imei");
        FStoragePath = getIntent().getStringExtra("storagepath");
        FNetDiskUrl = getIntent().getStringExtra("netdiskurl");
        // Builds a JSON-like client description from the IMEI, device model, fixed OSType 1, app
        // version and token, which the note manager receives.
        FUserAgent = String.format("{IMEI:\"%s\",Model:\"%s\",OSType:%d,AppVersion:\"%s\",Token:\"%s\"}", FImei, Build.MODEL, 1, FVersion, FToken);
        FNoteManager = new QhNoteManager(FUId, FToken, FUserAgent, FStoragePath, FAppUrl, 0);
        FNoteFile = FNoteManager.GetCachedByGuid(this.FGuid);
        // With no cached note or no meta there is nothing to show, so the activity shows a toast,
        // finishes and skips all view setup.
        if (FNoteFile == null || FNoteFile.GetMeta() == null) {
            Toast.makeText(FContext, R.string.not_found_note, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        InitView();
        InitViewStatus();
        InitEvent();
        // The "editpage" extra jumps straight into drawing a new page; otherwise an empty note
        // gets the view toolbar.
        if (getIntent().getBooleanExtra("editpage", false)) {
            EditNewPage();
        } else {
            if (FNoteFile.GetPageCount()==0) {
                //没有页面则显示浏览工具栏
                FPnlViewBar.setVisibility(View.VISIBLE);
                FPnlEditBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the grid callbacks and toolbar buttons. Most handlers first call ClosePopWindow, so a
     * tap that closes a popup does nothing else.
     */
    private void InitEvent() {
        FGridViewNote.setOnScrollListener(this);
        FGridViewNote.setOnItemClickListener(this);
        FGridViewNote.setOnItemLongClickListener(this);
        FGridViewNote.setLongClickable(true);

        FMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnGoBack();
            }
        });
        // Opens the note's edit screen; a cancelled result there also finishes this activity (see
        // onActivityResult).
        findViewById(R.id.pnl_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClosePopWindow()) {
                    Intent intent = new Intent(FContext, QhNoteEditActivity.class);
                    intent.putExtra("url", FAppUrl);
                    intent.putExtra("uid", FUId);
                    intent.putExtra("guid", FNoteFile.GetMeta().getGUID());
                    startActivityForResult(intent, REQUEST_CODE_EDITNOTE);
                }
            }
        });
        // Enters edit mode. RefreshAdapter runs after setEditMode so the add-page placeholder is
        // left out of the list.
        FPnlEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClosePopWindow()) {
                    setEditMode(true);
                    InitViewStatus();
                    RefreshAdapter();
                }
            }
        });
        // Toggles the background toolbar using ispoped; it only opens when at least one page is
        // selected, otherwise HasSelecteItem shows a toast.
        findViewById(R.id.pnl_bgsetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ispoped) {
                    FPnlPopToolbar.setVisibility(View.GONE);
                    ispoped = false;
                } else {
                    if (HasSelecteItem()) {
                        FPnlPopToolbar.setVisibility(View.VISIBLE);
                        ispoped = true;
                    }
                }
            }
        });
        findViewById(R.id.pnl_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeletePages();
            }
        });
        // The export panel's visibility is read before ClosePopWindow, which hides it; a tap while
        // it is open therefore only closes it, and a tap while it is closed opens it if pages are
        // selected.
        findViewById(R.id.pnl_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean ex_visible = FPnlPopExportToolbar.getVisibility() == View.VISIBLE ? true : false;
                if (!ClosePopWindow() && HasSelecteItem() && !ex_visible) {
                    FPnlPopExportToolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.pnl_export_png).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExportPages();
            }
        });
        // The current label decides the action: "select all" sets ALL and flips the label to
        // "unselect all", otherwise NONE and back to "select all".
        FTvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FTvSelectAll.getText().equals(getString(R.string.select_all))) {
                    setSelectState(EnumSelectState.ALL);
                    FTvSelectAll.setText(R.string.unselect_all);
                } else {
                    setSelectState(EnumSelectState.NONE);
                    FTvSelectAll.setText(R.string.select_all);
                }
                FAdapter.notifyDataSetChanged();
                ClosePopWindow();
            }
        });

        // Color and picture buttons share the activity's onClick, which tells them apart by view
        // id.
        findViewById(R.id.pnl_color_white).setOnClickListener(this);
        findViewById(R.id.pnl_color_gray).setOnClickListener(this);
        findViewById(R.id.pnl_color_yellow).setOnClickListener(this);
        findViewById(R.id.pnl_color_blue).setOnClickListener(this);
        findViewById(R.id.pnl_take_pic).setOnClickListener(this);
        findViewById(R.id.pnl_select_pic).setOnClickListener(this);
    }

    /**
     * Sets the title from the note meta and makes the remove button clear background images from
     * the selected pages.
     */
    private void InitView() {
        FTvTitle.setText(FNoteFile.GetMeta().getTitle());
        FPnlBackImgs.findViewById(R.id.pnl_remove_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoveNoteBackImgResource();
            }
        });
    }

    /**
     * Switches between the view toolbar and the edit toolbar plus select-all label, and rebuilds
     * the background image strip on every call.
     */
    private void InitViewStatus() {
        FPnlViewBar.setVisibility(FIsEditMode ? View.GONE : View.VISIBLE);
        FPnlEditBar.setVisibility(FIsEditMode ? View.VISIBLE : View.GONE);
        FTvSelectAll.setVisibility(FIsEditMode ? View.VISIBLE : View.GONE);
        InitBackImages();
    }

    /**
     * Clears view and note references after destroy; FAdapter is null from here on, which
     * setEditMode and setSelectState guard against.
     */
    private void Dispose() {
        FGridViewNote = null;
        FImgPlayAll = null;
        FPnlEditBar = null;
        FPnlPopExportToolbar = null;
        FPnlPopToolbar = null;
        FAdapter.Clear();
        FAdapter = null;
        FAddpage = null;
        FNoteFile = null;
    }

    /**
     * Frees each page's cached background bitmap; does nothing for a missing or empty note.
     */
    private void RecycleBitmap() {
        if (FNoteFile == null || FNoteFile.GetPageCount() <= 0) {
            return;
        }
        for (QhNotePage page : FNoteFile.GetPages()) {
            if (page != null && page.getBackImageRes() != null) {
                page.getBackImageRes().recycleCacheBgBitmap();
            }
        }
    }

    /**
     * Returns early if the tap only closed a popup or no page is selected. After confirmation the
     * selected pages are removed and the note is written back to the cache.
     */
    private void DeletePages() {
        if (ClosePopWindow() || !HasSelecteItem()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.confirm_delete_page)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //删除选择的页面
                FNoteFile.RemovePages(FAdapter.GetSelected());
                QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After deleting with everything selected, the state returns to FREE and
                        // the label resets, so the adapter does not keep an all-selected state.
                        if (FSelectState == EnumSelectState.ALL) {
                            setSelectState(EnumSelectState.FREE);
                            FTvSelectAll.setText(R.string.select_all);
                        }
                        RefreshAdapter();
                        InitViewStatus();
                        FPnlPopToolbar.setVisibility(View.GONE);
                    }
                });
            }
        }).show();
    }

    /**
     * Renders each selected page at screen width with height w * 320 / 240, so a width of 1080
     * gives 1440. Each page is saved to the gallery under "NoteImg" as <guid>.png through the
     * app's file provider authority. The success toast appears once, after the loop.
     */
    private void ExportPages() {
        for (QhNotePage page : FAdapter.GetSelected()) {
            String fileName = page.getGuid() + ".png";
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int w = wm.getDefaultDisplay().getWidth();
            int h = w * 320 / 240;
            String authority = getPackageName() + ".fileprovider";
            QhBitmapUtils.saveImageToGallery(FContext, authority, page.getPicpure(w, h), "NoteImg", fileName);
        }
        ShowToastAtCenter("保存成功！");
        FPnlPopExportToolbar.setVisibility(View.GONE);
    }

    /**
     * Renders each selected page as <guid>.jpg in the temp folder, creating the folder if needed,
     * and broadcasts it with the sender as uid@authority, the given recipients, the current time
     * and a file-provider URI. If a file was not written, a toast is shown and the loop moves to
     * the next page.
     */
    private void SendPage(String others) {
        for (QhNotePage page : FAdapter.GetSelected()) {
            String fileName = page.getGuid() + ".jpg";
            String tmp_path = String.format("%s/temp", FStoragePath);
            File tmp_dir = new File(tmp_path);
            if (!tmp_dir.exists()) {
                tmp_dir.mkdir();
            }
            File file = new File(QhUrlUtils.Combin(tmp_path, fileName));
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int w = wm.getDefaultDisplay().getWidth();
            QhBitmapUtils.saveBitmap(page.getPicpure(w, w * 320 / 240), file);
            if (file.exists()) {
                String authority = getPackageName() + ".fileprovider";
                Intent intent = new Intent(SendChatImage);
                intent.putExtra("self", String.format("%s@%s", FUId, authority));
                intent.putExtra("others", others);
                intent.putExtra("date",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                intent.putExtra("uri", QhFileProviderUtils.GetUriForFileByFileProvider(FContext, file));
                sendBroadcast(intent);
                continue;
            }
            Toast.makeText(FContext, R.string.note_cache_file_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same rendering size and temp folder as SendPage but gathers the written files and
     * shares them in one call; pages whose file was not written are toasted and left out.
     */
    private void SharePages() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int w = wm.getDefaultDisplay().getWidth();
        int h = w * 320 / 240;
        String tmp_path = String.format("%s/%s", this.FStoragePath, "temp");
        File tmp_dir = new File(tmp_path);
        if (!tmp_dir.exists()) {
            tmp_dir.mkdir();
        }
        List<File> fileList = new ArrayList<>();
        for (QhNotePage page : FAdapter.GetSelected()) {
            String fileName = page.getGuid() + ".jpg";
            File file = new File(QhUrlUtils.Combin(tmp_path, fileName));
            QhBitmapUtils.saveBitmap(page.getPicpure(w, h), file);
            if (file.exists()) {
                fileList.add(file);
                continue;
            }
            Toast.makeText(FContext, "图片缓存失败", Toast.LENGTH_SHORT).show();
        }
        QhFileUtils.shareMultiFiles(FContext, fileList, "分享图片");
        FPnlPopExportToolbar.setVisibility(View.GONE);
    }

    /**
     * True while the background toolbar is shown; read and reset by ClosePopWindow.
     */
    boolean ispoped = false;

    /**
     * Closes at most one popup, the export panel first, and returns true when it closed something
     * so callers treat the tap as used up.
     */
    protected boolean ClosePopWindow() {
        if(FPnlPopExportToolbar.getVisibility() == View.VISIBLE) {
            FPnlPopExportToolbar.setVisibility(View.GONE);
            return true;
        }else if (ispoped) {
            FPnlPopToolbar.setVisibility(View.GONE);
            ispoped = false;
            return true;
        }
        return false;
    }

    /**
     * Shows a toast as a side effect when nothing is selected.
     */
    protected boolean HasSelecteItem() {
        if (FAdapter.GetSelected().size() == 0) {
            Toast.makeText(FContext, "至少选择一页", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Removes every child except the one at index 0, then adds a thumbnail for each image resource
     * of the note.
     */
    protected void InitBackImages() {
        for (int i = FPnlBackImgs.getChildCount() - 1; i > 0; i--) {
            FPnlBackImgs.removeViewAt(i);
        }
        for (QhNoteResource res : FNoteFile.GetResources()) {
            if (res.getType() == QhNoteResType.Image) {
                ImageView image = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int destiny = QhDensityUtils.dip2px(this, 8);
                int destiny1 = QhDensityUtils.dip2px(this, 5);
                params.setMargins(destiny1, destiny, destiny1, destiny);
                params.width = QhDensityUtils.dip2px(this, 35);
                Bitmap bitmap = res.AsThumbnailBitmap(params.width);
                // Height keeps the bitmap's aspect ratio at the fixed 35dp width; for example a
                // 70px width and a 100x150 bitmap give 105px.
                params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
                image.setLayoutParams(params);
                image.setBackgroundResource(R.drawable.border_thin_sm_gray);
                image.setImageBitmap(bitmap);
                // The tag holds the resource guid, which the click handler applies as the
                // background of every selected page.
                image.setTag(res.getGuid());
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FAdapter.GetSelected().size() > 0) {
                            for (QhNotePage page : FAdapter.GetSelected()) {
                                page.SetBackImage(view.getTag().toString());
                            }
                        }
                        FAdapter.notifyDataSetChanged();
                    }
                });
                FPnlBackImgs.addView(image);
            }
        }
    }

    /**
     * Applies one color to all selected pages; does nothing beyond a toast when none is selected.
     */
    private void SetPagesBackgroundColor(int color) {
        if (!HasSelecteItem()) {
            return;
        }
        for (QhNotePage page : FAdapter.GetSelected()) {
            page.setBackColor(color);
        }
        FAdapter.notifyDataSetChanged();
    }


    /**
     * Adds a new page that takes the last page's color and caches the note before starting the
     * page activity, which receives the page by pageGuid in draw mode.
     */
    private void EditNewPage() {
        Intent intent = new Intent(FContext, QhNotePageActivity.class);
        intent.putExtra("uid", FUId);
        intent.putExtra("url", FAppUrl);
        intent.putExtra("guid", FNoteFile.GetMeta().getGUID());
        intent.putExtra("token", FToken);
        intent.putExtra("netdiskurl", "");
        intent.putExtra("version", FVersion);
        intent.putExtra("imei", FImei);
        intent.putExtra("storagepath", FStoragePath);
        QhNotePage note = new QhNotePage(FNoteFile);
        note.initBackColor(FNoteFile.GetLastPageColor());
        FNoteFile.AddPage(note);
        QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
        intent.putExtra("isDrawMode", true);
        intent.putExtra("pageGuid", note.getGuid());
        startActivityForResult(intent, REQUEST_CODE_VIEWPAGE);
    }

    /**
     * A page with an empty guid, such as the placeholder, is replaced by a new cached page opened
     * in draw mode; other pages open as they are.
     */
    private void EditNotePage(QhNotePage page) {
        Intent intent = new Intent(FContext, QhNotePageActivity.class);
        intent.putExtra("uid", FUId);
        intent.putExtra("url", FAppUrl);
        intent.putExtra("guid", FNoteFile.GetMeta().getGUID());
        intent.putExtra("token", FToken);
        intent.putExtra("netdiskurl", "");
        intent.putExtra("version", FVersion);
        intent.putExtra("imei", FImei);
        intent.putExtra("storagepath", FStoragePath);
        if (page.getGuid().length() == 0) {
            page = new QhNotePage(FNoteFile);
            page.initBackColor(FNoteFile.GetLastPageColor());
            FNoteFile.AddPage(page);
            QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
            intent.putExtra("isDrawMode", true);
        }
        intent.putExtra("pageGuid", page.getGuid());
        startActivityForResult(intent, REQUEST_CODE_VIEWPAGE);
    }

    /**
     * Stores the picture as a note resource through the processed path, applies it to any selected
     * pages and rebuilds the strip so the new thumbnail appears.
     */
    private void SetNoteBackImgResource(File path) {
        String s_path = QhNoteBizManager.getProcessedResPath(FContext,FStoragePath,path.getPath());
        QhNoteResource backres = FNoteFile.AddRes(s_path);
        if (FAdapter.GetSelected().size() > 0) {
            for (QhNotePage page : FAdapter.GetSelected()) {
                page.SetBackImage(backres.getGuid());
            }
        }
        FAdapter.notifyDataSetChanged();
        InitBackImages();
    }

    /**
     * Clears the background image of each selected page; with no selection nothing changes.
     */
    private void RemoveNoteBackImgResource() {
        if (FAdapter.GetSelected().size() > 0) {
            for (QhNotePage page : FAdapter.GetSelected()) {
                page.RemoveBackImage();
            }
            FAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The views get the event first, but the detector's result is what this method returns.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e){
        super.dispatchTouchEvent(e);
        return detector.onTouchEvent(e);
    }


    /**
     * Closes a popup first. In edit mode it leaves edit mode, clears the selection, saves, uploads
     * and caches the note. Otherwise it finishes. It returns true in every case.
     */
    @Override
    protected boolean OnGoBack() {
        if (ClosePopWindow()) {
            return true;
        }
        if (FIsEditMode) {
            setEditMode(false);
            InitViewStatus();
            setSelectState(EnumSelectState.FREE);
            FTvSelectAll.setText(R.string.select_all);
            FAdapter.ClearSelected();
            RefreshAdapter();
            FNoteFile.Save();
            FNoteManager.UploadNote(FNoteFile.GetMeta(), new QhApiCall.IQhAPICallEvent<Boolean>() {
                @Override
                public void OnGetError(Exception e) {
                    Log.d("UploadNote",getString(R.string.upload_error));
                }

                @Override
                public void OnGetResult(Boolean aBoolean) {
                    Log.d("UploadNote",getString(R.string.upload_success));
                }
            });
            QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
        } else {
            this.finish();
        }
        return true;
    }

    /**
     * With no pages left the adapter is cleared and view mode is forced, so an empty note shows
     * just the add cell. Outside edit mode the placeholder is always appended last.
     */
    protected void RefreshAdapter() {
        if (FNoteFile.GetPageCount() > 0) {
            //检测当前是否是仅转贴模式
            FAdapter.SetList(FIsOnlyShowMarked ? FNoteFile.GetMarkedPages() : FNoteFile.GetPages());
        } else {
            FAdapter.Clear();
            setEditMode(false);
            FPnlViewBar.setVisibility(View.VISIBLE);
            FPnlEditBar.setVisibility(View.GONE);
        }
        if (!FIsEditMode) {
            FAdapter.Add(FAddpage);
        }
        FAdapter.notifyDataSetChanged();
    }

    /**
     * Colors are read from resources before being applied to the selection. Picking a picture uses
     * ACTION_PICK, and taking one needs the camera permission.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pnl_color_white) {
            SetPagesBackgroundColor(getResources().getColor(R.color.note_white));
        } else if (view.getId() == R.id.pnl_color_gray) {
            SetPagesBackgroundColor(getResources().getColor(R.color.note_gray));
        } else if (view.getId() == R.id.pnl_color_yellow) {
            SetPagesBackgroundColor(getResources().getColor(R.color.note_light_yellow));
        } else if (view.getId() == R.id.pnl_color_blue) {
            SetPagesBackgroundColor(getResources().getColor(R.color.note_light_blue));
        } else if (view.getId() == R.id.pnl_select_pic) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, REQUEST_CODE_SELECT);
        } else if (view.getId() == R.id.pnl_take_pic) {
            // The photo file is named from the current time, yyyyMMddHHmmss plus "_temp.jpg", in
            // the storage path.
            FSavedPic = new File(FStoragePath, QhDateUtils.GetCurrentTime("yyyyMMddHHmmss") + "_temp.jpg");
            boolean ok = (PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission(Manifest.permission.CAMERA, this.getPackageName()));
            if (ok) {
                Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output URI is only set when an SD card is present; without it the photo is
                // not written to FSavedPic, and onActivityResult then shows the error toast.
                if (QhDiskUtils.hasSdcard()) {
                    cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, QhFileProviderUtils.GetUriForFileByFileProvider(FContext, FSavedPic));
                }
                startActivityForResult(cameraintent, REQUEST_CODE_TAKEN);
            } else {
                Toast.makeText(FContext, R.string.please_open_camera_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picked and taken pictures are only handled on RESULT_OK, while the page and note-edit
     * results are checked whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT) {
                Uri uri = data.getData();
                String filename = uri.getPath();
                String uriString = uri.toString();
                if (uriString.toLowerCase().startsWith("content://")) {
                    filename = QhUriUtils.getFilePathFromUri(this, uri);
                }
                if (filename == null) return;
                File file = new File(filename);
                SetNoteBackImgResource(file);
            } else if (requestCode == REQUEST_CODE_TAKEN) {
                if (this.FSavedPic.exists()) {
                    SetNoteBackImgResource(FSavedPic);
                } else {
                    Toast.makeText(FContext, R.string.note_get_picture_error, Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode==202)
            {
                // Request code 202 switches back to the view toolbar.
                FPnlViewBar.setVisibility(View.VISIBLE);
                FPnlEditBar.setVisibility(View.GONE);
            }
        }
        // Any result other than cancel refreshes the title and grid, since the page screen may
        // have changed the note.
        if (requestCode == REQUEST_CODE_VIEWPAGE) {
            if (resultCode != RESULT_CANCELED) {
                FTvTitle.setText(FNoteFile.GetMeta().getTitle());
                RefreshAdapter();
            }
        }
        if (requestCode == REQUEST_CODE_EDITNOTE) {
            // Cancelling the note edit screen closes this list too; OK only refreshes the title.
            if (resultCode == RESULT_CANCELED) {
                this.finish();
            } else if (resultCode == RESULT_OK) {
                FTvTitle.setText(FNoteFile.GetMeta().getTitle());
            }
        }
    }

    /**
     * The new intent replaces the old one before Init, so Init reads the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Init();
    }

    /**
     * Guarded because Init may have finished the activity without loading a note.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (FNoteFile != null) {
            RefreshAdapter();
        }
    }

    /**
     * In edit mode a tap toggles selection and closes any popup; otherwise the page opens, and the
     * placeholder creates a new page.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        QhNotePage page = (QhNotePage) adapterView.getItemAtPosition(i);
        if (page != null) {
            if (FIsEditMode) {
                FAdapter.ToggleSelected(page);
                FAdapter.notifyDataSetChanged();
                ClosePopWindow();
            } else {
                EditNotePage(page);
            }
        }
    }

    /**
     * Only the first long press, outside edit mode, is consumed: it enters edit mode and selects
     * the pressed page unless its guid is empty. In edit mode it returns false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        QhNotePage note = (QhNotePage) adapterView.getItemAtPosition(i);
        boolean consumed=false;

        if (!FIsEditMode) {
            consumed=true;
            setEditMode(true);
            InitViewStatus();
            RefreshAdapter();
            if (!TextUtils.isEmpty(note.getGuid())) {
                FAdapter.ToggleSelected(note);
                FAdapter.notifyDataSetChanged();
            }
        }

        return consumed;
    }

    /**
     * 点击空白位置 关闭弹出的工具栏
     *
     */
    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // Closes popups only when the grid has focus and consumes the tap then.
        if(FGridViewNote.hasFocus())
        {
            ClosePopWindow();
            return true;
        }
        return false;
    }

    /**
     * Back goes through OnGoBack so it closes popups or leaves edit mode before finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            OnGoBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Touches that reach the activity itself also go to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Keeps the adapter's mode in step; the null check covers calls after Dispose.
     */
    public void setEditMode(boolean FEditMode) {
        this.FIsEditMode = FEditMode;
        if (this.FAdapter != null) {
            this.FAdapter.setEditMode(FEditMode);
        }
    }

    /**
     * Keeps the adapter's select state in step; the null check covers calls after Dispose.
     */
    public void setSelectState(EnumSelectState state) {
        this.FSelectState = state;
        if (this.FAdapter != null) {
            this.FAdapter.setSelectState(state);
        }
    }
}
