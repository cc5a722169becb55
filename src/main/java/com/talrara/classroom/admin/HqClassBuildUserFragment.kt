/*
 * Builds the teacher and student selection screen for an `HqClass` that is edited in place. The
 * class arrives through a constructor callback or the fragment arguments. Taps on the panels open
 * a user picker with a request code. `onActivityResult` routes each picker's result into
 * `InitTeacherView` or `InitStudentView`, which update the class or the shared `selectedStudents`
 * list and redraw the views. `setClass` is called last: it checks that there is a teacher and at
 * least one student, then writes the student names into the class.
 */
package com.talrara.classroom.admin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClass
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4

import org.xutils.image.ImageOptions
import org.xutils.x

class HqClassBuildUserFragment : HqBaseFragmentV4 {
    /**
     * The class being edited; `teacher` is set or cleared here, and `setClass` writes
     * `studentName`. It stays null until the callback or the arguments supply it.
     */
    private var FClass: HqClass? = null
    /**
     * Chosen students, capped at 5 by `InitStudentView` and matched to one another by `Name`.
     */
    var selectedStudents: ArrayList<HqUserBase> = arrayListOf()

    /**
     * Index 0 labels an unset teacher and titles the picker; index 1 labels a chosen teacher.
     */
    private var lblTeacher = arrayOf("选择教师", "教师")
    private var lblStudent = arrayOf("选择学生（最多5个）", "学生")

    /**
     * These request codes let `onActivityResult` tell the teacher picker's result from the student
     * picker's.
     */
    private val REQUEST_TEACHER = 1000
    private val REQUEST_STUDENT = 1001

    private var pnlAddTeacher: LinearLayout? = null
    private var tvLblTeacher: TextView? = null
    private var ivEditTeacher: ImageView? = null
    private var pnlInfoTeacher: LinearLayout? = null
    private var ivTeacher: ImageView? = null
    private var tvTeacher: TextView? = null

    private var pnlAddStudent: LinearLayout? = null
    private var pnlStudentList: LinearLayout? = null

    /**
     * Shared by the teacher and student avatars: they are drawn circular, with the same head image
     * while loading and on failure.
     */
    private val options = ImageOptions.Builder()
            .setLoadingDrawableId(R.mipmap.head_round)
            .setFailureDrawableId(R.mipmap.head_round)
            .setUseMemCache(true)
            .setCircular(true)
            .setIgnoreGif(false)
            .build()

    /**
     * Matches the tapped view against the stored references, so `InitControls` must have filled
     * them first.
     */
    val PanelClickListener: (View) -> Unit = {

        if(it == pnlAddTeacher) {
            selectUser(true)
        } else if(it == pnlAddStudent) {
            selectUser(false)
        } else if(it == ivEditTeacher) {
            // Clears the chosen teacher if one is set, otherwise opens the teacher picker
            if(FClass!!.teacher != null) {
                FClass!!.teacher = null
                InitTeacherView()
            } else {
                selectUser(true)
            }
        }
    }

    /**
     * The class also travels in the arguments, so a fragment the system recreates (after a turn or
     * a restore) gets it back through the no-argument constructor.
     */
    constructor(callback: () -> HqClass?) : super() {
        setTitle("选择教师和学生")
        FClass = callback()
        val args = Bundle()
        args.putSerializable("class", FClass)
        arguments = args
    }

    constructor() : super() {
        setTitle("选择教师和学生")
    }

    /**
     * Each time arguments are set, `FClass` is read back from the bundle; that includes the
     * assignment made in the callback constructor.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FClass = args.getSerializable("class") as HqClass?
        }
    }

    /**
     * Rebuilds one row per selected student. With an empty list it returns early and leaves the
     * existing rows untouched. Each delete icon's tag holds the student's `Name`, which is used to
     * find the entry to drop.
     */
    private fun bindStudents() {
        if(selectedStudents.size == 0) return

        pnlStudentList!!.removeAllViews()
        for (i in selectedStudents.indices) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_selected_student, null)

            val ivStudent = view.findViewById(R.id.iv_student) as ImageView
            val tvStudent = view.findViewById(R.id.tv_student) as TextView
            val ivDelete = view.findViewById(R.id.iv_delete) as ImageView

            tvStudent.setText(selectedStudents[i].NickName)
            x.image().bind(ivStudent, selectedStudents[i].Icon, options)
            ivDelete.setTag(selectedStudents[i].Name)

            ivDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Removes the row that contains the icon, then the first student whose `Name`
                    // equals the tag. The loop breaks right after `remove`, so iteration never
                    // continues over the changed list.
                    pnlStudentList!!.removeView(v.parent as View)

                    for (user in selectedStudents) {
                        if (user.Name.equals(v.tag.toString())) {
                            selectedStudents.remove(user)
                            break
                        }
                    }

                    // The count is now below 5, so the add panel is shown again.
                    resetPnlAddStudent()
                }
            })

            pnlStudentList!!.addView(view)
        }
    }

    private fun resetPnlAddStudent() {
        // The add panel is hidden only when exactly 5 students are selected.
        pnlAddStudent!!.setVisibility(if (selectedStudents.size == 5) View.GONE else View.VISIBLE)
    }

    override fun InitControls(view: View) {
        pnlAddTeacher = view.findViewById(R.id.pnl_add_teacher) as LinearLayout
        tvLblTeacher = view.findViewById(R.id.tv_lbl_teacher) as TextView
        ivEditTeacher = view.findViewById(R.id.iv_edit_teacher) as ImageView
        pnlInfoTeacher = view.findViewById(R.id.pnl_info_teacher) as LinearLayout
        ivTeacher = view.findViewById(R.id.iv_teacher) as ImageView
        tvTeacher = view.findViewById(R.id.tv_teacher) as TextView

        pnlAddStudent = view.findViewById(R.id.pnl_add_student) as LinearLayout
        pnlStudentList = view.findViewById(R.id.pnl_student_list) as LinearLayout

        // Listeners are attached only after every view is found, because the shared listener
        // compares against those references.
        InitEvent()
    }

    fun InitEvent() {
        pnlAddTeacher!!.setOnClickListener(PanelClickListener)
        pnlAddStudent!!.setOnClickListener(PanelClickListener)
        ivEditTeacher!!.setOnClickListener(PanelClickListener)
    }

    /**
     * Merges picked users into `selectedStudents`, skipping anyone already present by `Name` and
     * skipping the current teacher. The loop stops once the list reaches 5.
     */
    fun InitStudentView(list: ArrayList<HqUserBase>?) {
        if(FClass == null || list == null) return
        // Walks the list from its end. With 3 already selected and a pick of [A, B, C], C and B
        // are added, and A is dropped at the cap.
        for (i in list.indices.reversed()) {

            if(selectedStudents.size == 5) break
            if(contains(selectedStudents, list[i])) continue
            // The teacher cannot also be a student
            if(FClass!!.teacher != null && FClass!!.teacher?.Name.equals(list[i].Name)) continue

            selectedStudents.add(list[i])
        }

        bindStudents()
        resetPnlAddStudent()
    }

    /**
     * Shows the picker label with the info panel hidden when there is no teacher. Otherwise it
     * shows the teacher's `Name` and avatar.
     */
    fun InitTeacherView() {
        if(FClass == null) return

        if (FClass!!.teacher == null) {
            tvLblTeacher!!.setText(lblTeacher[0])
            pnlInfoTeacher!!.setVisibility(View.GONE)
        } else {
            tvLblTeacher!!.setText(lblTeacher[1])
            pnlInfoTeacher!!.setVisibility(View.VISIBLE)
            val teacher = FClass!!.teacher
            tvTeacher!!.setText(teacher!!.Name)
            x.image().bind(ivTeacher, teacher.Icon, options)
        }
    }

    /**
     * Refreshes the teacher views; the call with null returns at its first check without changing
     * the students.
     */
    override fun OnActivated() {
        InitTeacherView()
        InitStudentView(null)
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Compares users by `Name` only, so two distinct objects with the same name count as the same
     * user.
     */
    fun contains(list: List<HqUserBase>, user: HqUserBase): Boolean {
        for (u in list)
            if (u.Name.equals(user.Name))
                return true

        return false
    }

    override fun getViewResourceId(): Int = R.layout.fragment_class_build_user

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Cancelled results are ignored, and so is an empty result list from either picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TEACHER) {
                val list = intent!!.getSerializableExtra("result") as ArrayList<HqObject>

                if (list.size <= 0) return
                // Only the first returned user becomes the teacher.
                FClass!!.teacher = list[0] as HqUserBase
                InitTeacherView()

            } else if (requestCode == REQUEST_STUDENT) {
                val list = intent!!.getSerializableExtra("result") as ArrayList<HqObject>

                if (list.size <= 0) return
                // Each returned object is cast to `HqUserBase` before being merged under the cap
                // and duplicate rules.
                val users = java.util.ArrayList<HqUserBase>()
                for (o in list) users.add(o as HqUserBase)
                InitStudentView(users)
            }
        }
    }

    /**
     * True opens the teacher picker and false the student picker, each with its own title and
     * request code.
     */
    fun selectUser(byRole: Boolean) {
        if(byRole) HqBaseActivityLauncher.ShowSelectUserActivity(this, lblTeacher[0], 2, REQUEST_TEACHER)
        else HqBaseActivityLauncher.ShowSelectUserActivity(this, lblStudent[0], 3, REQUEST_STUDENT)
    }

    /**
     * Shows a toast and returns false if the teacher or the students are missing. Otherwise it
     * stores the names comma-joined, so "a" and "b" become "a,b", and returns true.
     */
    fun setClass(): Boolean {
        if(FClass!!.teacher == null) {
            Toast.makeText(context, R.string.to_select_teacher, Toast.LENGTH_SHORT).show()
            return false
        }

        if(selectedStudents.size == 0) {
            Toast.makeText(context, R.string.to_select_student, Toast.LENGTH_SHORT).show()
            return false
        }

        FClass!!.studentName = selectedStudents.map { it.Name }.joinToString(",")

        return true
    }
}
