package com.talrara.classroom.adapters;

import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClassStatus;
import com.talrara.classroom.classes.HqLive;
import com.talrara.heqia.base.HqUserBase;

import e.f.a.a_2;
import e.f.b.f_2;
import e.f.b.h;
import e.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Sectioned list of lives: header entries show only their text, and every other entry shows one
 * HqLive. Unlike the class list, no student names are shown.
 */
public final class HqLiveSectionListAdaper extends com.a.a.a.a.b_2<com.a.a.a.a.b.b_2<HqLive>, com.a.a.a.a.c_2> {

    public static class ClassSectionEntity extends com.a.a.a.a.b.b_2<HqLive> {
        public ClassSectionEntity(String header) {
            super(true, header);
            f_2.b(header, "header");
        }

        public ClassSectionEntity(HqLive clazz) {
            super(clazz);
            f_2.b(clazz, "clazz");
        }

    }

    /**
     * Indexed by getStatus().ordinal(), so the order must follow the HqClassStatus declaration. An
     * ordinal of 3 or more throws ArrayIndexOutOfBoundsException.
     */
    private final String[] statusTexts = new String[]{"未开始", "进行中", "已结束"};
    private int FType = 0;

    public HqLiveSectionListAdaper(int type) {
        super(R.layout.item_my_live, R.layout.item_section_header, (List) new ArrayList());
        FType = type;
    }

    /**
     * Appends to the current rows. Call Clear() first to replace them.
     */
    public final void AddLives(List<? extends com.a.a.a.a.b.b_2<HqLive>> list) {
        f_2.b(list, "list");
        mData.addAll(list);
    }

    public final void Clear() {
        mData.clear();
    }

    @Override
    protected void convert(final com.a.a.a.a.c_2 holder, com.a.a.a.a.b.b_2<HqLive> item) {
        final h.e_2<HqLive> clazz = new h.e_2<>();

        if (item == null) {
            f_2.a();
        }
        clazz.a = item.t;

        if (holder == null) {
            f_2.a();
        }
        holder.a(R.id.classname, (CharSequence) (clazz.a).getName());

        // When no teacher is set, the text view keeps its previous content until the callback
        // below fires.
        if ((clazz.a).getTeacher() != null) {
            int teacherName = R.id.teachername;
            HqUserBase teacher = (clazz.a).getTeacher();
            if (teacher == null) {
                f_2.a();
            }

            holder.a(teacherName, (CharSequence) teacher.getNickName());
        } else {
            // teacher arrives later; refresh the row on the UI thread
            (clazz.a).setOnTeacherChanged((a_2<h_2>) (new a_2<h_2>() {
                public h_2 invoke() {
                    invoke_2();
                    return h_2.a;
                }

                public final void invoke_2() {
                    e.f.a.b_2<Runnable, h_2> handler = getRunOnUiThread();
                    if (handler != null) {
                        handler.invoke((Runnable) (new Runnable() {
                            public final void run() {
                                HqUserBase teacher = (clazz.a).getTeacher();
                                holder.a(R.id.teachername, (CharSequence) (teacher != null ? teacher.getNickName() : null));
                            }
                        }));
                    }

                }
            }));
        }

        holder.a(R.id.tv_status, (CharSequence) statusTexts[(clazz.a).getStatus().ordinal()]);
        int statusPanel = R.id.pnl_status;
        HqClassStatus status = (clazz.a).getStatus();
        int background;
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
            // All three current HqClassStatus constants have a case. A new constant reaches this
            // only if its ordinal is below 3.
            default:
                throw new e.d_2();
        }

        holder.d(statusPanel, background);
        // Requires a space in the time, because get(1) needs at least two elements. Otherwise it
        // throws IndexOutOfBoundsException.
        holder.a(R.id.classbegintime, (CharSequence) e.j.g_2.b((CharSequence) (clazz.a).getBeginTime(), new String[]{" "}, false, 0, 6, null).get(1));
        holder.a(R.id.classendtime, (CharSequence) e.j.g_2.b((CharSequence) (clazz.a).getEndTime(), new String[]{" "}, false, 0, 6, null).get(1));
    }

    /**
     * Null until setRunOnUiThread is called. The teacher callback then does nothing.
     */
    public final e.f.a.b_2<Runnable, h_2> getRunOnUiThread() {
        return (e.f.a.b_2<Runnable, h_2>) RunOnUiThread;
    }

    public final void setRunOnUiThread(e.f.a.b_2<? super Runnable, h_2> def) {
        RunOnUiThread = def;
    }

    private e.f.a.b_2<? super Runnable, h_2> RunOnUiThread;

    @Override
    protected void convertHead(com.a.a.a.a.c_2 holder, com.a.a.a.a.b.b_2<HqLive> item) {
        if (holder != null) {
            int headerView = R.id.tv_header;
            if (item != null) {
                String header = item.header;
                holder.a(headerView, (CharSequence) header);

            } else {
                f_2.a();
            }
        } else {
            f_2.a();
        }
    }
}
