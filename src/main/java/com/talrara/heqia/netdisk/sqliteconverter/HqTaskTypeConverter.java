/*
 * Lets xUtils store HqTaskType in an INTEGER column. The enum's ordinal is written, and
 * HqTaskType.Companion.ValueOf turns the read int back into a type.
 */
package com.talrara.heqia.netdisk.sqliteconverter;

import android.database.Cursor;

import com.talrara.heqia.netdisk.tasks.HqTaskType;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

//将下载任务类型转换为SQLite数据库字段类型
public final class HqTaskTypeConverter implements ColumnConverter<HqTaskType> {
    @Override
    public Object fieldValue2DbValue(HqTaskType fieldValue) {
        Intrinsics.checkParameterIsNotNull(fieldValue, "fieldValue");
        return fieldValue.ordinal();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }

    @Override
    public HqTaskType getFieldValue(Cursor cursor, int index) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // ValueOf receives the raw stored ordinal. What happens for a number with no matching
        // constant is decided in ValueOf, not in this converter.
        HqTaskType taskType = HqTaskType.Companion.ValueOf(cursor.getInt(index));
        return taskType;
    }
}
