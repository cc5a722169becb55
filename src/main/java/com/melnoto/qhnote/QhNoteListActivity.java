/*
 * The screen works through a chain of asynchronous steps. onCreate wires the views and binds the
 * platform service, the first user the service returns triggers Init, and only after that do sync,
 * add, recycle and search do anything, because each one checks FUId. Server calls go through a new
 * IQhNoteManager each time and return through ApiEvent, which moves results onto the main thread.
 * Download results are also posted to the main thread. One grid adapter shows the local notes, the
 * search results or the recycle bin. FIsRecycle and the search text decide whether ShowLocal may
 * replace what the grid shows.
 */
package com.melnoto.qhnote;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoto.qhnote.Adapter.QhCategoryAdapter;
import com.melnoto.qhnote.Api.QhApiCall;
import com.melnoto.qhnote.Bean.QhNoteMeta;
import com.melnoto.qhnote.Control.QhAppActivityBase;
import com.melnoto.qhnote.Control.QhDeviceInfoProvider;
import com.melnoto.qhnote.Core.QhNoteCacheManager;
import com.melnoto.qhnote.Core.QhNoteManager;
import com.melnoto.qhnote.Interface.IQhNoteManager;
import com.melnoto.qhnote.download.QhDownloadUploadService;
import com.melnoto.qhnote.download.QhTaskInfo;
import com.melnoto.qhnote.download.QhTaskListener;
import com.talrara.heqia.HqActions;
import com.talrara.heqia.base.HqUserBase;
import com.talrara.heqia.base.IHqPlatformCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The notes home, started from the app list by the action "heqia.apps.notes" with the notes server in the "url"
 * extra. The user and token come from the platform service. Lists the local notes by category; a sync downloads
 * the server's new and newer notes, drops the notes deleted elsewhere, and has QhNoteService upload the changed
 * ones. The search asks the server; the recycle bin lists the server's deleted notes, a tap restores one.
 */
public class QhNoteListActivity extends QhAppActivityBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * The name of the "all notes" entry in the category adapter. SelectedCategory turns it into
     * "", meaning no filter.
     */
    private static final String ALL_CATEGORY = "*";
    /**
     * Created along with the activity, so it posts to the main thread. It carries API results,
     * download callbacks and the upload retry.
     */
    private final Handler FHandler = new Handler();
    /**
     * Stays null until the platform service gives a user. The buttons check it before acting, and
     * the service connection checks it so Init runs only once.
     */
    private String FUId = null;
    private String FToken;
    private String FImei;
    private String FVersion = "1.0";
    private String FUserAgent;
    private String FStoragePath;
    /**
     * True while the grid shows the server's recycle bin instead of the local notes.
     */
    private boolean FIsRecycle = false;
    private QhCategoryAdapter FCategoryAdapter;
    private final NoteMetaAdapter FAdapter = new NoteMetaAdapter();
    private List<QhNoteMeta> FLocalMetas = new ArrayList<>();
    private EditText FEtSearch;
    private TextView FTvRecycle;
    private TextView FTvClear;

    private final ServiceConnection FPlatformConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            HqUserBase user = IHqPlatformCore.Stub.asInterface(binder).GetCurrUser();
            // Only the first user received starts the screen; later reconnections are ignored.
            // With no current user the screen stays idle.
            if (user != null && FUId == null) {
                Init(user.getName(), user.getToken());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.tv_title)).setText(FTitle);

        FCategoryAdapter = new QhCategoryAdapter(this, ALL_CATEGORY, getString(R.string.all_category));
        ListView categories = (ListView) findViewById(R.id.lv_category);
        categories.setAdapter(FCategoryAdapter);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ShowLocal does nothing while a search or the recycle bin is showing, so in those
                // states a category tap only changes the selection.
                FCategoryAdapter.SetSelected(FCategoryAdapter.getItem(position));
                FCategoryAdapter.notifyDataSetChanged();
                ShowLocal();
            }
        });
        GridView notes = (GridView) findViewById(R.id.grid_notes);
        notes.setAdapter(FAdapter);
        notes.setOnItemClickListener(this);
        notes.setOnItemLongClickListener(this);

        FEtSearch = (EditText) findViewById(R.id.et_search);
        FEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action, not only the search key, runs the search.
                Search();
                return true;
            }
        });
        FTvRecycle = (TextView) findViewById(R.id.tv_recycle);
        FTvClear = (TextView) findViewById(R.id.tv_clear);
        findViewById(R.id.tv_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FUId != null) Sync();
            }
        });
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null guid opens the edit screen with no "guid" extra, for a new note.
                if (FUId != null) startActivity(NoteIntent(QhNoteEditActivity.class, null));
            }
        });
        FTvRecycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FUId != null) {
                    // Entering the bin shows the clear button and loads the server's deleted
                    // notes. Leaving it reloads the local list.
                    FIsRecycle = !FIsRecycle;
                    FTvRecycle.setSelected(FIsRecycle);
                    FTvClear.setVisibility(FIsRecycle ? View.VISIBLE : View.GONE);
                    if (FIsRecycle) ShowRecycle(); else ShowLocal();
                }
            }
        });
        FTvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(QhNoteListActivity.this)
                        .setMessage(R.string.confirm_clear_recycle)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Once the server has emptied the bin, the bin list is fetched
                                // again.
                                Manager().ClearRecycle(new ApiEvent<Boolean>() {
                                    @Override
                                    void OnResult(Boolean result) {
                                        ShowRecycle();
                                    }
                                });
                            }
                        })
                        .show();
            }
        });

        // Notes are stored under the app's internal files folder in "notes". The folder is created
        // here before any path is built from it.
        FImei = QhDeviceInfoProvider.GetDeviceId(this);
        File storage = new File(getFilesDir(), "notes");
        storage.mkdirs();
        FStoragePath = storage.getPath();
        // The download service is started before the user is known.
        startService(new Intent(this, QhDownloadUploadService.class));
        Intent platform = new Intent(HqActions.HEQIA_PLATFORM_SERVICE);
        // Limiting the intent to this package binds only this app's platform service.
        platform.setPackage(getPackageName());
        bindService(platform, FPlatformConnection, BIND_AUTO_CREATE);
    }

    private void Init(String uid, String token) {
        FUId = uid;
        FToken = token;
        // Produces, for example,
        // {IMEI:"<imei>",Model:"<model>",OSType:1,AppVersion:"1.0",Token:"<token>"} from the
        // fields set above.
        FUserAgent = String.format("{IMEI:\"%s\",Model:\"%s\",OSType:%d,AppVersion:\"%s\",Token:\"%s\"}", FImei, Build.MODEL, 1, FVersion, FToken);
        // The note service is launched first, the local list is shown at once, and the server sync
        // runs last.
        QhNoteService.LaunchService(this, FAppUrl, FUId, FToken, FVersion, FImei, FStoragePath);
        ShowLocal();
        Sync();
    }

    // A new manager for each call picks up the task manager of QhDownloadUploadService once it runs.
    private IQhNoteManager Manager() {
        return new QhNoteManager(FUId, FToken, FUserAgent, FStoragePath, FAppUrl, QhNoteManager.APPTYPE_NORMALNOTE);
    }

    private String NotePath(String guid) {
        // Each user's notes are kept in their own folder, as <storage>/<uid>/<guid>.note.
        return FStoragePath + "/" + FUId + "/" + guid + ".note";
    }

    private Intent NoteIntent(Class<?> activity, String guid) {
        Intent intent = new Intent(this, activity);
        // Passes the same session values on to the note screens; "netdiskurl" is always empty.
        intent.putExtra("uid", FUId);
        intent.putExtra("url", FAppUrl);
        intent.putExtra("token", FToken);
        intent.putExtra("version", FVersion);
        intent.putExtra("imei", FImei);
        intent.putExtra("storagepath", FStoragePath);
        intent.putExtra("netdiskurl", "");
        if (guid != null) intent.putExtra("guid", guid);
        return intent;
    }

    // The note service uploads the local notes newer than the server's, except those deleted there; it is asked
    // again until it has started.
    private final Runnable FStartUploads = new Runnable() {
        @Override
        public void run() {
            // Retries every 500 ms until the service instance exists. Sync and onDestroy remove a
            // pending retry.
            if (QhNoteService.getInstance() != null) {
                QhNoteService.getInstance().StartInterval(FUId, QhNoteManager.APPTYPE_NORMALNOTE);
            } else {
                FHandler.postDelayed(this, 500);
            }
        }
    };

    private void Sync() {
        // Removing any pending retry first keeps two retry loops from running at once.
        FHandler.removeCallbacks(FStartUploads);
        FStartUploads.run();
        final IQhNoteManager manager = Manager();
        // Notes deleted on the server are removed locally first. The version check that follows
        // then compares only against the local notes left.
        manager.GetAllDeletedNotes(new ApiEvent<QhNoteMeta[]>() {
            @Override
            void OnResult(QhNoteMeta[] deleted) {
                for (QhNoteMeta meta : deleted) {
                    // Both the cache entry and the file are removed, so the note leaves the list
                    // and the cache together.
                    QhNoteCacheManager.getInstance(FUId).RemoveNoteFile(meta.getGUID());
                    new File(NotePath(meta.getGUID())).delete();
                }
                manager.Search("", "", new ApiEvent<QhNoteMeta[]>() {
                    @Override
                    void OnResult(QhNoteMeta[] server) {
                        // Maps each local GUID to its version. For example, a local version 3
                        // against server version 4 is downloaded, an equal version is skipped, and
                        // a GUID not held locally is downloaded.
                        Map<String, Integer> versions = new TreeMap<>();
                        for (QhNoteMeta local : manager.GetLocalNoteMetas("")) versions.put(local.getGUID(), local.getVersion());
                        for (QhNoteMeta meta : server) {
                            if (!versions.containsKey(meta.getGUID()) || versions.get(meta.getGUID()) < meta.getVersion()) {
                                Download(meta, false);
                            }
                        }
                        // The list is shown at once. Each finished download refreshes it again.
                        ShowLocal();
                    }
                });
            }
        });
    }

    /**
     * With open true the note is opened once its download succeeds; otherwise only the list is
     * refreshed.
     */
    private void Download(final QhNoteMeta meta, final boolean open) {
        Manager().UpdateNoteFile(meta.getGUID(), new QhTaskListener() {
            @Override
            public void onStart(QhTaskInfo taskInfo) {
            }

            @Override
            public void onStop(QhTaskInfo taskInfo) {
            }

            @Override
            public void onProgress(QhTaskInfo taskInfo) {
            }

            @Override
            public void onSuccess(QhTaskInfo taskInfo) {
                FHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted because task callbacks may arrive off the main thread.
                        if (open) OpenNote(meta); else ShowLocal();
                    }
                });
            }

            @Override
            public void onError(QhTaskInfo taskInfo) {
                // A failed download is only logged. The list is not refreshed and the note is not
                // opened.
                Log.e("UpdateNoteFile", meta.getGUID());
            }
        });
    }

    /** The local notes of the selected category; the category list is rebuilt from them. */
    private void ShowLocal() {
        // Returns while search results or the bin are showing, so they are not replaced by the
        // local list.
        if (FIsRecycle || FEtSearch.getText().length() > 0) return;
        FLocalMetas = Manager().GetLocalNoteMetas("");
        Map<String, Integer> counts = new TreeMap<>();
        for (QhNoteMeta meta : FLocalMetas) {
            // Notes with an empty category count only toward the "all" entry.
            if (meta.getCategory().length() > 0) {
                Integer n = counts.get(meta.getCategory());
                counts.put(meta.getCategory(), n == null ? 1 : n + 1);
            }
        }
        // The selection is kept by name across the rebuild. For example, "Work" stays selected as
        // long as some note still has that category.
        String selected = FCategoryAdapter.getSelected() == null ? ALL_CATEGORY : FCategoryAdapter.getSelected().getName();
        FCategoryAdapter.Clear();
        // The "all" entry counts every local note, including notes with no category.
        FCategoryAdapter.Add(new QhCategoryAdapter.QhCategory(ALL_CATEGORY, FLocalMetas.size()));
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            FCategoryAdapter.Add(new QhCategoryAdapter.QhCategory(e.getKey(), e.getValue()));
            if (e.getKey().equals(selected)) FCategoryAdapter.SetSelected(FCategoryAdapter.getItem(FCategoryAdapter.getCount() - 1));
        }
        if (FCategoryAdapter.getSelected() == null) FCategoryAdapter.SetSelected(null);
        FCategoryAdapter.notifyDataSetChanged();
        // The cache manager gets the category names in TreeMap order, which sorts them.
        QhNoteCacheManager.getInstance(FUId).setListCategory(new ArrayList<>(counts.keySet()));

        List<QhNoteMeta> list = new ArrayList<>();
        for (QhNoteMeta meta : FLocalMetas) {
            // An empty filter from SelectedCategory lets every note through.
            if (SelectedCategory().length() == 0 || SelectedCategory().equals(meta.getCategory())) list.add(meta);
        }
        FAdapter.SetList(list);
    }

    private String SelectedCategory() {
        String name = FCategoryAdapter.getSelected() == null ? ALL_CATEGORY : FCategoryAdapter.getSelected().getName();
        return ALL_CATEGORY.equals(name) ? "" : name;
    }

    private void Search() {
        if (FUId == null || FIsRecycle) return;
        // Clearing the search text and confirming it brings back the local list.
        if (FEtSearch.getText().length() == 0) {
            ShowLocal();
            return;
        }
        // The search runs on the server, limited to the selected category. Its results replace the
        // grid until the search text is cleared.
        Manager().Search(SelectedCategory(), FEtSearch.getText().toString(),
                new ApiEvent<QhNoteMeta[]>() {
                    @Override
                    void OnResult(QhNoteMeta[] result) {
                        FAdapter.SetList(Arrays.asList(result));
                    }
                });
    }

    private void ShowRecycle() {
        Manager().GetRecycleNoteFiles(new ApiEvent<QhNoteMeta[]>() {
            @Override
            void OnResult(QhNoteMeta[] result) {
                // Checked again because the user may have left the bin before the answer arrived.
                if (FIsRecycle) FAdapter.SetList(Arrays.asList(result));
            }
        });
    }

    private void OpenNote(QhNoteMeta meta) {
        // A note not on disk is downloaded and then opened. A file that is present but gives no
        // note shows a toast instead.
        if (!new File(NotePath(meta.getGUID())).exists()) {
            Download(meta, true);
        } else if (Manager().GetLocalNoteFile(NotePath(meta.getGUID())) == null) {
            Toast.makeText(this, R.string.note_file_not_found, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(NoteIntent(QhNotePageListActivity.class, meta.getGUID()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final QhNoteMeta meta = FAdapter.getItem(position);
        if (!FIsRecycle) {
            OpenNote(meta);
            return;
        }
        // In the bin, a tap restores the note. A successful restore downloads it, and the bin list
        // is reloaded either way.
        Manager().Restore(meta.getGUID(), new ApiEvent<Boolean>() {
            @Override
            void OnResult(Boolean result) {
                if (result) Download(meta, false);
                ShowRecycle();
            }
        });
    }

    // A long press opens the note's settings, where it can be renamed, moved to a category or deleted to the bin.
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        QhNoteMeta meta = FAdapter.getItem(position);
        // Returning false leaves the long press unhandled for items in the bin and for notes whose
        // file gives no note.
        if (FIsRecycle || Manager().GetLocalNoteFile(NotePath(meta.getGUID())) == null) return false;
        startActivity(NoteIntent(QhNoteEditActivity.class, meta.getGUID()));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list when returning from the note screens.
        if (FUId != null) ShowLocal();
    }

    @Override
    protected void onDestroy() {
        FHandler.removeCallbacks(FStartUploads);
        // The platform service is unbound here because onCreate bound it.
        unbindService(FPlatformConnection);
        // The service uploads what is left before it stops.
        stopService(new Intent(this, QhNoteService.class));
        super.onDestroy();
    }

    @Override
    protected boolean CanGoBack() {
        return true;
    }

    @Override
    protected boolean OnGoBack() {
        return false;
    }

    /** Results arrive on a worker thread and are handled in OnResult on the main thread; errors are shown as a toast. */
    private abstract class ApiEvent<T> implements QhApiCall.IQhAPICallEvent<T> {
        @Override
        public void OnGetError(final Exception ex) {
            FHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(QhNoteListActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void OnGetResult(final T result) {
            FHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnResult(result);
                }
            });
        }

        /**
         * Runs on the main thread, so implementations may touch views.
         */
        abstract void OnResult(T result);
    }

    private class NoteMetaAdapter extends BaseAdapter {
        private final List<QhNoteMeta> FList = new ArrayList<>();

        void SetList(List<QhNoteMeta> list) {
            // The items are copied into the adapter's own list, so the caller's list is not kept.
            FList.clear();
            FList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return FList.size();
        }

        @Override
        public QhNoteMeta getItem(int position) {
            return FList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoteMetaViewHolder holder;
            // Rows are reused through the view holder, so each field is set again for every
            // position below.
            if (convertView == null) {
                convertView = View.inflate(QhNoteListActivity.this, R.layout.item_notemeta, null);
                holder = new NoteMetaViewHolder();
                holder.PnlContainer = (FrameLayout) convertView.findViewById(R.id.frame_main);
                holder.TxtName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.TxtPage = (TextView) convertView.findViewById(R.id.tv_page);
                convertView.setTag(holder);
            } else {
                holder = (NoteMetaViewHolder) convertView.getTag();
            }
            QhNoteMeta meta = FList.get(position);
            holder.PnlContainer.setBackgroundColor(meta.getColor());
            holder.TxtName.setText(meta.getTitle());
            // The page count is formatted into the note_pages string resource.
            holder.TxtPage.setText(getString(R.string.note_pages, meta.getPages()));
            return convertView;
        }
    }
}
