/*
 * Binds HqClass items into a sectioned list, where header rows show a caption and item rows show
 * one class's name, students, teacher, status and times. Rows are filled in convert, and headers
 * in convertHead. When students or the teacher are still missing, convert registers a change
 * callback on the HqClass. That callback redraws the row through the RunOnUiThread function, which
 * the owner supplies with setRunOnUiThread. Each row is tagged with the class it shows, so a
 * callback that arrives after the row was reused for another class leaves it alone.
 */
package com.talrara.classroom.adapters;

import com.talrara.classroom.R;
import com.talrara.classroom.classes.HqClass;
import com.talrara.classroom.classes.HqClassStatus;
import com.talrara.heqia.base.HqUserBase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class HqClassSectionListAdaper extends com.chad.library.adapter.base.BaseSectionQuickAdapter<com.chad.library.adapter.base.entity.SectionEntity<HqClass>, com.chad.library.adapter.base.BaseViewHolder> {

    /**
     * Section entry with two forms: the String constructor builds a header row, and the HqClass
     * constructor builds an item row whose class sits in the entity's t field.
     */
    public static class ClassSectionEntity extends com.chad.library.adapter.base.entity.SectionEntity<HqClass> {
        public ClassSectionEntity(String header) {
            super(true, header);
         Intrinsics.checkParameterIsNotNull(header, "header");
        }

        public ClassSectionEntity(HqClass clazz) {
            super(clazz);
         Intrinsics.checkParameterIsNotNull(clazz, "clazz");
        }

    }

    /**
     * Status labels looked up by the status ordinal in convert. With three entries, a status whose
     * ordinal is above 2 would throw ArrayIndexOutOfBoundsException.
     */
    private final String[] statusTexts = new String[]{"未开始", "进行中", "已结束"};
    private int FType = 0;

    /**
     * Uses the item layout for class rows and the header layout for section rows, and starts from
     * an empty list that AddClasses and Clear then edit in place.
     */
    public HqClassSectionListAdaper(int type) {
        super(R.layout.item_my_class, R.layout.item_section_header, (List) new ArrayList());
        FType = type;
    }

    /**
     * Appends to the existing rows, keeping their order, so callers mix header and item entities
     * in the order they should appear.
     */
    public final void AddClasses(List<? extends com.chad.library.adapter.base.entity.SectionEntity<HqClass>> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        mData.addAll(list);
    }

    public final void Clear() {
        mData.clear();
    }

    @Override
    protected void convert(final com.chad.library.adapter.base.BaseViewHolder holder, com.chad.library.adapter.base.entity.SectionEntity<HqClass> item) {
        // clazz.element is also read by the callbacks below, which can run after convert has returned.
        final Ref.ObjectRef<HqClass> clazz = new Ref.ObjectRef<>();

        // Item rows always carry a class here, so a null item or holder fails fast with a
        // NullPointerException.
        if (item == null) {
            Intrinsics.throwNpe();
        }
        clazz.element = item.t;

        if (holder == null) {
            Intrinsics.throwNpe();
        }
        holder.setText(R.id.classname, (clazz.element).getName());
        // Marks which class this row currently shows, so late callbacks skip a recycled row.
        holder.itemView.setTag(R.id.classname, clazz.element);
        // Writes all student nicknames into the row. It is kept as a function so that the
        // immediate path and the later student-change callback share one rendering.
        final Function0<com.chad.library.adapter.base.BaseViewHolder> fillStudents = new Function0<com.chad.library.adapter.base.BaseViewHolder>() {
            public final com.chad.library.adapter.base.BaseViewHolder invoke() {
                Iterable<HqUserBase> students = (clazz.element).getStudents();
                Collection<String> nickNames = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(students, 10));
                for (HqUserBase student : students) {
                    nickNames.add(student.getNickName());
                }
                // Joins with no limit, so students named A and B become "A, B"; the "..."
                // truncation text is never reached.
                return holder.setText(R.id.studentname, "" + kotlin.collections.CollectionsKt.joinToString((Iterable) nickNames, ", ", "", "", -1, "...", null));
            }
        };

        // The student callback is registered only when the list is empty at bind time; a class
        // that already has students gets no later refresh from this adapter.
        if ((clazz.element).getStudents().size() > 0) {
            fillStudents.invoke();
        } else {
            holder.setText(R.id.studentname, "...");
            // students arrive later; refresh the row on the UI thread
            (clazz.element).setOnStudentChanged(new Function0<Unit>() {
                public Unit invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    // If no RunOnUiThread function has been set, the update is dropped, and the
                    // row keeps showing "..." until it is bound again.
                    kotlin.jvm.functions.Function1<Runnable, Unit> handler = getRunOnUiThread();
                    if (handler != null) {
                        handler.invoke((Runnable) (new Runnable() {
                            public final void run() {
                                // Reference comparison with the tag set during binding; if the
                                // holder now shows a different class, the stale update is skipped.
                                if (holder.itemView.getTag(R.id.classname) == clazz.element) {
                                    fillStudents.invoke();
                                }
                            }
                        }));
                    }

                }
            });
        }

        // Without a teacher the text view is cleared and is only filled when the
        // teacher-change callback runs through RunOnUiThread.
        if ((clazz.element).getTeacher() != null) {
            int teacherName = R.id.teachername;
            HqUserBase teacher = (clazz.element).getTeacher();
            // Reads the teacher a second time after the null check above, and throws if it became
            // null in between.
            if (teacher == null) {
                Intrinsics.throwNpe();
            }

            holder.setText(teacherName, teacher.getNickName());
        } else {
            holder.setText(R.id.teachername, "");
            (clazz.element).setOnTeacherChanged(new Function0<Unit>() {
                public Unit invoke() {
                    invoke_2();
                    return Unit.INSTANCE;
                }

                public final void invoke_2() {
                    kotlin.jvm.functions.Function1<Runnable, Unit> handler = getRunOnUiThread();
                    if (handler != null) {
                        handler.invoke((Runnable) (new Runnable() {
                            public final void run() {
                                if (holder.itemView.getTag(R.id.classname) != clazz.element) {
                                    return;
                                }
                                HqUserBase teacher = (clazz.element).getTeacher();
                                // If the teacher is still null when the callback runs, the text is
                                // set to null rather than left unchanged.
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
        // Chooses the status panel background: Ready is red, InProcess is green, Done is gray; any
        // other value throws.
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
        // Shows only the second space-separated token, so "day 09:00" displays "09:00"; a value
        // without a space makes get(1) throw.
        holder.setText(R.id.classbegintime, kotlin.text.StringsKt.split((clazz.element).getBeginTime(), new String[]{" "}, false, 0).get(1));
        holder.setText(R.id.classendtime, kotlin.text.StringsKt.split((clazz.element).getEndTime(), new String[]{" "}, false, 0).get(1));
    }

    /**
     * Returns the function that the row callbacks use to post work to the UI thread; it is null
     * until setRunOnUiThread is called.
     */
    public final kotlin.jvm.functions.Function1<Runnable, Unit> getRunOnUiThread() {
        return (kotlin.jvm.functions.Function1<Runnable, Unit>) RunOnUiThread;
    }

    public final void setRunOnUiThread(kotlin.jvm.functions.Function1<? super Runnable, Unit> def) {
        RunOnUiThread = def;
    }

    private kotlin.jvm.functions.Function1<? super Runnable, Unit> RunOnUiThread;

    /**
     * Header rows show only the entity's header string.
     */
    @Override
    protected void convertHead(com.chad.library.adapter.base.BaseViewHolder holder, com.chad.library.adapter.base.entity.SectionEntity<HqClass> item) {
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
