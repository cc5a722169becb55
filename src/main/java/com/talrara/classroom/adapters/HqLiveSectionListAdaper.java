/*
 * Binds HqLive items into a sectioned list, where header rows show a caption and item rows show a
 * live session's name, teacher, status and begin/end times. It works the same way as the class
 * adapter, but without a student line. If the teacher is missing at bind time, convert registers a
 * teacher-change callback that redraws the row through the owner-supplied RunOnUiThread function.
 * An identity tag on each row keeps late callbacks from touching a row that now shows a different
 * live.
 */
package com.talrara.classroom.adapters;

import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClassStatus;
import com.talrara.classroom.classes.HqLive;
import com.talrara.heqia.base.HqUserBase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public final class HqLiveSectionListAdaper extends com.chad.library.adapter.base.BaseSectionQuickAdapter<com.chad.library.adapter.base.entity.SectionEntity<HqLive>, com.chad.library.adapter.base.BaseViewHolder> {

    /**
     * The String constructor makes a header row, and the HqLive constructor makes an item row
     * holding the live in t.
     */
    public static class ClassSectionEntity extends com.chad.library.adapter.base.entity.SectionEntity<HqLive> {
        public ClassSectionEntity(String header) {
            super(true, header);
            Intrinsics.checkParameterIsNotNull(header, "header");
        }

        public ClassSectionEntity(HqLive clazz) {
            super(clazz);
            Intrinsics.checkParameterIsNotNull(clazz, "clazz");
        }

    }

    /**
     * Status labels indexed by ordinal in convert; an ordinal above 2 would throw.
     */
    private final String[] statusTexts = new String[]{"未开始", "进行中", "已结束"};
    private int FType = 0;

    /**
     * Uses the live item layout and the shared header layout over an initially empty list.
     */
    public HqLiveSectionListAdaper(int type) {
        super(R.layout.item_my_live, R.layout.item_section_header, (List) new ArrayList());
        FType = type;
    }

    /**
     * Appends in order; header and item entities must already be interleaved as they should
     * display.
     */
    public final void AddLives(List<? extends com.chad.library.adapter.base.entity.SectionEntity<HqLive>> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        mData.addAll(list);
    }

    public final void Clear() {
        mData.clear();
    }

    @Override
    protected void convert(final com.chad.library.adapter.base.BaseViewHolder holder, com.chad.library.adapter.base.entity.SectionEntity<HqLive> item) {
        // Holds the live so that the anonymous callbacks below can still read it after convert
        // returns.
        final Ref.ObjectRef<HqLive> clazz = new Ref.ObjectRef<>();

        // A null item or holder throws immediately.
        if (item == null) {
            Intrinsics.throwNpe();
        }
        clazz.element = item.t;

        if (holder == null) {
            Intrinsics.throwNpe();
        }
        holder.setText(R.id.classname, (clazz.element).getName());
        // Marks which live this row currently shows, so late callbacks skip a recycled row.
        holder.itemView.setTag(R.id.classname, clazz.element);

        // When no teacher is set, the text view is cleared until the callback below fires.
        if ((clazz.element).getTeacher() != null) {
            int teacherName = R.id.teachername;
            HqUserBase teacher = (clazz.element).getTeacher();
            if (teacher == null) {
                Intrinsics.throwNpe();
            }

            holder.setText(teacherName, teacher.getNickName());
        } else {
            holder.setText(R.id.teachername, "");
            // teacher arrives later; refresh the row on the UI thread
            (clazz.element).setOnTeacherChanged(new Function0<Unit>() {
                public Unit invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    // Without a RunOnUiThread function, the teacher update is dropped and the
                    // field stays empty until the row is rebound.
                    kotlin.jvm.functions.Function1<Runnable, Unit> handler = getRunOnUiThread();
                    if (handler != null) {
                        handler.invoke((Runnable) (new Runnable() {
                            public final void run() {
                                // Skips the update when the recycled holder is now tagged with
                                // another live.
                                if (holder.itemView.getTag(R.id.classname) != clazz.element) {
                                    return;
                                }
                                HqUserBase teacher = (clazz.element).getTeacher();
                                // A still-null teacher sets the text to null.
                                holder.setText(R.id.teachername, teacher != null ? teacher.getNickName() : null);
                            }
                        }));
                    }

                }
            });
        }

        holder.setText(R.id.tv_status, statusTexts[(clazz.element).getStatus().ordinal()]);
        int statusPanel = R.id.pnl_status;
        HqClassStatus status = (clazz.element).getStatus();
        int background;
        // Maps Ready to red, InProcess to green and Done to gray; any other status throws.
        switch (status) {
            case Ready:
                background = R.drawable.bg_sm_red;
                break;
            case InProcess:
                background = R.drawable.bg_sm_green;
                break;
            case Done:
                background = R.drawable.bg_sm_gray;
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }

        holder.setBackgroundRes(statusPanel, background);
        // Displays the token after the first space, for example "day 09:00" becomes "09:00"; input
        // with no space throws on get(1).
        holder.setText(R.id.classbegintime, kotlin.text.StringsKt.split((clazz.element).getBeginTime(), new String[]{" "}, false, 0).get(1));
        holder.setText(R.id.classendtime, kotlin.text.StringsKt.split((clazz.element).getEndTime(), new String[]{" "}, false, 0).get(1));
    }

    /**
     * Null until setRunOnUiThread is called, in which case callbacks do nothing.
     */
    public final kotlin.jvm.functions.Function1<Runnable, Unit> getRunOnUiThread() {
        return (kotlin.jvm.functions.Function1<Runnable, Unit>) RunOnUiThread;
    }

    public final void setRunOnUiThread(kotlin.jvm.functions.Function1<? super Runnable, Unit> def) {
        RunOnUiThread = def;
    }

    private kotlin.jvm.functions.Function1<? super Runnable, Unit> RunOnUiThread;

    /**
     * Header rows just show the entity's header text.
     */
    @Override
    protected void convertHead(com.chad.library.adapter.base.BaseViewHolder holder, com.chad.library.adapter.base.entity.SectionEntity<HqLive> item) {
        if (holder != null) {
            int headerView = R.id.tv_header;
            if (item != null) {
                String header = item.header;
                holder.setText(headerView, header);

            } else {
                Intrinsics.throwNpe();
            }
        } else {
            Intrinsics.throwNpe();
        }
    }
}
