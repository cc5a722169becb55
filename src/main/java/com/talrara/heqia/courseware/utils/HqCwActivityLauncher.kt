/*
 * Builds and starts the intents for making and playing courseware, and shows a dialog that
 * collects a title, grade and subject. ShowNewCourseWareDialog hands the three fields to its
 * callback, which can pass them on to CreateNewCourseWare; that method checks them again, derives
 * the save path and starts the creation activity for a result. Both launchers set the intent's
 * package to the app's own, so only this app's activities can answer the actions.
 */
package com.talrara.heqia.courseware.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.talrara.heqia.courseware.R
import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare

class HqCwActivityLauncher {
    companion object {
        fun CreateNewCourseWare(context: Activity, title: String, grade: String, subject: String, requestcode: Int) {
            // Any empty field shows a toast and starts nothing.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(grade) || TextUtils.isEmpty(subject)) {
                Toast.makeText(context, R.string.input_course_info, Toast.LENGTH_SHORT).show()
            } else {
                val coursew = HqCourseWare()
                coursew.setName(title)
                coursew.setGrade(grade)
                coursew.setSubject(subject)
                // With save path "/sdcard/cw", subject "Math", grade "5" and name "Fractions", the
                // file becomes "/sdcard/cw/Math/5/Fractions.cw". The leading "" makes the whole
                // expression a string concatenation.
                coursew.setSaveFilePath("" + HqCourseDataProvider.Instance!!.CourseWareSavePath + '/' + coursew.getSubject() + '/' + coursew.getGrade() + '/' + coursew.getName() + ".cw")
                val intent = Intent("heqia.weclass.new")
                intent.`package` = context.packageName
                intent.putExtra("filePath", coursew.getSaveFilePath())
                intent.putExtra("title", coursew.getName())
                // The result comes back to the calling activity's onActivityResult under
                // requestcode.
                context.startActivityForResult(intent, requestcode)
            }
        }

        fun PlayCourseWare(context: Context, file: String, title: String) {
            val intent = Intent("heqia.weclass.player")
            intent.putExtra("filePath", file)
            intent.putExtra("title", title)
            intent.`package` = context.packageName
            context.startActivity(intent)
        }

        fun ShowNewCourseWareDialog(context: Context, oncreate: (title: String, grade: String, subject: String) -> Unit) {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_create_courseware, null)
            val titleEdit = view.findViewById(R.id.et_title) as EditText
            val gradeEdit = view.findViewById(R.id.et_grade) as EditText
            val subjectEdit = view.findViewById(R.id.et_subject) as EditText
            val coursewaredesc = view.findViewById<View>(R.id.et_desc)
            // The description field is hidden because the callback takes only title, grade and
            // subject.
            coursewaredesc.visibility = View.GONE

            val builder = AlertDialog.Builder(context)
            builder
                    .setTitle(R.string.create_courseware)
                    .setView(view)
                    .setNegativeButton(R.string.courseware_cancel) { dialog, _ ->
                        // mShowing controls whether the button click closes the dialog
                        val field = dialog.javaClass.superclass
                                .getDeclaredField("mShowing")
                        // Setting the flag back to true undoes a false left by an earlier failed
                        // positive click, so this dismiss closes the dialog.
                        field.isAccessible = true
                        field.set(dialog, true)
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.start_make) { dialogface, _ ->
                        // keep the dialog open until all fields are filled in
                        val field = dialogface.javaClass.superclass
                                .getDeclaredField("mShowing")
                        field.isAccessible = true
                        // The flag is cleared before the fields are checked, so a click with an
                        // empty field leaves the dialog showing with what was typed.
                        field.set(dialogface, false)

                        if (titleEdit.text.isNotEmpty() && gradeEdit.text.isNotEmpty() && subjectEdit.text.isNotEmpty()) {
                            oncreate(titleEdit.text.toString(), gradeEdit.text.toString(), subjectEdit.text.toString())
                            // The flag must be true again before dismiss, or the dialog would stay
                            // open.
                            field.set(dialogface, true)
                            dialogface.dismiss()
                            return@setPositiveButton
                        }
                        Toast.makeText(context, R.string.input_course_info, Toast.LENGTH_SHORT).show()
                    }
                    .setCancelable(false)
            builder.create().show()

        }

    }
}
