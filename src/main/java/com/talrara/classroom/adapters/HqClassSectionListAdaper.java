package com.talrara.classroom.adapters;

import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClass;
import com.talrara.classroom.classes.HqClassStatus;
import com.talrara.heqia.base.HqUserBase;

import e.f.a.a_2;
import e.f.b.f_2;
import e.f.b.h;
import e.h_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sectioned list of classes: header entries show only their text through convertHead, and every
 * other entry shows one HqClass through convert.
 */
public final class HqClassSectionListAdaper extends com.a.a.a.a.b_2<com.a.a.a.a.b.b_2<HqClass>, com.a.a.a.a.c_2> {

    public static class ClassSectionEntity extends com.a.a.a.a.b.b_2<HqClass> {
        public ClassSectionEntity(String header) {
            super(true, header);
         f_2.b(header, "header");
        }

        public ClassSectionEntity(HqClass clazz) {
            super(clazz);
         f_2.b(clazz, "clazz");
        }

    }

    /**
     * Indexed by getStatus().ordinal(), so the entries must stay in the declaration order of
     * HqClassStatus. An ordinal of 3 or more throws ArrayIndexOutOfBoundsException before the
     * switch below runs.
     */
    private final String[] statusTexts = new String[]{"未开始", "进行中", "已结束"};
    private int FType = 0;

    public HqClassSectionListAdaper(int type) {
        super(R.layout.item_my_class, R.layout.item_section_header, (List) new ArrayList());
        FType = type;
    }

    /**
     * Appends after the existing rows without clearing them, so call Clear() first when replacing
     * the whole list.
     */
    public final void AddClasses(List<? extends com.a.a.a.a.b.b_2<HqClass>> list) {
        f_2.b(list, "list");
        mData.addAll(list);
    }

    public final void Clear() {
        mData.clear();
    }

    @Override
    protected void convert(final com.a.a.a.a.c_2 holder, com.a.a.a.a.b.b_2<HqClass> item) {
        // clazz.a is also read by the callbacks below, which can run after convert has returned.
        final h.e_2<HqClass> clazz = new h.e_2<>();

        if (item == null) {
            f_2.a();
        }
        clazz.a = item.t;

        if (holder == null) {
            f_2.a();
        }
        holder.a(R.id.classname, (CharSequence) (clazz.a).getName());
        // Kept as a function so the same fill runs now or later from the student-change callback.
        // The nicknames of every student are joined into the one text view.
        final a_2<com.a.a.a.a.c_2> fillStudents = new a_2<com.a.a.a.a.c_2>() {
            public final com.a.a.a.a.c_2 invoke() {
                Iterable<HqUserBase> students = (clazz.a).getStudents();
                Collection<String> nickNames = new ArrayList<>(e.a.g_2.a(students, 10));
                for (HqUserBase student : students) {
                    nickNames.add(student.getNickName());
                }
                return holder.a(R.id.studentname, (CharSequence) ("" + e.a.g_2.a((Iterable) nickNames, null, null, null, 0, null, null, 63, null)));
            }
        };

        // With no students yet, the row shows "..." until setOnStudentChanged fires. If no
        // RunOnUiThread handler is set by then, that refresh is dropped.
        if ((clazz.a).getStudents().size() > 0) {
            fillStudents.invoke();
        } else {
            holder.a(R.id.studentname, "...");
            // students arrive later; refresh the row on the UI thread
            (clazz.a).setOnStudentChanged((a_2<h_2>) (new a_2<h_2>() {
                public h_2 invoke() {
                    invoke_2();
                    return h_2.a;
                }

                public final void invoke_2() {
                    e.f.a.b_2<Runnable, h_2> handler = getRunOnUiThread();
                    if (handler != null) {
                        handler.invoke((Runnable) (new Runnable() {
                            public final void run() {
                                fillStudents.invoke();
                            }
                        }));
                    }

                }
            }));
        }

        // Without a teacher the text view keeps whatever it held and is only written when the
        // teacher-change callback runs through RunOnUiThread.
        if ((clazz.a).getTeacher() != null) {
            int teacherName = R.id.teachername;
            HqUserBase teacher = (clazz.a).getTeacher();
            if (teacher == null) {
                f_2.a();
            }

            holder.a(teacherName, (CharSequence) teacher.getNickName());
        } else {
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
            // Each current HqClassStatus constant has a case. A new constant with ordinal 3 or
            // more fails earlier, at the statusTexts lookup.
            default:
                throw new e.d_2();
        }

        holder.d(statusPanel, background);
        // Only element 1 of the list built from the time and " " is shown, so the time must
        // contain a space. Without one, get(1) throws IndexOutOfBoundsException.
        holder.a(R.id.classbegintime, (CharSequence) e.j.g_2.b((CharSequence) (clazz.a).getBeginTime(), new String[]{" "}, false, 0, 6, null).get(1));
        holder.a(R.id.classendtime, (CharSequence) e.j.g_2.b((CharSequence) (clazz.a).getEndTime(), new String[]{" "}, false, 0, 6, null).get(1));
    }

    /**
     * Null until setRunOnUiThread is called. Callbacks check for null and skip the update instead
     * of touching views off the UI thread.
     */
    public final e.f.a.b_2<Runnable, h_2> getRunOnUiThread() {
        return (e.f.a.b_2<Runnable, h_2>) RunOnUiThread;
    }

    public final void setRunOnUiThread(e.f.a.b_2<? super Runnable, h_2> def) {
        RunOnUiThread = def;
    }

    private e.f.a.b_2<? super Runnable, h_2> RunOnUiThread;

    @Override
    protected void convertHead(com.a.a.a.a.c_2 holder, com.a.a.a.a.b.b_2<HqClass> item) {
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
