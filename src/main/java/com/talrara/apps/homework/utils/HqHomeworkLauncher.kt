/*
 * Starts the homework screens from other parts of the app: each helper builds an explicit Intent
 * for one activity and packs the record or IDs it needs as extras. Receiving activities must read
 * the same keys, which differ by screen: "homework", "work", "question", "filepath", "signned",
 * "userId", "workId" and "teachers". Helpers that take Any accept an HqBaseFragmentV4 or an
 * Activity and start the screen for a result from whichever it is, so the result returns to that
 * caller; any other object starts nothing. Most result-returning helpers default to request code
 * 10011, so callers that start several of them must pass distinct codes to tell the results apart.
 */
package com.talrara.apps.homework.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.talrara.apps.homework.HqHomeworkInfoActivity
import com.talrara.apps.homework.HqStudentHomeworkHistoryActivity
import com.talrara.apps.homework.HqStudentHomeworkViewActivity
import com.talrara.apps.homework.HqStudentHomeworkWriteActivity
import com.talrara.apps.homework.HqStudentQuestionCreateActivity
import com.talrara.apps.homework.HqStudentQuestionViewActivity
import com.talrara.apps.homework.HqTeacherHomeworkCheckActivity
import com.talrara.apps.homework.HqTeacherHomeworkCheckListByDateActivity
import com.talrara.apps.homework.HqTeacherHomeworkDetailsActivity
import com.talrara.apps.homework.HqTeacherHomeworkViewActivity
import com.talrara.apps.homework.HqTeacherQuestionAnswerActivity
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.hqcommon.HqBaseFragmentV4

class HqHomeworkLauncher {

    companion object {

        //Show the student do homework activity
        fun ShowStudentHomeworkWriteActivity(context : Activity, homework: HqHomeWork, requestCode : Int)
        {
            val intent = Intent(context , HqStudentHomeworkWriteActivity::class.java)
            intent.putExtra("homework", homework)
            // Uses startActivityForResult so the caller's onActivityResult receives the outcome
            // under requestCode, which is why an Activity rather than a Context is required.
            context.startActivityForResult(intent, requestCode)
        }

        //Show the student create question activity
        fun ShowCreateQuestionActivity(context : Context, teachers : ArrayList<Int>)
        {
            val intent = Intent(context , HqStudentQuestionCreateActivity::class.java)
            // Teacher IDs travel as an integer ArrayList under "teachers".
            intent.putIntegerArrayListExtra("teachers", teachers)
            context.startActivity(intent)
        }

        //Show the student history homework activity
        fun ShowStudentHistoryHomeworkActivity(context : Context) {
            val intent = Intent(context , HqStudentHomeworkHistoryActivity::class.java)
            context.startActivity(intent)
        }

        //show the activity of the Bluetooth module
        fun ShowBluetoothActivity(context : Context)
        {
            // Implicit intent chosen by action name. setPackage limits resolution to this app's
            // own package, and startActivity throws ActivityNotFoundException if no component
            // there handles the action.
            val intent = Intent("heqia.common.bluetooth")
            intent.setPackage(context.packageName)
            context.startActivity(intent)
        }

        //Show the HomeworkViewActivity
        fun ShowHomeworkViewActivity(context: Context, work: HqHomeWork? = null, filePath : String? = null, signed : Boolean = false) {
            val intent = Intent(context , HqStudentHomeworkViewActivity::class.java)

            // The homework and file path are added only when given, while the signed flag is
            // always sent and defaults to false, so the receiver must handle either of the first
            // two being absent.
            if (work != null)
            intent.putExtra("homework", work)
            if (filePath != null)
            intent.putExtra("filepath", filePath)
            intent.putExtra("signned", signed)

            context.startActivity(intent)
        }

        //Show the student QuestionViewActivity
        fun ShowQuestionViewActivity(context: Context, question: HqQuestion? = null, filePath: String? = null) {
            val intent = Intent(context , HqStudentQuestionViewActivity::class.java)
            // Unlike ShowHomeworkViewActivity, both extras are put even when they are null.
            intent.putExtra("question", question)
            intent.putExtra("filepath", filePath)
            context.startActivity(intent)
        }

        //Show the teacher view activity for a question
        fun ShowTeacherQuestionViewActivity(any: Any, question: HqQuestion, requestCode: Int = 10011) {
            val intent: Intent
            // For fragment callers, the host activity is the Intent's context, but the screen is
            // started through the fragment, so the result goes to the fragment's onActivityResult.
            if (any is HqBaseFragmentV4) {
                intent = Intent(any.activity, HqTeacherHomeworkViewActivity::class.java)
                // The question is sent under "work", the same key ShowTeacherHomeworkViewActivity
                // uses for a homework, so the receiving activity can get either type under that
                // key.
                intent.putExtra("work", question)
                any.startActivityForResult(intent, requestCode)
            } else if (any is Activity) {
                intent = Intent(any, HqTeacherHomeworkViewActivity::class.java)
                intent.putExtra("work", question)
                any.startActivityForResult(intent, requestCode)
            }
        }

        //Show the ViewHomeworkActivity
        fun ShowTeacherHomeworkViewActivity(any: Any, homework: HqHomeWork, requestCode: Int = 10011)
        {
            val intent: Intent
            if (any is HqBaseFragmentV4) {
                intent = Intent(any.activity, HqTeacherHomeworkViewActivity::class.java)
                intent.putExtra("work", homework)
                any.startActivityForResult(intent, requestCode)
            } else if (any is Activity) {
                intent = Intent(any, HqTeacherHomeworkViewActivity::class.java)
                intent.putExtra("work", homework)
                any.startActivityForResult(intent, requestCode)
            }
        }

        fun ShowHomeworkInfoActivity(any: Any, homework: HqHomeWork, requestCode: Int = 10011)
        {
            val intent: Intent
            if (any is HqBaseFragmentV4) {
                intent = Intent(any.activity, HqHomeworkInfoActivity::class.java)
                intent.putExtra("homework", homework)
                any.startActivityForResult(intent, requestCode)
            } else if (any is Activity) {
                intent = Intent(any, HqHomeworkInfoActivity::class.java)
                intent.putExtra("homework", homework)
                any.startActivityForResult(intent, requestCode)
            }
        }

        fun ShowHomeworkDetailsActivity(any: Any, homework: HqHomeWork, requestCode: Int = 10011) : Unit {
            val intent:Intent
            if (any is HqBaseFragmentV4) {
                intent = Intent(any.activity, HqTeacherHomeworkDetailsActivity::class.java)
                intent.putExtra("homework", homework)
                any.startActivityForResult(intent, requestCode)
            } else if (any is Activity) {
                intent = Intent(any, HqTeacherHomeworkDetailsActivity::class.java)
                intent.putExtra("homework", homework)
                any.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Fragment-only helper that passes no record and no IDs.
         */
        fun ShowHomeworkCheckListByDateActivity(fragment: HqBaseFragmentV4, requestCode: Int = 10011) {
            val intent = Intent(fragment.activity, HqTeacherHomeworkCheckListByDateActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun ShowCheckedHomeworkViewActivity(activity: Activity, homework: HqHomeWork, userId: String, requestCode: Int = 10011) {
            // Same target activity and "work" key as ShowTeacherHomeworkViewActivity, plus the ID
            // of the user whose work is shown.
            val intent = Intent(activity, HqTeacherHomeworkViewActivity::class.java)
            intent.putExtra("work", homework)
            intent.putExtra("userId", userId)
            activity.startActivityForResult(intent, requestCode)
        }

        fun ShowCheckHomeworkActivity(activity: Activity, workId: Int, userId: String, requestCode: Int = 10011) {
            // Passes only the work ID and user ID, not the homework object.
            val intent = Intent(activity, HqTeacherHomeworkCheckActivity::class.java)
            intent.putExtra("workId", workId)
            intent.putExtra("userId", userId)
            activity.startActivityForResult(intent, requestCode)
        }

        fun ShowAnswerQuestionActivity(fragment: HqBaseFragmentV4, question:HqQuestion, requestCode: Int = 10011) {
            // Here the question goes under "question", not "work", because the target is a
            // different activity.
            val intent = Intent(fragment.activity, HqTeacherQuestionAnswerActivity::class.java)
            intent.putExtra("question", question)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
