/*
 * Lets xUtils store HqTaskStatus in an INTEGER column. Writing saves the enum's ordinal, and
 * reading turns the stored int back into a constant through HqTaskStatus.Companion.ValueOf.
 */
package com.talrara.heqia.netdisk.sqliteconverter;

import android.database.Cursor;

import com.talrara.heqia.netdisk.tasks.HqTaskStatus;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

/**
 * 下载任务状态类型转换为SQLite数据库字段类型
 */
public final class HqTaskStatusConverter implements ColumnConverter<HqTaskStatus> {
    @Override
    public Object fieldValue2DbValue(HqTaskStatus fieldValue) {
        Intrinsics.checkParameterIsNotNull(fieldValue, "fieldValue");
        // The ordinal follows declaration order. Reordering or inserting HqTaskStatus constants
        // therefore changes what existing rows decode to; for example, a stored 2 always means the
        // third declared constant.
        return fieldValue.ordinal();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }

    @Override
    public HqTaskStatus getFieldValue(Cursor cursor, int index) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        HqTaskStatus taskStatus = HqTaskStatus.Companion.ValueOf(cursor.getInt(index));
        return taskStatus;
    }
}
