/*
 * Lets the user build a class recording as a multi-page note file. It opens or creates the note at
 * the intent's path, shows its pages in a cover-flow list, and lets the user step through pages,
 * delete them, record over them or play the whole note. Importing a document goes through a file
 * picker, then the net-disk service. Its page images are polled for, downloaded in parallel into
 * numbered temp files, added as page backgrounds and saved. FNoteFile and FCurrentPage are the
 * state every handler reads, and InitWeClass must run before InitControls because the counter and
 * adapter read the note.
 */
package com.talrara.heqia.weclass

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqFile
import com.talrara.heqia.base.IHqFilePagesProvider
import com.talrara.heqia.base.IHqNetDiskCore
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.heqia.weclass.utils.HqWeClassLauncher
import com.talrara.hqcommon.HqBaseActivity
import com.melnoto.netutils.QhUrlUtils
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNoteMeta
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Bean.QhNoteResource
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg
import com.melnoto.qhnote.Manager.QhNoteBizManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import recycler.coverflow.CoverFlowLayoutManger
import recycler.coverflow.RecyclerCoverFlow

/**
 * Most page-changing actions save the note with FNoteFile.Save and then refresh FAdapter and the
 * counter text, so the list, the counter and the file stay in step.
 */
class HqWeClassNewActivity : HqBaseActivity() {

    /**
     * Path of the note file, set once in InitWeClass and handed to the record and play screens.
     */
    private var FFilePath: String = ""

    private var FProgressDialog: Dialog? = null

    /**
     * Net-disk file chosen in the import flow; GetFilePages sends its ID to the service.
     */
    private var FNetFile: HqFile? = null

    private var FTxt_CurrentPageNo : TextView? = null

    /**
     * FCurrentPage is the page the cover flow is showing. Delete, edit, next and prev all act
     * relative to it, so it has to be one of FNoteFile's pages.
     */
    private var FNoteFile: QhNoteFile? = null
    private var FCurrentPage: QhNotePage? = null

    /**
     * Filled in by the StartNetDiskService callback; GetFilePages skips the service request while
     * it is still null.
     */
    private var FNetDiskCore: IHqNetDiskCore? = null

    var FRecycler_PageList: RecyclerCoverFlow? = null
    private var FAdapter: WeClassPageViewAdapter? = null

    /**
     * Downloads every page image of a converted document and turns each one into a note page. It
     * blocks its calling thread until the downloads end or five minutes pass. Pages are collected
     * in newPages first and only added to the note inside runOnUiThread, so the adapter sees the
     * change on the main thread.
     */
    fun AddPagesToNotFile(baseUrl: String, pageList: ArrayList<String>,
                          onProcess: ((process: Int) -> Unit)?,
                          onFinish: (()->Unit)?)
    {
        // Three workers, so at most three images download at once. Each URL is written to the temp
        // path for its index; for example, the third URL goes to page_2.jpg.
        val taskPool = Executors.newFixedThreadPool(3)

        for (ii in pageList.indices)
        {
            val url = QhUrlUtils.Combin(baseUrl, pageList[ii])
            val path = getSaveNetFilePath(ii)
            val n = Runnable {
                Log.i("download", "启动线程")
                DownloadImage(url, path)
            }
            taskPool.execute(n)
        }

        // shutdown lets queued downloads run but takes no new ones; awaitTermination then waits up
        // to five minutes and returns after that even if some are still running.
        taskPool.shutdown()
        taskPool.awaitTermination(5, TimeUnit.MINUTES)

        Log.i("download", "all thread complete")

        val newPages = ArrayList<QhNotePage>()
        // Cancellation is checked before and inside the loop. A cancel stops building further
        // pages, but the pages built so far are still added and saved below.
        if (!isGetPagesCanceled) {
            for (ii in pageList.indices) {
                if(isGetPagesCanceled) {
                    break
                }
                val pg: QhNotePage = QhNotePage(FNoteFile)
                // Each page takes its background from the file saved for the same index; if AddRes
                // returns null, the page is kept without a background image.
                val res: QhNoteResource? = FNoteFile!!.AddRes(getSaveNetFilePath(ii))
                if (res != null) {
                    pg.SetBackImage(res.guid)
                }
                newPages.add(pg)

                // Progress is a whole percentage of pages built: with 4 pages it reports 25, 50,
                // 75 and 100.
                onProcess?.invoke((ii + 1) * 100 / pageList.size)

            }
        }
        runOnUiThread {
            for (pg in newPages) {
                FNoteFile!!.AddPage(pg)
            }
            FNoteFile!!.Save()
            FAdapter?.notifyDataSetChanged()
            // The counter shows the current page's 1-based position over the new total; for
            // example, 1/5 after four pages are imported into a one-page note.
            FTxt_CurrentPageNo!!.setText("" + (FNoteFile!!.GetPageIndex(FCurrentPage) + 1) + "/" + FNoteFile!!.GetPageCount())
            Toast.makeText(this, if(!isGetPagesCanceled) R.string.importok else R.string.importcanceled, Toast.LENGTH_SHORT).show()
            onFinish?.invoke()
        }
    }

    private val REQUEST_CODE_RECORD = 3000
    private val REQUEST_CODE_SELECT_NETFILE = 3001

    /**
     * Holds one page's drawing board with user input switched off, so the list only displays pages
     * and drawing happens on the record screen.
     */
    inner class WeClassPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var drawingBoard: QhNoteDrawingBoardWithBgImg? = null
        init {
            drawingBoard = itemView.findViewById(R.id.drawing_board) as QhNoteDrawingBoardWithBgImg
            drawingBoard!!.GetDrawingBoard().setIsUserEnable(false)
        }
    }

    /**
     * Reads pages straight from FNoteFile on each call, so any change to the note needs
     * notifyDataSetChanged to appear. With no note loaded, the list is empty.
     */
    inner class WeClassPageViewAdapter : RecyclerView.Adapter<WeClassPageViewHolder>() {
        override fun getItemCount(): Int {
            if (FNoteFile != null) {
                return FNoteFile!!.GetPageCount()
            } else {
                return 0
            }
        }

        override fun onBindViewHolder(holder: WeClassPageViewHolder?, position: Int) {
            holder?.drawingBoard?.SetPage(FNoteFile!!.GetPages()[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): WeClassPageViewHolder {
            return WeClassPageViewHolder(LayoutInflater.from(this@HqWeClassNewActivity)
                    .inflate(R.layout.view_holder_drawboard, parent, false))
        }


    }

    /**
     * One listener shared by the five bottom-bar panels, dispatching on view ID; InitControls
     * attaches it to each panel.
     */
    private val MyOnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.getId()) {
                R.id.pnl_prev -> {
                    PrePage()
                }
                R.id.pnl_next -> {
                    NextPage()
                }
                R.id.pnl_import_doc -> {
                    ImportDoc()
                }
                R.id.pnl_edit -> {
                    GoToEdit()
                }
                R.id.pnl_delete -> {
                    DeletePage()
                }
            }
        }

    }

    /**
     * Runs when the cover flow settles on a position and keeps FCurrentPage and the counter
     * matched to the page shown. The count check stops an empty note from being indexed.
     */
    private val MyOnItemSelectedListener = object : CoverFlowLayoutManger.OnSelected {
        override fun onItemSelected(position: Int) {
            if (FNoteFile!!.GetPageCount() > 0) {
                FCurrentPage = FNoteFile!!.GetPages()[position]
                FTxt_CurrentPageNo!!.setText("" + (position + 1) + "/" + FNoteFile!!.GetPageCount())
            }

        }

    }

    /**
     * Asks for confirmation, then removes FCurrentPage without ever leaving the note empty.
     * Deleting the only page swaps in a blank one. Otherwise the previous page becomes current, or
     * the next page when the first is deleted; for example, deleting page 1 of 3 lands on the old
     * page 2.
     */
    private fun DeletePage()
    {
        AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.confirm_delete_page)
                .setNegativeButton(R.string.cancel, { dlg, _ ->
                    dlg?.dismiss()
                })
                .setPositiveButton(R.string.ok, { _, _ ->
                    var needGoTo : QhNotePage? = null

                    if (FNoteFile!!.GetPageCount() == 1)
                    {
                        FNoteFile!!.RemovePage(FCurrentPage)
                        val pg = QhNotePage(FNoteFile)
                        FNoteFile!!.AddPage(pg)
                        FCurrentPage = pg
                    }
                    else
                    {
                        needGoTo = FNoteFile!!.GetPrevPage(FCurrentPage!!.guid)
                        if (needGoTo == null)
                        {
                            needGoTo = FNoteFile!!.GetNextPage(FCurrentPage!!.guid)
                        }
                        FNoteFile!!.RemovePage(FCurrentPage)
                        FCurrentPage = needGoTo
                    }

                    // Scroll errors are swallowed so that the counter update, adapter refresh and
                    // save below still run.
                    try {
                        FRecycler_PageList!!.layoutManager.scrollToPosition(FNoteFile!!.GetPageIndex(FCurrentPage) )
                    } catch(ex: Exception){
                    }
                    FTxt_CurrentPageNo!!.setText("" + (FNoteFile!!.GetPageIndex(FCurrentPage) + 1) + "/" + FNoteFile!!.GetPageCount())

                    FAdapter!!.notifyDataSetChanged()
                    FNoteFile!!.Save()
                })
                .create()
                .show()
    }

    /**
     * Streams one URL to dst in 1 KB chunks until read returns 0 or -1 or the import is cancelled.
     * URL and I/O errors are only printed, and the finally block closes whatever was opened and
     * disconnects.
     */
    private fun DownloadImage(url: String, dst: String) {
        val u: URL
        var len = 0
        var fos: FileOutputStream? = null
        var conn: HttpURLConnection? = null
        var input: InputStream? = null
        try {
            u = URL(url)
            val connection = u.openConnection() as HttpURLConnection
            conn = connection
            connection.connect()
            val ins = connection.inputStream
            input = ins
            fos = FileOutputStream(File(dst))
            val buf = ByteArray(1024)
            do{
                len = ins.read(buf)
                if (len > 0){
                    fos.write(buf, 0, len)
                }
            } while(len > 0 && !isGetPagesCanceled)
            fos.close()
            ins.close()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try { fos?.close() } catch (e: IOException) { }
            try { input?.close() } catch (e: IOException) { }
            conn?.disconnect()
        }
    }

    /**
     * Shows a progress dialog and asks the net-disk service for FNetFile's converted pages. The
     * reply JSON's Status picks the path. With 200, ImageList entries are resolved against baseUrl
     * and passed to AddPagesToNotFile. An empty reply or 500 dismisses the dialog and shows a
     * failure toast. The dialog's cancel button sets isGetPagesCanceled, which the download and
     * page loops check.
     */
    fun GetFilePages()
    {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_document_processing, null)
        val progressBar = view.findViewById(R.id.progressbar) as ProgressBar
        val progressLabel  = view.findViewById(R.id.label_progress) as TextView
        progressLabel.text = getString(R.string.prepareproc)
        val pd1 : AlertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.converting_file)
                .setView(view)
                .setNegativeButton(R.string.cancel) { _, _->
                    isGetPagesCanceled = true
                    FProgressDialog?.dismiss()
                }
                .setCancelable(false)
                .create()

        pd1.show()

        if (FNetDiskCore != null) {
            // UI changes inside this callback are posted with runOnUiThread rather than made
            // directly.
            FNetDiskCore!!.GetFilePagesById(FNetFile?.getID().toString(), object : IHqFilePagesProvider.Stub() {
                override fun OnGetPages(baseUrl: String, json: String?) {
                    if (json == null || json.length == 0) {
                        runOnUiThread {
                            pd1.dismiss()
                            Toast.makeText(this@HqWeClassNewActivity, "转换失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        val jsObj = JSONObject(json)
                        var status = jsObj.getInt("Status")
                        if (status == 200) {
                            if (!isGetPagesCanceled) {
                                val imgUrlList: ArrayList<String> = ArrayList()
                                val imgList = jsObj.getJSONArray("ImageList")
                                // Copies ImageList in order, so entry i later becomes page_i.jpg
                                // and page i+1 of the import.
                                for (i in 0..(imgList.length() - 1)) {
                                    imgUrlList.add(imgList.getString(i))
                                }
                                // The progress and finish callbacks switch to the UI thread,
                                // because AddPagesToNotFile calls them from whatever thread runs
                                // it.
                                AddPagesToNotFile(baseUrl, imgUrlList, onProcess = { process ->
                                    runOnUiThread {
                                        progressBar.progress = process
                                        progressLabel.text = getString(R.string.processing, process)
                                    }
                                }, onFinish = {
                                    this@HqWeClassNewActivity.runOnUiThread {
                                        pd1.dismiss()
                                    }
                                })
                            } else {
                                runOnUiThread {
                                    pd1.dismiss()
                                }
                            }

                        } else if (status == 100) {
                            // conversion still running, ask again later
                            this@HqWeClassNewActivity.fHandler.postDelayed({
                                // Polls again every 2 seconds by calling this whole method again,
                                // which replaces the progress dialog with a new one each time.
                                pd1.dismiss()
                                GetFilePages()
                            }, 2000)
                        } else if (status == 500) {
                            runOnUiThread {
                                pd1.dismiss()
                                Toast.makeText(this@HqWeClassNewActivity, "文档转换失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

            })
        }
    }

    /**
     * Set by the progress dialog's cancel button and cleared before each new import in
     * onActivityResult. GetFilePages, DownloadImage and the page loop all read it.
     */
    var isGetPagesCanceled = false;

    private fun GoToEdit()
    {
        // Opens the record screen on the current page's GUID; the result returns to
        // onActivityResult under REQUEST_CODE_RECORD.
        HqWeClassLauncher.ShowWeClassRecordActivity(this, FFilePath, FCurrentPage!!.guid, REQUEST_CODE_RECORD)
    }

    private fun GoToPlay()
    {
        HqWeClassLauncher.ShowWeClassPlayActivity(this, FFilePath, FNoteFile!!.GetMeta().Title, true)
    }

    private fun ImportDoc()
    {
        // The mode value and extension list go to the picker as they are; the picked set comes
        // back under REQUEST_CODE_SELECT_NETFILE.
        val selectMode = 2
        val exts = "*.ppt;*.pptx;*.doc;*.docx;*.xls;*.xlsx;*.pdf;"
        HqBaseActivityLauncher.ShowSelectFilesActivity(this, "abcd", exts, selectMode, REQUEST_CODE_SELECT_NETFILE)
    }

    private fun InitControls()
    {
        // Toolbar navigation reports RESULT_OK and closes, the same as onBackPressed.
        FToolBar?.setNavigationOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.pnl_prev).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.pnl_next).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.pnl_import_doc).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.pnl_edit).setOnClickListener(MyOnClickListener)
        findViewById<View>(R.id.pnl_delete).setOnClickListener(MyOnClickListener)
        FRecycler_PageList = findViewById(R.id.recycler_page_container) as RecyclerCoverFlow

        FAdapter = WeClassPageViewAdapter()

        FRecycler_PageList!!.setAdapter(FAdapter)

        FRecycler_PageList!!.setFlatFlow(true)
        FRecycler_PageList!!.setOnItemSelectedListener(MyOnItemSelectedListener)

        FTxt_CurrentPageNo = findViewById(R.id.tv_page) as TextView
        // The counter starts at 1 because InitWeClass has just made the first page current.
        FTxt_CurrentPageNo!!.setText("1/" + FNoteFile!!.GetPageCount())
    }

    /**
     * Uses a test file in the external cache directory when the intent gives no path, creating
     * parent folders as needed. The intent's title then overwrites the note's title, and the note
     * is saved at once.
     */
    private fun InitWeClass()
    {
        var filePath = intent.getStringExtra("filePath")
        if (TextUtils.isEmpty(filePath)) {
            filePath = externalCacheDir!!.absoluteFile.toString() + "/testweclass.cw"
        }
        FFilePath = filePath

        val file = File(FFilePath)
        if (file.parentFile != null){
            if (!file.parentFile.exists()){
                file.parentFile.mkdirs()
            }
        }
        // A new file is created empty, so FNoteFile stays null and a new note with one page is
        // built below. An existing file that fails to load is left as it is on disk: the screen
        // says so and closes, and the note built below gets no path, so its saves write nothing.
        if (!file.exists()){
            file.createNewFile()
        } else {
            try{
                FNoteFile = QhNoteFile.FromFile(FFilePath)
            }catch (ex: Exception)
            {
                Toast.makeText(this, R.string.toast_loadfilefail, Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

        }

        if (FNoteFile == null)
        {
            FNoteFile = QhNoteFile(QhNoteMeta())
            if (!isFinishing)
                FNoteFile!!.SetFilePath(FFilePath)
            FNoteFile!!.AddPage(QhNotePage(FNoteFile))
            FCurrentPage = FNoteFile!!.GetFirstPage()
        } else {
            FCurrentPage = FNoteFile!!.GetFirstPage()
        }

        val strTitle = intent.getStringExtra("title")

        FNoteFile!!.GetMeta().setTitle(strTitle)
        FNoteFile!!.Save()
    }

    /**
     * When a next page exists, the list scrolls one position ahead and the selection listener
     * updates FCurrentPage. On the last page, the new page is inserted after the current one with
     * the last page's background colour. It is saved before the record screen opens, since that
     * screen is given only the file path and the page GUID.
     */
    private fun NextPage(){
        val page = FNoteFile!!.GetNextPage(FCurrentPage!!.guid)
        if (page != null){
            FRecycler_PageList!!.layoutManager.scrollToPosition(FNoteFile!!.GetPageIndex(FCurrentPage) + 1)
        } else {
            // on the last page: append a new page and open it for recording
            val pg = QhNotePage(FNoteFile)
            pg.setBackColor(FNoteFile!!.GetLastPageColor())
            FNoteFile!!.AddPage(pg, FCurrentPage)
            FNoteFile!!.Save()

            HqWeClassLauncher.ShowWeClassRecordActivity(this@HqWeClassNewActivity, FFilePath, pg.guid, REQUEST_CODE_RECORD)
        }

    }

    /**
     * Does nothing on the first page; otherwise it scrolls back one position and lets the
     * selection listener update FCurrentPage.
     */
    private fun PrePage(){
        val page = FNoteFile!!.GetPrevPage(FCurrentPage!!.guid)
        if (page != null){
            FRecycler_PageList!!.layoutManager.scrollToPosition(FNoteFile!!.GetPageIndex(FCurrentPage) - 1)
        }
    }

    private fun ReloadCurrWeClass()
    {
        // Replaces the in-memory note with what is on disk. Callers must look FCurrentPage up
        // again afterwards, because it still refers to a page of the old note.
        FNoteFile = QhNoteFile.FromFile(FFilePath)
    }

    private fun StartNetDiskService() {
        // Requests the net-disk service asynchronously; FNetDiskCore is set only when this
        // callback runs.
        HqServiceManager.getInstance()!!.GetService(this, HqActions.HEQIA_NETDISK_SERVICE, IHqNetDiskCore::class.java, { core: IHqNetDiskCore ->
            FNetDiskCore = core
        })
    }

    private fun getSaveNetFilePath(index: Int): String {
        // Temp image path for a page index; for example, index 2 gives page_2.jpg under Temp in
        // external storage. The same index always maps to the same file, so each import writes
        // over the previous one's images.
        return QhNoteBizManager.getFileFromFileName(this, Environment.getExternalStorageDirectory().path, "Temp", "page_" + index + ".jpg").path
    }

    /**
     * Order matters: InitWeClass loads or creates FNoteFile before InitControls reads its page
     * count.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_weclass_new)
        SetupActionbar(R.id.toolbar)
        InitWeClass()
        InitControls()

        StartNetDiskService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RECORD){
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // The record screen may have changed the file, so the note is reloaded and the
                // returned page GUID is looked up in the new copy.
                ReloadCurrWeClass()
                FAdapter!!.notifyDataSetChanged()
                val pageGuid = data.getStringExtra("pageGuid")
                FCurrentPage = FNoteFile!!.GetPageByGuid(pageGuid)
                val index = FNoteFile!!.GetPageIndex(FCurrentPage)
                FTxt_CurrentPageNo!!.setText("" + (index + 1) + "/" + FNoteFile!!.GetPageCount())
                // The scroll runs 200 ms later, after the adapter refresh has been posted, and any
                // failure is ignored.
                fHandler.postDelayed({
                    try{
                        FRecycler_PageList!!.layoutManager.scrollToPosition(index)
                    } catch(ex: Exception){
                    }
                }, 200)
            }
        } else if (requestCode == REQUEST_CODE_SELECT_NETFILE && resultCode == Activity.RESULT_OK){
            // Only a single picked file starts an import; picking several is ignored. The cancel
            // flag is cleared first so that an earlier cancel does not stop the new run.
            val fileList = data!!.getSerializableExtra("result") as HashSet<HqFile>
            if (fileList.size == 1)
            {
                FNetFile = fileList.first()

                isGetPagesCanceled = false
                GetFilePages()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back reports RESULT_OK, the same as the toolbar navigation button.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null)
        {
            // Item ID 1 is the value onOptionsItemSelected checks before starting playback.
            val playItem: MenuItem? = menu.add(Menu.NONE, 1, Menu.NONE, "播放")
            playItem?.setIcon(R.mipmap.note_play_white)
            playItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The method returns true whatever item was picked, so every menu selection is reported as
        // handled.
        super.onOptionsItemSelected(item)

        if (item!!.itemId == 1) {
            GoToPlay()
        }

        return true
    }
}
