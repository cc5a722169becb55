package com.talrara.classroom.adapters;

import android.graphics.Color;

import com.a.a.a.a.a_2;
import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClassTrace;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HqTraceAdapter extends a_2<HqClassTrace,com.a.a.a.a.c_2> {



    public HqTraceAdapter()
    {
        super(R.layout.item_trace);
    }

    /**
     * Each item is inserted at the front, so a batch ends up reversed and ahead of older rows: [a,
     * b, c] added to [x] gives [c, b, a, x].
     */
    public final void AddItems(List<HqClassTrace> list)
    {
        Intrinsics.checkParameterIsNotNull(list, "list");
        for (HqClassTrace trace : list)
        {
            mData.add(0, trace);
        }

    }

    public final void Clear()
    {
        mData.clear();
    }


    @Override
    protected void convert(com.a.a.a.a.c_2 vholder, HqClassTrace trace) {
        Intrinsics.checkParameterIsNotNull(vholder, "vholder");
        Intrinsics.checkParameterIsNotNull(trace, "trace");
        vholder.a(R.id.tv_time, (CharSequence) trace.getDate());
        vholder.a(R.id.tv_msg, (CharSequence) trace.getMessage());
        // Teacher entries get opaque blue text and the primary dot. All others get gray text and
        // the normal dot.
        if (trace.getIsTeacher()) {
            vholder.e(R.id.tv_msg, Color.argb(255, 0, 144, 255));
            vholder.d(R.id.tv_dot, R.drawable.timelline_dot_primary);
        } else {
            vholder.e(R.id.tv_msg, Color.GRAY);
            vholder.d(R.id.tv_dot, R.drawable.timelline_dot_normal);
        }

    }
}
