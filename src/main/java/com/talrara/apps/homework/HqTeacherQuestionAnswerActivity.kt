/*
 * Lets a teacher answer a question on a note canvas. InitNoteFile reads the question from the
 * launching intent and fetches the full question by ID. It then converts that question into a note
 * file on a worker thread and loads the file into the inherited FCheckFragment on the UI thread.
 * Submit saves the fragment's file and uploads it as the answer, and on success returns the
 * question ID to the caller. FQuestion is shared between the two paths, so InitNoteFile must have
 * run before Submit uses its ID.
 */
package com.talrara.apps.homework

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqQuestion
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.apps.homework.utils.HqLoadingUtils

class HqTeacherQuestionAnswerActivity : HqCheckBaseActivity() {

    /**
     * Starts as the question passed in the intent and is replaced by the server copy once
     * GetQuestionById succeeds. Submit reads its ID.
     */
    private var FQuestion: HqQuestion? = null

    override fun InitNoteFile() {
        FQuestion = intent.getSerializableExtra("question") as HqQuestion
        if (FQuestion == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            // Both branches of the callback dismiss this loading dialog, either after the
            // converted file is shown or when the fetch reports an error.
            val dialog = HqLoadingUtils.ShowLoadingDialog(this)
            HqHomeworkDataProvider.getInstance()!!.GetQuestionById(FQuestion!!.ID) { question, error ->
                if (error.isNullOrEmpty()) {
                    FQuestion = question
                    // Conversion runs on a worker thread. Its callback posts back with
                    // runOnUiThread, because the fragment and the dialog are UI objects.
                    Thread(object : Runnable {
                        override fun run() {
                            HqHomeworkConvertor.Instance(this@HqTeacherQuestionAnswerActivity).ConvertAnswerQuestion(FQuestion!!){ file ->
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        FCheckFragment!!.InitNoteFile(file!!)
                                        // Brings the undo/redo buttons in line with the fragment's
                                        // state once the new file is loaded.
                                        RefreshUndoRedoBtn()
                                        dialog!!.dismiss()
                                    }
                                })
                            }


                        }
                    }).start()

                } else {
                    // A non-empty error closes the dialog and shows the error text as given.
                    dialog!!.dismiss()
                    Toast.makeText(
                        this@HqTeacherQuestionAnswerActivity,
                        error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_question_answer)
    }

    /**
     * Saving and uploading run on a worker thread while the "submitting" dialog stays up.
     */
    override fun Submit() {
        val dialog = HqLoadingUtils.ShowLoadingDialog(this, "正在提交...")
        Thread(object : Runnable {
            override fun run() {
                // The file written by the fragment here is the payload sent with the question ID.
                val file = FCheckFragment!!.Save()
                HqHomeworkDataProvider.getInstance()!!
                    .AnswerTheQuestion(FQuestion!!.ID, file) { success, error ->
                        dialog!!.dismiss()
                        // An empty or null error means the request completed. success then picks
                        // the toast text, and a null success counts as failure.
                        if (error.isNullOrEmpty()) {
                            Toast.makeText(
                                this@HqTeacherQuestionAnswerActivity,
                                if (success == true) "提交完成" else "提交失败",
                                Toast.LENGTH_SHORT
                            ).show()
                            if (success == true) {
                                // The answered question's ID goes back with RESULT_OK so the
                                // caller can tell which question was answered.
                                val data = Intent()
                                data.putExtra("questionId", FQuestion!!.ID)
                                setResult(Activity.RESULT_OK, data)
                                dialog!!.dismiss()
                                finish()
                            }
                        } else {
                            Toast.makeText(
                                this@HqTeacherQuestionAnswerActivity,
                                error,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
        }).start()

    }

    override fun addPage() {
        FCheckFragment!!.InsertPageAfter()
    }
}
