/*
 * Keeps a per-user SQLite database, through xUtils, of saved page lines keyed by class guid, tutor
 * file id and page index. Init must run first: it stores the user in a static field, which the
 * private constructor reads to name the database directory, and then stores the new instance.
 * Before that, getInstance returns null. LoadPageLines scans rows on a background thread and hands
 * the first match's line list to a callback. SavePageLines deletes rows with the same key before
 * saving, so each key keeps at most one row.
 */
package com.talrara.classroom.db;

import android.app.Application;
import android.util.Log;

import com.talrara.classroom.classes.HqClassPageLines;
import com.talrara.heqia.base.HqUserBase;
import com.melnoto.qhnote.Bean.QhNoteLine;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.x;

public final class HqClassDbManager {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private DbManager.DaoConfig FDaoConfig;
    private DbManager FDbManager;
    private static HqClassDbManager Instance;
    private static HqUserBase FSelf;

    public static HqClassDbManager getInstance() { return Companion.getInstance(); }

    public static void init(HqUserBase self) { Companion.Init(self); }

    private HqClassDbManager() {
        // The file name is fixed; only the directory below changes from user to user.
        this.FDaoConfig = (new DbManager.DaoConfig()).setDbName("heiqa.classroom.db");
        Application app = x.app();
        // The builder starts empty, so the directory name is the user's name alone; for a user
        // named "u1" the database sits in the app database path entry "u1". A null user throws a
        // NullPointerException here.
        StringBuilder dirName = (new StringBuilder()).append("");
        HqUserBase self = Companion.getFSelf();

        // One database directory per user, opened with write-ahead logging.
        this.FDaoConfig = this.FDaoConfig.setDbDir(app.getDatabasePath(dirName.append(self.getName()).toString())).setDbVersion(1).setDbOpenListener((DbManager.DbOpenListener) (new DbManager.DbOpenListener() {
            @Override
            public final void onDbOpened(DbManager db) {
                db.getDatabase().enableWriteAheadLogging();
            }
        }));
        // Instance is assigned before getDb opens the database, and Init assigns it again with the
        // same object.
        Instance = this;
        this.FDbManager = x.getDb(this.FDaoConfig);
    }

    /**
     * The callback may be null and is invoked on the worker thread, not on the caller's thread.
     */
    public final void LoadPageLines(final String classId, final int fileId, final int pageIndex, final Function1<? super List<? extends QhNoteLine>, Unit> callback) {
        // Looks the page up on a new background thread; the callback gets null when nothing matches or loading fails.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.load();
                return Unit.INSTANCE;
            }

            private void load() {
                try {
                    // Every row is loaded and then filtered in memory, so the cost grows with the
                    // whole table rather than with the number of matches.
                    List<HqClassPageLines> all = HqClassDbManager.this.FDbManager.findAll(HqClassPageLines.class);
                    Collection<HqClassPageLines> matches = new ArrayList<>();

                    for (HqClassPageLines it : all) {
                        // Objects.equals tolerates nulls, so a null classId matches rows whose
                        // guid is null.
                        boolean matched = Objects.equals(it.getClassGuid(), classId) && it.getTutorFileId() == fileId && it.getPageIndex() == pageIndex;
                        if (matched) {
                            matches.add(it);
                        }
                    }

                    List<HqClassPageLines> data = (List<HqClassPageLines>) matches;
                    // Only the first match is passed on, and SavePageLines keeps keys unique.
                    if (data.size() > 0) {
                        if (callback != null) {
                            callback.invoke(data.get(0).getLineList());
                        }
                    } else {
                        if (callback != null) {
                            callback.invoke(null);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.invoke(null);
                    }
                }

            }
        });
    }

    public final void SavePageLines(HqClassPageLines pagelines) {
        try {
            WhereBuilder where = WhereBuilder.b("classguid", "=", pagelines.getClassGuid()).and("tutorfileid", "=", Integer.valueOf(pagelines.getTutorFileId())).and("pageIndex", "=", Integer.valueOf(pagelines.getPageIndex()));
            // Removing every row with this key first means saveOrUpdate never leaves a second row
            // for the same page, whatever its id.
            this.FDbManager.delete(HqClassPageLines.class, where);
            this.FDbManager.saveOrUpdate(pagelines);
        } catch (Exception e) {
            // Errors are only logged, and the caller gets no signal that the save failed.
            Log.e("SavePageLines", "Saving page lines failed", e);
        }

    }

    public HqClassDbManager(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Companion {
        private final HqUserBase getFSelf() {
            return HqClassDbManager.FSelf;
        }

        private final void setFSelf(HqUserBase self) {
            HqClassDbManager.FSelf = self;
        }

        public final HqClassDbManager getInstance() {
            return HqClassDbManager.Instance;
        }

        private final void setInstance(HqClassDbManager manager) {
            HqClassDbManager.Instance = manager;
        }

        /**
         * Each call opens a new manager for the given user and replaces any earlier instance.
         */
        public final void Init(HqUserBase self) {
            this.setFSelf(self);
            this.setInstance(new HqClassDbManager((DefaultConstructorMarker) null));
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
