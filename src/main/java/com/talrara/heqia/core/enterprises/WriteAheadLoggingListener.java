/*
 * Database-open hook that switches each opened SQLite database to write-ahead logging. The single
 * shared INSTANCE is passed to the DaoConfig.
 */
package com.talrara.heqia.core.enterprises;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.DbManager;

final class WriteAheadLoggingListener implements DbManager.DbOpenListener {
    public static final WriteAheadLoggingListener INSTANCE = new WriteAheadLoggingListener();

    public final void onDbOpened(DbManager db) {
        Intrinsics.checkExpressionValueIsNotNull(db, "db");
        db.getDatabase().enableWriteAheadLogging();
    }
}
