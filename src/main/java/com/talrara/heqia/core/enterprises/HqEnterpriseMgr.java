/*
 * Keeps enterprises in a local xUtils SQLite database and offers a background load of all rows,
 * lookup by code, upsert by code and delete by code. The constructor is private, so callers get
 * the manager from getInstance, which creates it on first use. The constructor opens the database
 * with write-ahead logging. Loading one enterprise's settings goes to HqPlatformCore instead of
 * the database.
 */
package com.talrara.heqia.core.enterprises;

import com.talrara.heqia.os.HqPlatformCore;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public final class HqEnterpriseMgr {
    /**
     * Set in the constructor. Each database method throws NullPointerException if it is null.
     */
    private DbManager FDbManager;
    private static String FApiUrl = "";
    private static String FEncryptKey = "<enterprise-encrypt-key>";
    private static HqEnterpriseMgr FInstance;
    /**
     * Separate from FInstance: getInstance creates and returns FInstance, while setInstance and
     * access$getInstance$cp read and write this field.
     */
    public static HqEnterpriseMgr Instance;
    public static final HqEnterpriseMgr.Companion Companion = new HqEnterpriseMgr.Companion((DefaultConstructorMarker) null);

    public static HqEnterpriseMgr getInstance() {
        return Companion.getInstance();
    }

    public static final HqEnterpriseMgr access$getInstance$cp() {
        return Instance;
    }

    /**
     * Lets outside code replace the database manager directly.
     */
    public static final void access$setFDbManager$p(HqEnterpriseMgr mgr, DbManager manager) {
        mgr.FDbManager = manager;
    }

    /**
     * Returns at once. The query runs on a new thread, and the callback is invoked on that worker
     * thread, not the caller's.
     */
    public final void LoadEnterprises(final Function1<? super List<HqEnterprise>, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");

        // Reads all stored enterprises on a background thread and hands them to the callback.
        final class LoadAllTask extends Lambda implements Function0 {
            LoadAllTask() {
                super(0);
            }

            public void loadAll() {
                DbManager manager = HqEnterpriseMgr.this.FDbManager;
                if (manager == null) {
                    Intrinsics.throwNpe();
                }

                List<HqEnterprise> list;
                try {
                    list = manager.selector(HqEnterprise.class).findAll();
                } catch (DbException ex) {
                    // A database error is rethrown unchecked on the worker thread, so the callback
                    // is skipped and the exception reaches that thread's uncaught handler.
                    throw new RuntimeException(ex);
                }
                if (callback != null) {
                    callback.invoke(list);
                }

            }

            public Object invoke() {
                this.loadAll();
                return Unit.INSTANCE;
            }
        }

        // Starts immediately as a non-daemon, unnamed thread with default priority and no context
        // class loader.
        ThreadsKt.thread(true, false, null, null, -1, (Function0) new LoadAllTask());
    }

    /**
     * Does not touch the local database. The lookup and the values passed to the callback come
     * from HqPlatformCore.GetSettingsByCode.
     */
    public final void LoadEnterprise(String code, Function2<? super HqEnterprise, ? super String, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        HqPlatformCore.Companion.GetSettingsByCode(code, callback);
    }

    /**
     * Upsert by code: if a row with the same Code exists, its Id goes onto ent, so saveOrUpdate
     * overwrites it instead of adding a second row. For example, a stored Code "A" with Id 3 gives
     * ent.Id = 3.
     */
    public final void AddEnterprise(HqEnterprise ent) throws DbException {
        Intrinsics.checkParameterIsNotNull(ent, "ent");
        HqEnterprise existing = this.FindEnterprise(ent.getCode());
        if (existing != null) {
            ent.setId(existing.getId());
        }

        DbManager manager = this.FDbManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        manager.saveOrUpdate(ent);
    }

    public final HqEnterprise FindEnterprise(String code) throws DbException {
        Intrinsics.checkParameterIsNotNull(code, "code");
        DbManager manager = this.FDbManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        // Returns the first row whose Code matches. AddEnterprise treats null as meaning no match.
        return manager.selector(HqEnterprise.class).where("Code", "=", code).findFirst();
    }

    public final boolean RemoveEnterprise(String code) throws DbException {
        Intrinsics.checkParameterIsNotNull(code, "code");
        DbManager manager = this.FDbManager;
        if (manager == null) {
            Intrinsics.throwNpe();
        }

        // True only when exactly one row was deleted. No match gives false, and so do duplicate
        // codes that delete two or more rows, even though those rows are gone.
        return manager.delete((Class) HqEnterprise.class, WhereBuilder.b("Code", "=", code)) == 1;
    }

    private HqEnterpriseMgr() {
        // Opens heiqa.enterprises.db at schema version 2 under the app's database path, with the
        // listener turning on write-ahead logging at each open.
        DbManager manager = x.getDb((new DbManager.DaoConfig()).setDbName("heiqa.enterprises.db").setDbDir(x.app().getDatabasePath(".enterprises")).setDbVersion(2).setDbOpenListener((DbManager.DbOpenListener) WriteAheadLoggingListener.INSTANCE));
        this.FDbManager = manager;
    }

    public HqEnterpriseMgr(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Companion {
        private final String getFApiUrl() {
            return HqEnterpriseMgr.FApiUrl;
        }

        private final String getFEncryptKey() {
            return HqEnterpriseMgr.FEncryptKey;
        }

        private final HqEnterpriseMgr getFInstance() {
            return HqEnterpriseMgr.FInstance;
        }

        private final void setFInstance(HqEnterpriseMgr mgr) {
            HqEnterpriseMgr.FInstance = mgr;
        }

        /**
         * Creates the manager on first call and returns the same one on later calls.
         */
        public final HqEnterpriseMgr getInstance() {
            if (this.getFInstance() == null) {
                this.setFInstance(new HqEnterpriseMgr((DefaultConstructorMarker) null));
            }

            return this.getFInstance();
        }

        public final void setInstance(HqEnterpriseMgr mgr) {
            HqEnterpriseMgr.Instance = mgr;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
