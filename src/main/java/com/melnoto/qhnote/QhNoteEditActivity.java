/*
 * Hosts the screen for creating or editing a note's title, memo, category and background color,
 * then saving the note locally and uploading its metadata. onCreate reads the user, server and
 * storage values from the launching intent and loads an existing note from the per-user cache when
 * a guid is given. It then builds the color grid and the category drop-down, wires the listeners
 * and fills the views. For FAppType 1 with the document type selected, a picked file leads to a
 * server request for page image urls, parallel downloads into the storage folder, and one note
 * page per image. The cancel flag and the progress dialog are shared between the UI thread and the
 * callbacks.
 */
package com.melnoto.qhnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoto.drawingutils.QhBitmapUtils;
import com.melnoto.netutils.QhUrlUtils;
import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Api.QhFileDataMgr;
import com.melnoto.qhnote.Bean.QhBackColor;
import com.melnoto.qhnote.Bean.QhNetFile;
import com.melnoto.qhnote.Bean.QhNoteFile;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Bean.QhNotePage;
import com.melnoto.qhnote.Bean.QhNoteResource;
import com.melnoto.qhnote.Bean.QhObject;
import com.melnoto.qhnote.Control.QhAppActivityBase;
import com.melnoto.qhnote.Control.QhSelectImageButton;
import com.melnoto.qhnote.Core.QhNoteCacheManager;
import com.melnoto.qhnote.Core.QhNoteManager;
import com.melnoto.qhnote.Interface.IQhNoteManager;
import com.melnoto.qhnote.Manager.QhNoteBizManager;
import com.melnoto.qhnote.Utils.QhDialogProviderUtils;

import org.xutils.common.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the type buttons and the delete button, the touch listener for
 * the scroll view and the item listener for the color grid; each of these is registered in
 * onCreate or InitEvent.
 */
public class QhNoteEditActivity extends QhAppActivityBase implements View.OnClickListener, View.OnTouchListener,AdapterView.OnItemClickListener {
    /**
     * List shown inside mPopup and backed by FCategoryAdapter; picking a row copies its text into
     * mDropEditCategory.
     */
    private ListView mPopView;
    /**
     * Created on the first tap of the drop-down button, so it stays null until then;
     * ClosePopWindow checks for that.
     */
    private PopupWindow mPopup;
    private LinearLayout mPnlDropEditor;
    private LinearLayout mDropImgPnl;
    private EditText mDropEditCategory;

    /**
     * Built in onCreate from the intent values; performs uploads and deletes and reports through
     * callbacks.
     */
    private IQhNoteManager FNoteManager;
    private String FUId = null;
    private String FStoragePath;
    private String FNetDiskUrl;
    private String FToken;
    private String FVersion;
    private String FImei;
    /**
     * JSON-like text built in onCreate from FImei, the device model, a fixed OS type of 1,
     * FVersion and FToken; passed to both FNoteManager and FDataMgr.
     */
    private String FUserAgent;
    /**
     * The twelve palette entries built in onCreate; InitView uses its first entry as the default
     * background for a new note.
     */
    private List<ColorItem> Flist = new ArrayList<>();
    /**
     * True only when the intent's guid matched a cached note that has metadata; it chooses between
     * the edit and create paths in InitView and SaveNote.
     */
    private boolean FIsUpdate = false;
    /**
     * Null in create mode until CreateNoteFile runs; the back and save paths check it before
     * reporting its file path.
     */
    private QhNoteFile FNoteFile = null;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; the
     * network callbacks use it whenever they touch views.
     */
    private Handler FHandler = new Handler();
    private TextView FTvNoteName = null;
    private EditText FEtNoteMemo = null;
    private Toolbar FToolBar = null;
    private GridView FGridViewColor = null;
    private ColorAdapter FAdapter = null;
    private LinearLayout FMenuLeft = null;
    private ImageView FMenuRight = null;
    private EditText FEtNoteName = null;
    private FrameLayout PnlContainer = null;
    private CategoryAdapter FCategoryAdapter = null;
    private Context FContext;

    /**
     * Request code for the document picker opened in SaveNote and matched in onActivityResult.
     */
    private final int REQUEST_SELECT_SHAREDOC = 100;
    private final int REQUEST_CODE_SELECT_IMG = 101;

    /**
     * Read in onCreate and InitView: 0 shows the plain note texts, while 1 shows the type panel
     * and fills a default title and memo. It is also passed to QhNoteManager.
     */
    protected int FAppType = 0;
    /**
     * Selected creation type: 0 normal, 1 image, 2 document, matching the three buttons;
     * OnChangeNoteType is the only place that assigns it.
     */
    private int FBackType = 0;
    // 创建笔记所的按钮
    private QhSelectImageButton FBtnTypeNormal = null;  //普通笔记
    private QhSelectImageButton FBtnTypeImage = null;   //根据图片创建笔记
    private QhSelectImageButton FBtnTypeDoc = null;     //根据文档创建笔记
    /**
     * INVISIBLE, so it keeps its space, for type 0; shows a description for types 1 and 2.
     */
    private TextView FTvTypeDesc = null;

    /**
     * Set to FNetDiskUrl by GetFilePages and used as the base that each relative page url is
     * joined to before download.
     */
    String FFileApiUrl = null;

    /**
     * The document picked in onActivityResult; its ID is sent when requesting the page urls.
     */
    QhNetFile NetFile = null;

    /**
     * Created on the first GetFilePages call and reused on later calls.
     */
    QhFileDataMgr FDataMgr = null;

    /**
     * Conversion dialog shown after a document is picked; it is dismissed by the result and error
     * callbacks or by its own cancel button.
     */
    Dialog FProgressDialog;

    //线程中断标识
    boolean interceptFlag =false;

    //取消标识
    boolean isCanceled;

    /***
     * 下载图片
     * @param urlStr 网络文件地址
     * @param path 保存地址
     */
    private void DownloadImage(String urlStr, String path) {
        // Both streams start as null so the finally block can close whichever of them was opened,
        // even when the connection or file creation fails part way.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int length = conn.getContentLength();
            is = conn.getInputStream();
            File file = new File(path);
            fos = new FileOutputStream(file);
            // Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends the loop
            // before anything else is written.
            byte[] buf = new byte[1024];
            int ch = -1;
            int count = 0;
            while (true) {
                ch = is.read(buf);
                count +=ch;
                if (ch <= 0)
                    break;
                fos.write(buf, 0, ch);

                // Checked after each chunk, so setting interceptFlag stops the copy early and
                // leaves a partial file at path.
                if(interceptFlag){
                    break;
                }
            }
            fos.close();
            is.close();
        } catch (MalformedURLException e) {
            // Errors are printed and swallowed, so the caller carries on as if the download had
            // finished.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(fos);
            IOUtil.closeQuietly(is);
        }

    }

    /***
     * 下载文件页面
     * @param filePageUrls 网络文件地址集合
     * @throws InterruptedException
     */
    private void CreateFilePagesAndShow(String[] filePageUrls) throws InterruptedException {
        // Three worker threads share the downloads; with seven urls, for example, at most three
        // run at once and the other four wait in the queue.
        ExecutorService exec = Executors.newFixedThreadPool(3);

        for(int i=0;i<filePageUrls.length;i++) {
            // Each relative url is joined to FFileApiUrl and paired with a local path by index, so
            // page i downloads to page_i.jpg; the final locals let the runnable capture them.
            final String url = QhUrlUtils.Combin(FFileApiUrl, filePageUrls[i]);
            final String filePath = getSaveNetFilePath(i);

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Log.i("download", "启动线程");
                    DownloadImage(url, filePath);
                }
            };

            exec.execute(run);
        }

        // shutdown accepts no new tasks but lets the queued ones finish; awaitTermination then
        // blocks the calling thread until all of them end or ten minutes pass, and the code
        // continues after either outcome.
        exec.shutdown();

        //等待十分钟
        exec.awaitTermination(10, TimeUnit.MINUTES);
        Log.i("download", "all thread complete");

        // Pages are added only when the new note saved. For each index i the file from
        // getSaveNetFilePath(i) is registered as a resource whose guid becomes that page's
        // background; when AddRes returns null, the page is added without a background.
        if(CreateNoteFile()) {
            for (int pageIndex = 0; pageIndex < filePageUrls.length; pageIndex++) {
                QhNotePage page = new QhNotePage(FNoteFile);
                QhNoteResource res = FNoteFile.AddRes(getSaveNetFilePath(pageIndex));
                if (res != null) {
                    page.SetBackImage(res.getGuid());
                }
                FNoteFile.AddPage(page);
            }

            // Opens the page list with editpage false and then closes this screen;
            // ShowAudioNotePageList reads the FNoteFile that CreateNoteFile has just set.
            ShowAudioNotePageList(false);
            finish();
        }

    }

    // 根据网络文档生成笔记页面
    private void GeneratePages(List<String> fileInfos) {
        // Adds one page for each entry; once isCanceled is seen, every page already in the note is
        // cleared and the loop stops.
        for(int i=0;i<fileInfos.size();i++){
            if(isCanceled){
                FNoteFile.GetPages().clear();
                break;
            }

            QhNotePage page = new QhNotePage(FNoteFile);
            try{
                // A failing resource lookup is logged, and the page is still added, only without a
                // background image.
                String path = QhNoteBizManager.getProcessedResPath(this, FStoragePath, fileInfos.get(i));

                QhNoteResource res = FNoteFile.AddRes(path);
                if (res != null) {
                    page.SetBackImage(res.getGuid());
                }
            } catch (Exception ex) {
                Log.e("GeneratePages:", ex.getMessage());
            }
            FNoteFile.AddPage(page);
        }
    }

    /**
     * Builds a fresh note from empty metadata, fills it from the form through SetNoteFile, caches
     * it for FUId and then saves it. The cache entry is set before saving, so it holds the note
     * even when Save fails. The upload starts only after a successful save and does not delay the
     * return value, which is the save result.
     */
    private boolean CreateNoteFile() {
        QhNoteMeta meta = new QhNoteMeta();
        FNoteFile = new QhNoteFile(meta);
        SetNoteFile();
        QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
        boolean result = FNoteFile.Save();
        if(result) {
            FNoteManager.UploadNote(FNoteFile.GetMeta(), new QhApiCall.IQhAPICallEvent<Boolean>() {
                @Override
                public void OnGetError(Exception err) {
                    Log.d("UploadNote", getString(R.string.upload_error) + ":" + err.getMessage());
                }

                @Override
                public void OnGetResult(Boolean result) {
                    Log.d("UploadNote", getString(R.string.upload_success));
                }
            });
        }

        return result;
    }

    /***
     * 获得网络文件需要存储到本地的路径地址
     * @param index 网络文件索引
     * @return 网络文件需要存储到本地路径
     */
    private String getSaveNetFilePath(int index){
        return FStoragePath + "/page_" + index + ".jpg";
    }

    /**
     * Requests the page image urls for NetFile from the net-disk server. In every branch the
     * progress dialog is closed and the save button re-enabled on the UI thread; a non-empty
     * result leads to page creation unless the user cancelled in the meantime.
     */
    private void GetFilePages() {
        FFileApiUrl = FNetDiskUrl;
        if(null == FDataMgr)FDataMgr = new QhFileDataMgr(FImei,FVersion,FToken,FUserAgent);
        FDataMgr.GetFilePagesByFileId(FFileApiUrl,FUId,String.valueOf(NetFile.ID),new QhApiCall.IQhAPICallEvent<String[]>(){
            @Override
            public void OnGetError(final Exception err) {
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null error gives an empty toast; any non-null error shows a fixed
                        // message about the conversion.
                        Toast toast= Toast.makeText(FContext,err==null?"":"服务端文件转换未完成，请稍后再试！",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if (FProgressDialog != null && FProgressDialog.isShowing()) {
                            FProgressDialog.dismiss();
                        }
                        FMenuRight.setEnabled(true);
                    }
                });
            }
            @Override
            public void OnGetResult(String[] results) {
                // A null or empty array counts as a failed conversion and shows convert_file_error
                // instead.
                if(null!= results && results.length > 0){
                    FHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (FProgressDialog != null && FProgressDialog.isShowing()) {
                                FProgressDialog.dismiss();
                            }
                            FMenuRight.setEnabled(true);
                        }
                    });

                    //在非取消状态下才创建文件页面
                    if(!isCanceled) {
                        // isCanceled is set by the dialog's cancel button; when it is set, no
                        // downloads start. CreateFilePagesAndShow blocks this callback's thread
                        // while the downloads run.
                        try {
                            CreateFilePagesAndShow(results);
                        }
                        catch (Exception e) {
                            Log.e("CreatePages", e.getMessage());
                        }
                    }
                }else{
                    Log.e("GetImageFiles","null");
                    FHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(QhNoteEditActivity.this, R.string.convert_file_error, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            if (FProgressDialog != null && FProgressDialog.isShowing()) {
                                FProgressDialog.dismiss();
                            }
                            FMenuRight.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * One palette entry: a color int applied to the background drawable, and whether it is the
     * current choice.
     */
    public class ColorItem {
        public int Color;
        public boolean IsSelect = false;
    }

    /**
     * Holds references to the same ColorItem objects passed to SetList, so changing the selection
     * here also changes the entries in Flist.
     */
    public class ColorAdapter extends BaseAdapter {
        List<ColorItem> FList = new ArrayList<>();

        public void Clear() {
            FList.clear();
        }
        /**
         * Returns the first selected entry, or the first entry when none is selected; with an
         * empty list, get(0) throws IndexOutOfBoundsException.
         */
        public ColorItem GetSelected() {
            for(ColorItem item:FList) {
                if(item.IsSelect) {
                    return  item;
                }
            }
            return  FList.get(0);
        }
        public void SetList(List<ColorItem> list) {
            Clear();
            for(ColorItem item:list) {
                FList.add(item);
            }
        }
        /**
         * Marks every entry whose color equals the given value and clears all the others; if two
         * entries shared a color, both would be marked, and GetSelected would return the first.
         */
        public void SetSelect(int color) {
            for(ColorItem item:FList) {
                if(item.Color == color) {
                    item.IsSelect = true;
                } else {
                    item.IsSelect = false;
                }
            }
        }
        /**
         * Compares by color, not by identity, so this behaves exactly like SetSelect(int) called
         * with selectItem.Color.
         */
        public void SetSelect(ColorItem selectItem) {
            for(ColorItem item:FList) {
                if(item.Color == selectItem.Color) {
                    item.IsSelect = true;
                } else {
                    item.IsSelect = false;
                }
            }
        }
        @Override
        public int getCount() {
            return FList.size();
        }

        @Override
        public ColorItem getItem(int position) {
            return FList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView together with the holder kept in its tag; a null item returns a null
         * view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ColorViewHolder holder = null;
            ColorItem item = FList.get(position);
            if(item == null) {
                return view;
            }
            if (convertView == null) {
                holder = new ColorViewHolder();
                convertView = View.inflate(FContext, R.layout.item_notecolor, null);
                holder.ImgColor = (ImageView) convertView.findViewById(R.id.img);
                holder.ImgSelected = (ImageView) convertView.findViewById(R.id.imgselected);
                view = convertView;
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ColorViewHolder) view.getTag();
            }
            // Each call draws a round bitmap from the color; for unselected entries the tick is
            // GONE rather than INVISIBLE.
            holder.ImgColor.setImageBitmap(QhBitmapUtils.getRoundBitmapByColor(item.Color));
            holder.ImgSelected.setVisibility(item.IsSelect ? View.VISIBLE : View.GONE);
            return view;
        }

    }
    /**
     * Child views of one grid cell, stored as that cell's tag so later calls skip findViewById.
     */
    private static class ColorViewHolder {
        public ImageView ImgColor;
        public ImageView ImgSelected;
    }

    /**
     * Must run after onCreate has loaded FNoteFile and filled both adapters. Edit mode copies the
     * note's title, color, category and memo into the form and shows the delete button; create
     * mode paints the first palette color and preselects the first category.
     */
    private void InitView() {
        TextView btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setText(FAppType == 0?R.string.delete_note:R.string.delete_weclass);

        if(FIsUpdate) {
            TextView tvTitle = ((TextView) findViewById(R.id.tv_title));
            tvTitle.setText(FNoteFile.GetMeta().getTitle());
            FEtNoteName.setText(FNoteFile.GetMeta().getTitle());
            FTvNoteName.setText(FNoteFile.GetMeta().getTitle());
            ((GradientDrawable)PnlContainer.getBackground()).setColor(FNoteFile.GetMeta().getColor());

            // A null category is shown as empty text.
            if (FNoteFile.GetMeta().getCategory() == null)
            {
                mDropEditCategory.setText("");
            }
            else
            {
                mDropEditCategory.setText(FNoteFile.GetMeta().getCategory());
            }
            FEtNoteMemo.setText(FNoteFile.GetMeta().getMemo());
            FAdapter.SetSelect(FNoteFile.GetMeta().getColor());
            FAdapter.notifyDataSetChanged();

            //如果是更新笔记那么就显示删除按钮和隐藏QhSelectImageButton
            btnDelete.setVisibility(View.VISIBLE);
            // The type panel is hidden in edit mode because SaveNote reads FBackType only on the
            // create path.
            findViewById(R.id.pnl_weiclass_type).setVisibility(View.GONE);

        } else {
            btnDelete.setVisibility(View.GONE);
            // onCreate adds twelve entries to Flist before calling this method, so index 0 exists.
            ColorItem item = Flist.get(0);
            ((GradientDrawable)PnlContainer.getBackground()).setColor(item.Color);
            if(FCategoryAdapter.getCount() > 0) {
                mDropEditCategory.setText(FCategoryAdapter.getItem(0).toString());
            }

            findViewById(R.id.pnl_weiclass_type).setVisibility(FAppType == 1?View.VISIBLE:View.GONE);
            ((TextView)findViewById(R.id.tv_title)).setText(FAppType == 0?R.string.create_note:R.string.create_weiclass);
        }
        // Copies the name into the header label once; after that, the text watcher keeps the two
        // in step. For FAppType 1 in create mode the next step replaces the name, and the watcher
        // updates the label again.
        FTvNoteName.setText(FEtNoteName.getText().toString());

        // For FAppType 1 in create mode the default title and memo are filled in.
        if(FAppType == 1 && !FIsUpdate){
            FEtNoteName.setText(R.string.weiclass);
            FEtNoteMemo.setText(R.string.default_weiclass_memo);
        }
    }

    private void InitEvent() {
        // Focusing any of the three text fields closes an open category pop-up.
        FEtNoteName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ClosePopWindow();
                }
            }
        });
        FEtNoteName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors every edit of the name into the header label.
                FTvNoteName.setText(s.toString());
            }
        });
        FEtNoteMemo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ClosePopWindow();
                }
            }
        });
        mDropEditCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    ClosePopWindow();
                }
            }
        });

        //标题栏左侧按钮事件
        FMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the left button only closes an open pop-up; when no pop-up is open, it
                // reports the note's file path if a note exists, returns RESULT_OK and finishes.
                if (!ClosePopWindow())
                {
                    if(FNoteFile != null){
                        getIntent().putExtra("savefile", FNoteFile.GetFilePath());
                    }
                    setResult(RESULT_OK,getIntent());
                    finish();
                }
            }
        });

        //标题栏右侧按钮事件
        FMenuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the left button, saving runs only when no pop-up had to be closed first.
                if (!ClosePopWindow())
                {
                    SaveNote();
                }
            }
        });

        //删除按钮事件
        findViewById(R.id.btn_delete).setOnClickListener(this);

        //分类下拉按钮事件
        mDropImgPnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no categories the button does nothing. The pop-up takes mPnlDropEditor's
                // width at its first use and keeps it; later taps toggle it between shown and
                // dismissed.
                int cnt = FCategoryAdapter.getCount();
                if(cnt > 0) {
                    if (mPopup == null) {
                        // 代码初始化窗口
                        mPopup = new PopupWindow(mPopView,mPnlDropEditor.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    //判断是否在显示状态
                    if(mPopup.isShowing()) {
                        mPopup.dismiss();
                    } else {
                        mPopup.showAsDropDown(mPnlDropEditor,0,0);
                    }
                }
            }
        });

        // Picking a row replaces the category text; mPopup is already set here because this list
        // is visible only inside it.
        mPopView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 选中之后的view 显示当前选中内容
                mDropEditCategory.setText(mPopView.getAdapter().getItem(position).toString());
                // 记得关闭弹窗
                mPopup.dismiss();
            }
        });

        // The type buttons share onClick with the delete button.
        FBtnTypeNormal.setOnClickListener(this);
        FBtnTypeImage.setOnClickListener(this);
        FBtnTypeDoc.setOnClickListener(this);
    }

    /**
     * Returns true only when a visible pop-up was dismissed; callers use the result so that a tap
     * closes the pop-up instead of performing its normal action.
     */
    private boolean ClosePopWindow() {
        boolean result = false;
        if(mPopup != null) {
            if(mPopup.isShowing()) {
                mPopup.dismiss();
                result = true;
            }
        }
        return result;
    }

    /**
     * A type button changes the type only when it differs from FBackType, so tapping the current
     * type does nothing. Delete first closes an open pop-up; when none was open, it asks for
     * confirmation.
     */
    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        if (itemId == R.id.btn_type_normal) {
            if(FBackType != 0) {
                OnChangeNoteType(0);
            }
        } else if (itemId == R.id.btn_type_image) {
            if(FBackType != 1) {
                OnChangeNoteType(1);
            }
        } else if (itemId == R.id.btn_type_doc) {
            if(FBackType != 2) {
                OnChangeNoteType(2);
            }
        }else if (itemId == R.id.btn_delete) {
            if(!ClosePopWindow()){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_hint)
                        .setMessage(R.string.confirm_delete_note)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In create mode there is no note, so confirming only closes the
                                // dialog.
                                if(FNoteFile != null) {
                                    DeleteNotefile();
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Asks the server to delete the note by its guid; the cache entry and the local file are
     * removed only when the server reports success. Both outcomes end the activity with
     * RESULT_CANCELED on the UI thread.
     */
    private void DeleteNotefile() {
        String noteID = FNoteFile.GetMeta().getGUID();
        FNoteManager.Delete(noteID, 1, new QhApiCall.IQhAPICallEvent<Boolean>() {
            // On error nothing is deleted; the error is shown and the activity ends.
            @Override
            public void OnGetError(Exception err) {
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FContext, R.string.note_delete_error, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }

            @Override
            public void OnGetResult(final Boolean success) {
                if(success){
                    QhNoteCacheManager.getInstance(FUId).RemoveNoteFile(FNoteFile.GetMeta().getGUID());
                    // When the note has no stored path, it is rebuilt as
                    // FStoragePath/FUId/<guid>.note, the same naming SetNoteFile uses, and the
                    // folder is created if it is missing.
                    String path = FNoteFile.GetFilePath();
                    if(TextUtils.isEmpty(path)){
                        path = FStoragePath + "/" + FUId;
                        File filePath = new File(path);
                        if (!filePath.exists()) {
                            if (!filePath.mkdirs()) {
                                Log.e("Error", "create folder error");
                            }
                        }
                        path = QhUrlUtils.Combin(path, FNoteFile.GetMeta().getGUID() + ".note");
                    }
                    File file = new File(path);
                    if(file.exists()){
                        file.delete();
                    }
                }
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(FContext, success ? R.string.note_delete_success:R.string.note_delete_error, Toast.LENGTH_SHORT);
                        toast.show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Resets all three buttons to their default icons and then activates the one for backType; for
     * example, 2 activates the document icon and shows the document description. A value outside 0
     * to 2 leaves every button inactive.
     */
    private void OnChangeNoteType(int backType) {
        FBackType = backType;
        FTvTypeDesc.setVisibility(backType == 0?View.INVISIBLE:View.VISIBLE);
        FBtnTypeNormal.SetDefault(R.mipmap.type_normal_00);
        FBtnTypeImage.SetDefault(R.mipmap.type_image_00);
        FBtnTypeDoc.SetDefault(R.mipmap.type_doc_00);
        if(backType == 0){
            FBtnTypeNormal.SetActivied(R.mipmap.type_normal_01);
        } else if(backType == 1) {
            FBtnTypeImage.SetActivied(R.mipmap.type_image_01);
            FTvTypeDesc.setText(R.string.weiclass_type_image_desc);
        } else if(backType == 2) {
            FBtnTypeDoc.SetActivied(R.mipmap.type_doc_01);
            FTvTypeDesc.setText(R.string.weiclass_type_docdesc);
        }
    }

    /**
     * Opens the page list in edit mode.
     */
    private void ShowAudioNotePageList() {
        ShowAudioNotePageList(true);
    }

    /**
     * Passes only the user id, the server url, the note guid and the edit flag; FNoteFile must
     * already be set.
     */
    private void ShowAudioNotePageList(boolean editpage) {
        Intent intent = new Intent(this,QhNotePageListBaseActivity.class);
        intent.putExtra("uid",FUId);
        intent.putExtra("url",FAppUrl);
        intent.putExtra("guid",FNoteFile.GetMeta().getGUID());
        intent.putExtra("editpage",editpage);
        startActivity(intent);
    }

    /**
     * The save button is disabled here and stays disabled until a path either finishes the
     * activity or re-enables it. On the document path, onActivityResult or the conversion
     * callbacks re-enable it.
     */
    private void SaveNote() {
        //开始执行之前，设置取消标志为false
        isCanceled = false;

        // A name made only of spaces counts as empty.
        if(FEtNoteName.getText().length()==0 || FEtNoteName.getText().toString().trim().length()==0){
            Toast.makeText(this, R.string.note_required, Toast.LENGTH_SHORT).show();
        }else{
            FMenuRight.setEnabled(false);
            if(FIsUpdate) {
                SetNoteFile();
                // Edit mode overwrites the existing note file. The upload only logs its outcome,
                // and the cache entry is replaced with this note before the activity finishes.
                boolean result = FNoteFile.Save();
                if(result) {
                    FNoteManager.UploadNote(FNoteFile.GetMeta(), new QhApiCall.IQhAPICallEvent<Boolean>() {
                        @Override
                        public void OnGetError(Exception err) {
                            Log.d("UploadNote",getString(R.string.upload_error));
                        }

                        @Override
                        public void OnGetResult(Boolean result) {
                            Log.d("UploadNote",getString(R.string.upload_success));
                        }
                    });
                    //更新缓存
                    QhNoteCacheManager.getInstance(FUId).SetCacheNoteFile(FNoteFile);
                    if(FNoteFile != null){
                        getIntent().putExtra("savefile", FNoteFile.GetFilePath());
                    }
                    setResult(RESULT_OK,getIntent());
                    finish();
                } else {
                    Toast.makeText(this, "保存失败，请重试！", Toast.LENGTH_SHORT).show();
                    FMenuRight.setEnabled(true);
                }
            } else {
                // FAppType 0 opens QhNotePageListActivity with the full set of connection values,
                // while the type-1 path uses ShowAudioNotePageList.
                if(FAppType == 0) {
                    boolean result = CreateNoteFile();
                    if (result) {
                        Intent intent = new Intent(this,QhNotePageListActivity.class);
                        intent.putExtra("uid",FUId);
                        intent.putExtra("url",FAppUrl);
                        intent.putExtra("token",FToken);
                        intent.putExtra("version",FVersion);
                        intent.putExtra("imei",FImei);
                        intent.putExtra("storagepath",FStoragePath);
                        intent.putExtra("netdiskurl",FNetDiskUrl);
                        intent.putExtra("guid",FNoteFile.GetMeta().getGUID());
                        intent.putExtra("isaudionote",false);
                        startActivity(intent);
                        if(FNoteFile != null){
                            getIntent().putExtra("savefile", FNoteFile.GetFilePath());
                        }
                        setResult(RESULT_OK,getIntent());
                        finish();
                    }

                } else if(FAppType == 1){
                    // Type 0 creates an empty note and opens its page list for editing.
                    if(FBackType == 0) {
                        boolean result = CreateNoteFile();
                        if (result) {
                            ShowAudioNotePageList();
                            if(FNoteFile != null){
                                getIntent().putExtra("savefile", FNoteFile.GetFilePath());
                            }
                            setResult(RESULT_OK,getIntent());
                            finish();
                        }
                    } else if(FBackType == 2) {
                        // Type 2 opens the shared-file picker, limited to office and PDF
                        // extensions; note creation continues in onActivityResult.
                        QhDialogProviderUtils.SelectFile(QhNoteEditActivity.this,getString(R.string.note_select_doc),FUId,2,REQUEST_SELECT_SHAREDOC,"*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;*.pdf");
                    } else {
                        // Any other type, including the image type 1, only re-enables the button.
                        FMenuRight.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Copies the form into the note's metadata and stores an empty category as an empty string.
     * The color comes from FAdapter.GetSelected, which falls back to the first entry. A note with
     * no path gets FStoragePath/FUId/<guid>.note; mkdir creates only the last folder, so
     * FStoragePath must already exist for that step to succeed.
     */
    private void SetNoteFile() {
        FNoteFile.GetMeta().setTitle(FEtNoteName.getText().toString());
        if (TextUtils.isEmpty(mDropEditCategory.getText().toString()))
        {
            FNoteFile.GetMeta().setCategory("");
        }
        else
        {
            FNoteFile.GetMeta().setCategory(mDropEditCategory.getText().toString());
        }
        FNoteFile.GetMeta().setColor(FAdapter.GetSelected().Color);
        FNoteFile.GetMeta().setMemo(FEtNoteMemo.getText().toString());

        if(TextUtils.isEmpty(FNoteFile.GetFilePath())){
            String rootPath = FStoragePath + "/" + FUId;
            File filePath = new File(rootPath);
            if (!filePath.exists()) {
                if (!filePath.mkdir()) {
                    Log.d("FNoteFile.Save","Make Dir Error!");
                }
            }
            String filename = FNoteFile.GetMeta().getGUID() + ".note";
            String savefile = QhUrlUtils.Combin(rootPath, filename);
            FNoteFile.SetFilePath(savefile);
        }
    }

    /**
     * Handles only the document picker. The result extra is a HashSet of QhObject rows; only the
     * first row the iterator returns is used, and its Name and ID values are copied into NetFile
     * before the pages are requested.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_SHAREDOC) {
            if (resultCode == RESULT_OK) {
                Iterator iterator = ((HashSet) data.getSerializableExtra("result")).iterator();
                if (iterator.hasNext()) {
                    QhObject obj = (QhObject) iterator.next();
                    NetFile = new QhNetFile();
                    NetFile.Name = obj.GetValue("Name").toString();
                    // Integer.valueOf throws NumberFormatException when the ID value is not a
                    // decimal integer.
                    NetFile.ID = Integer.valueOf(obj.GetValue("ID").toString());
                    // The request starts first, and the dialog is then posted to the UI thread.
                    // Its cancel button sets isCanceled, which GetFilePages checks before
                    // downloading, and re-enables the save button.
                    GetFilePages();
                    FHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(QhNoteEditActivity.this);
                            builder.setTitle(R.string.converting_file);
                            builder.setView(LayoutInflater.from(QhNoteEditActivity.this).inflate(R.layout.dialog_document_processing, null));
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isCanceled = true;
                                    FHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (FProgressDialog != null && FProgressDialog.isShowing()) {
                                                FProgressDialog.dismiss();
                                            }
                                            FMenuRight.setEnabled(true);
                                        }
                                    });
                                }
                            });
                            FProgressDialog = builder.create();
                            FProgressDialog.show();
                        }
                    });
                } else {
                    // An empty selection makes the save button usable again.
                    FMenuRight.setEnabled(true);
                }
            } else {
                // A cancelled picker also re-enables the save button.
                FMenuRight.setEnabled(true);
            }
        }
    }

    /**
     * A tap on the color grid only closes the pop-up if one was open; otherwise the chosen entry
     * becomes the only selection and paints the container background.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!ClosePopWindow())
        {
            ColorItem item = (ColorItem)parent.getItemAtPosition(position);
            FAdapter.SetSelect(item);
            FAdapter.notifyDataSetChanged();
            ((GradientDrawable)PnlContainer.getBackground()).setColor(item.Color);
        }
    }

    @Override
    protected boolean CanGoBack() { return true; }

    /**
     * Sets the same result as the left toolbar button and then returns false to QhAppActivityBase.
     */
    @Override
    protected boolean OnGoBack() {
        if(FNoteFile != null){
            getIntent().putExtra("savefile", FNoteFile.GetFilePath());
        }
        setResult(RESULT_OK,getIntent());
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Views and intent values are read first, and the note is loaded from the cache before
     * FNoteManager and the adapters are built. InitEvent and then InitView run last because they
     * use every field set above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createnote);
        FContext = this;
        FToolBar = (Toolbar) findViewById(R.id.toolbar);
        FToolBar.setTitle("");
        setSupportActionBar(FToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        FMenuLeft = (LinearLayout) findViewById(R.id.pnl_left);
        FMenuRight = (ImageView) findViewById(R.id.iv_right);
        FEtNoteName = (EditText) findViewById(R.id.et_note_name);
        FTvNoteName = (TextView) findViewById(R.id.tv_name);
        PnlContainer = (FrameLayout) findViewById(R.id.frame_main);
        FEtNoteMemo = (EditText) findViewById(R.id.et_note_memo);
        FBtnTypeNormal = (QhSelectImageButton) findViewById(R.id.btn_type_normal);
        FBtnTypeImage = (QhSelectImageButton) findViewById(R.id.btn_type_image);
        FBtnTypeDoc = (QhSelectImageButton) findViewById(R.id.btn_type_doc);
        // The normal type starts active, matching FBackType's initial value of 0.
        FBtnTypeNormal.SetActivied(R.mipmap.type_normal_01);

        FTvTypeDesc = (TextView) findViewById(R.id.tv_type_desc);
        FUId = this.getIntent().getStringExtra("uid");
        String noteId = this.getIntent().getStringExtra("guid");
        FAppUrl = this.getIntent().getStringExtra("url");
        FToken = this.getIntent().getStringExtra("token");
        FVersion = this.getIntent().getStringExtra("version");
        FImei = this.getIntent().getStringExtra("imei");
        FStoragePath = this.getIntent().getStringExtra("storagepath");
        FNetDiskUrl = this.getIntent().getStringExtra("netdiskurl");

        // Example: IMEI "123", version "2.0" and token "t" give {IMEI:"123",Model:"<device
        // model>",OSType:1,AppVersion:"2.0",Token:"t"}.
        FUserAgent = String.format("{IMEI:\"%s\",Model:\"%s\",OSType:%d,AppVersion:\"%s\",Token:\"%s\"}", FImei, Build.MODEL, 1,FVersion, FToken);

        // An empty or missing guid keeps create mode. A guid with no usable cache entry also
        // leaves FIsUpdate false, although FNoteFile may still be non-null when only its metadata
        // is missing.
        if(TextUtils.isEmpty(noteId) == false) {
            FNoteFile = QhNoteCacheManager.getInstance(FUId).GetCacheNoteFile(noteId);
            FIsUpdate = FNoteFile != null && FNoteFile.GetMeta() != null;
        }
        FNoteManager = new QhNoteManager(FUId,FToken,FUserAgent,FStoragePath,FAppUrl,FAppType);
        FGridViewColor = (GridView) findViewById(R.id.grid_colors);
        FGridViewColor.setOnItemClickListener(this);
        FAdapter = new ColorAdapter();
        FGridViewColor.setAdapter(FAdapter);
        // Twelve palette colors from QhBackColor indexes 0 to 11, with index 0 preselected.
        for(int i =0;i<12;i++) {
            ColorItem item = new ColorItem();
            item.Color = QhBackColor.get(i).getValue();
            item.IsSelect = i == 0;
            Flist.add(item);
        }
        FAdapter.SetList(Flist);

        // The category list is copied into the adapter once, so categories added to the cache
        // later are not seen by this adapter.
        FCategoryAdapter = new CategoryAdapter(this, QhNoteCacheManager.getInstance(FUId).getListCategory());
        mPnlDropEditor = (LinearLayout) findViewById(R.id.pnl_drop_edit);
        // Inflated without a parent because it becomes the pop-up's content view.
        mPopView = (ListView) LayoutInflater.from(FContext).inflate(R.layout.list_pop, null);
        mPopView.setAdapter(FCategoryAdapter);

        mDropEditCategory = (EditText) findViewById(R.id.dropedit_category);
        mDropImgPnl = (LinearLayout) findViewById(R.id.dropview_imgpnl);
        // Focusing the category field selects all of its text, so typing replaces it.
        mDropEditCategory.setSelectAllOnFocus(true);

        // Touches on the scroll view go to onTouch, which closes an open pop-up.
        findViewById(R.id.scrollView).setOnTouchListener(this);

        InitEvent();
        InitView();
    }

    /**
     * Returns true, consuming the event, only when it closed a pop-up; otherwise the scroll view
     * handles the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return ClosePopWindow();
    }

    /**
     * Keeps its own copy of the category strings taken at construction and shows each as a plain
     * text row, keeping the row's TextView in the tag.
     */
    class CategoryAdapter extends BaseAdapter {

        /**
         * Hides the activity's FContext inside this adapter; in onCreate both refer to the same
         * activity.
         */
        private Context FContext = null;
        private List<String> mList = new ArrayList<>();

        public CategoryAdapter(Context context, List<String> list) {
            this.FContext = context;
            this.mList.clear();
            this.mList.addAll(list);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = null;

            if (convertView == null) {
                convertView = View.inflate(FContext, R.layout.item_text, null);   // item 的布局文件
                tv = (TextView) convertView.findViewById(R.id.tv_content);  // item 的内容
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            tv.setText(mList.get(position));
            return convertView;
        }
    }
}
