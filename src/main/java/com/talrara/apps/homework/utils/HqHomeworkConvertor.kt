/*
 * Turns homework and question records into QhNoteFile notebooks and caches each one as a .cw file
 * under the app cache directory, by user, module and record ID. The public Convert methods pick a
 * module folder name and pass it to one of two GetNoteFile overloads. Each overload either reloads
 * the cached file or builds a new one with FillNoteFile and saves it on a background thread.
 * Before that, the homework converters check that every attachment has been fetched, and they
 * reload the homework and retry until it has. Building can be stopped between attachments through
 * the shared cancel flag, which each GetNoteFile call clears first.
 */
package com.talrara.apps.homework.utils

import android.content.Context
import android.util.Log
import com.talrara.apps.homework.classes.HqAttachment
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqQuestion
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNoteMeta
import com.melnoto.qhnote.Bean.QhNotePage
import java.io.File

class HqHomeworkConvertor private constructor(private var context: Context) {
    /**
     * Public view of the cancel flag. Setting it true while FillNoteFile runs stops any further
     * attachments from being added and keeps the partial file from being saved.
     */
    var IsGetPagesCanceled: Boolean
        get() = isGetPagesCanceled
        set(value) {
            isGetPagesCanceled = value
        }
    private val VIEW_HOMEWORK = "view_homework"
    private val DO_HOMEWORK = "do_homework"
    private val VIEW_QUESTION = "view_question"
    private val ANSWER_QUESTION = "answer_homework"

    /**
     * Builds pages in order: one blank first page, one page per attachment image with that image
     * as its background, then a blank page when needSign is true. For example, two attachments
     * with 2 and 3 images and needSign true give 1 + 5 + 1 = 7 pages. The flag is checked before
     * each attachment, so an attachment that has already started still adds all its images.
     */
    private fun FillNoteFile(file : QhNoteFile, list : List<HqAttachment>, needSign : Boolean = false) {

        //add the first page
        val firstPage = QhNotePage(file)
        file.AddPage(firstPage)
        if (list.size > 0 && !isGetPagesCanceled) {
            list.forEach { attach ->
                if (!isGetPagesCanceled) {
                    if (attach.imageList != null) {
                        for (i in attach.imageList!!.indices) {
                            val page = QhNotePage(file)
                            val imagePath = attach.imageList!![i]
                            val mRes = file.AddNetImageRes(imagePath)
                            // If the image resource can't be added, the page is still added with
                            // no background, so the page count keeps matching the image count.
                            if (mRes != null) {
                                page.SetBackImage(mRes.getGuid())
                            }
                            file.AddPage(page)
                        }
                    }
                }
            }
        }

        if(needSign)
        {
            val signPage = QhNotePage(file)
            file.AddPage(signPage)
        }

    }

    private fun GetModuleStoragePath(): String {
        // Per-user root folder is cacheDir/homework/<user name>. A failed mkdirs is only logged,
        // and the path is returned anyway.
        val path = ("" + context.cacheDir + "/homework/") + HqHomeworkDataProvider.getInstance()!!.CurrUser?.Name

        val  folder = File(path)
        if (!folder.exists()) {

            if (!folder.mkdirs()) {
                Log.e("Error", "create folder error")
            }
        }
        return path
    }

    private var isGetPagesCanceled: Boolean = false

    private fun GetNoteFile(module: String, work: HqHomeWork, b: (QhNoteFile) -> Unit) {

        // Clearing the flag here keeps a cancel from an earlier request from carrying over, so a
        // cancel only has effect while this call is filling.
        isGetPagesCanceled = false

        // The folder is per module, so viewing and doing the same homework keep separate cached
        // files.
        val path = GetModuleStoragePath(module + "_homeworks")
        val fileName = "homework_" + work.ID + ".cw"
        //check if has file cache
        var file = File(path, fileName)
        var noteFile: QhNoteFile
        // A cached file is reused as it is, and attachments that changed after it was saved are
        // not read again.
        if (file.exists()) {
            noteFile = QhNoteFile.FromFile(file.absolutePath)
        } else {

            val meta = QhNoteMeta()
            meta.Title = work.name
            noteFile = QhNoteFile(meta)
            noteFile.SetFilePath(file.absolutePath)
            FillNoteFile(noteFile, work.files, work.needSign)
            // Saving runs on a background thread, so the callback below can receive the file
            // before it is written. A file whose filling was canceled is not saved.
            if (!isGetPagesCanceled) {
                Thread(object:Runnable {
                    override fun run() {
                        noteFile.Save()
                    }
                }).start()
            }
        }

        // Set on both the cached file and the new file before the callback, since their pages
        // refer to images by network path.
        noteFile.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
        b.invoke(noteFile)
    }



    private fun GetNoteFile(module: String, question: HqQuestion, b : (QhNoteFile) -> Unit) {

        isGetPagesCanceled = false

        val path = GetModuleStoragePath(module +  "_questions")
        val fileName = "question_" + question.ID + ".cw"
        //check if has file cache
        var file = File(path, fileName)
        var noteFile: QhNoteFile
        if (file.exists()) {
            noteFile = QhNoteFile.FromFile(file.absolutePath)
        } else {

            val meta = QhNoteMeta()
            meta.Title = question.content
            noteFile = QhNoteFile(meta)
            noteFile.SetFilePath(file.absolutePath)
            FillNoteFile(noteFile, question.files)
            if (!isGetPagesCanceled) {
                Thread(object:Runnable {
                    override fun run() {
                        noteFile.Save()
                    }
                }).start()
            }
        }
        noteFile.SetNetImageBaseUrl(HqHomeworkDataProvider.GetBaseUrl())
        b.invoke(noteFile)
    }

    fun ConvertAnswerQuestion(question: HqQuestion, callback: (QhNoteFile) -> Unit)
    {
        GetNoteFile(ANSWER_QUESTION, question, callback)
    }

    fun ConvertDoHomework(homework: HqHomeWork, callback: (QhNoteFile?) -> Unit){

        var hasNotCacheFile = false
        for (f in homework.files)
        {
            // An attachment with a positive ID and a status other than 200 counts as not ready.
            // Attachments with ID 0 or below are never checked.
            if (f.ID > 0 && f.status != 200)
            {
                hasNotCacheFile = true
                break
            }
        }

        if (!hasNotCacheFile) {
            GetNoteFile(DO_HOMEWORK, homework, callback)
        } else {
            //some attachments are not ready yet: wait, reload the homework and try again
            Thread.sleep(200)
            // The 200 ms sleep blocks the calling thread. The reload then calls this method again,
            // so it repeats until all attachments are ready or the reload returns null, which is
            // passed on to the callback.
            HqHomeworkDataProvider.getInstance()!!.GetWorkById(homework.ID) { work, error -> if (work!= null ) ConvertDoHomework(work, callback) else callback.invoke(null) }
        }
    }

    fun ConvertViewHomework(homework: HqHomeWork, callback: (QhNoteFile?) -> Unit) {
        var hasNotCacheFile = false
        for (f in homework.files)
        {
            if (f.ID > 0 && f.status != 200)
            {
                hasNotCacheFile = true
                break
            }
        }

        if (!hasNotCacheFile) {
            GetNoteFile(VIEW_HOMEWORK, homework, callback)
        } else {
            //some attachments are not ready yet: wait, reload the homework and try again
            Thread.sleep(200)
           // Same ready check and retry as ConvertDoHomework, but it recurses into
           // ConvertViewHomework so the view module folder is used.
           HqHomeworkDataProvider.getInstance()!!.GetWorkById(homework.ID) { work, error -> if (work!= null ) ConvertViewHomework(work, callback) else callback.invoke(null) }
        }
    }

    fun ConvertViewQuestion(question: HqQuestion, callback: (QhNoteFile) -> Unit){
        GetNoteFile(VIEW_QUESTION, question, callback)
    }

    /**
     * Appends dir to the per-user root and creates that folder if needed. GetNoteFile passes
     * "<module>_homeworks" or "<module>_questions" here.
     */
    fun GetModuleStoragePath(dir: String): String {
        val path = GetModuleStoragePath() + "/" + dir

        val  folder = File(path)
        if (!folder.exists()) {

            if (!folder.mkdirs()) {
                Log.e("Error", "create folder error")
            }
        }
        return path
    }

    companion object {

        private var FInstance : HqHomeworkConvertor? = null

        /**
         * Creates one shared instance on first call and stores the application context, so no
         * Activity passed in is kept alive. The context given on any later call is ignored.
         */
        fun Instance(context: Context) : HqHomeworkConvertor {
            if (FInstance == null) {
                FInstance = HqHomeworkConvertor(context.applicationContext)
            }
            return FInstance!!
        }
    }
}
