/*
 * Shows a timeline of HqClassTrace entries, each with a time, a message and a dot, where teacher
 * entries are drawn in a blue accent and others in gray. AddItems puts new traces at the top.
 */
package com.talrara.classroom.adapters;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClassTrace;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HqTraceAdapter extends BaseQuickAdapter<HqClassTrace,BaseViewHolder> {



    public HqTraceAdapter()
    {
        super(R.layout.item_trace);
    }

    public final void AddItems(List<HqClassTrace> list)
    {
        Intrinsics.checkParameterIsNotNull(list, "list");
        for (HqClassTrace trace : list)
        {
            // Inserting each trace at index 0 reverses the batch and puts it above older rows:
            // adding [a, b, c] to [x] gives c, b, a, x.
            mData.add(0, trace);
        }

    }

    public final void Clear()
    {
        mData.clear();
    }


    @Override
    protected void convert(BaseViewHolder vholder, HqClassTrace trace) {
        Intrinsics.checkParameterIsNotNull(vholder, "vholder");
        Intrinsics.checkParameterIsNotNull(trace, "trace");
        vholder.setText(R.id.tv_time, trace.getDate());
        vholder.setText(R.id.tv_msg, trace.getMessage());
        // Teacher traces get the primary dot and an opaque blue message; all other traces get the
        // normal dot and gray text.
        if (trace.getIsTeacher()) {
            vholder.setTextColor(R.id.tv_msg, Color.argb(255, 0, 144, 255));
            vholder.setBackgroundRes(R.id.tv_dot, R.drawable.timelline_dot_primary);
        } else {
            vholder.setTextColor(R.id.tv_msg, Color.GRAY);
            vholder.setBackgroundRes(R.id.tv_dot, R.drawable.timelline_dot_normal);
        }

    }
}
