/*
 * Hosts a drawing board that shows one page of a note file at a time, for writing homework by
 * touch or Bluetooth pen. A homework is converted asynchronously into a note file, and
 * InitNoteFile must run before any paging, undo, clear or save call, because those dereference the
 * file and current page with !!. FCurrentPage is the shared cursor: each paging or insert method
 * sets the board's page, moves the cursor and reports the 1-based page number and page count
 * through onPageChanged. When signing is required, the last page is kept as the signature page.
 */
package com.talrara.apps.homework.fragments

import android.graphics.Color
import android.text.Layout
import android.view.View
import android.widget.LinearLayout

import com.talrara.apps.homework.R
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.utils.HqHomeworkConvertor
import com.talrara.ble.core.QhNoteDevice
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.netutils.QhUrlUtils
import com.melnoto.qhnote.Base.QhNoteResType
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Control.QhBleDrawHandler
import com.melnoto.qhnote.Control.QhDrawType
import com.melnoto.qhnote.Control.QhNoteDrawingBoardWithBgImg
import com.melnoto.qhnote.Interface.IQhBoardDrawListener

import java.io.File

import org.xutils.image.ImageOptions
import org.xutils.x

class HqHomeworkWriteCommonFragment : HqBaseFragmentV4() {
    override fun OnPermissionGranted(permission: String) {
        
    }

    /**
     * Assigned in InitControls; the pen and background setters below throw if used before that,
     * since the lateinit board is not yet set.
     */
    private lateinit var FDrawBoard: QhNoteDrawingBoardWithBgImg
    private lateinit var FPnlDocument: LinearLayout
    private var FNoteFile: QhNoteFile? = null
    private var FCurrentPage: QhNotePage? = null
    /**
     * When true the last page is the signature page: InsertHomeworkPage inserts before it,
     * NextPage labels it and Signatured checks it for strokes.
     */
    private var NeedSign: Boolean = false
    /**
     * Receives the 1-based current page number and the total page count.
     */
    var onPageChanged: ((Int, Int) -> Unit)? = null
    private var bleDrawHandler: QhBleDrawHandler? = null

    /**
     * Null until InitControls has created the handler.
     */
    val drawHandler get() = bleDrawHandler

    /**
     * The initializer stores the value without running the setter, so the board only gets a colour
     * once this property is assigned.
     */
    var penColor: Int = Color.BLUE
        set(value) {
            field = value
            FDrawBoard.GetDrawingBoard().setPenColor(value)
        }

    var penSize: Int = 1
        set(value) {
            field = value
            FDrawBoard.GetDrawingBoard().setPenSizeLevel(value)
        }

    var backgroundColor: Int = 0xFFFFFF
        set(value) {
            field = value
            FDrawBoard.GetDrawingBoard().setBackgroundColor(value)
        }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_homework_write_common
    }

    /**
     * Does nothing when no page is loaded or the page has no background resource.
     */
    fun RefreshBackImage() {
        if (FCurrentPage?.backImageRes != null)
            FDrawBoard.RefreshBackImage(FCurrentPage)
    }

    /**
     * Starts a load of the given page's network background through xUtils with no callback, so the
     * result is only kept by the image loader; non-network resources are skipped.
     */
    private fun PreLoadImage(page: QhNotePage?) {
        if (page?.backImageRes != null) {
            val backRes = page!!.backImageRes
            if (backRes.type == QhNoteResType.NetImage) {
                val host = page!!.noteFile.GetNetImageBaseUrl()
                // The resource bytes are read as a UTF-8 relative path and joined to the file's
                // image base URL.
                val url = QhUrlUtils.Combin(host, String(backRes.FResData))
                x.image().loadDrawable(url, ImageOptions.DEFAULT, null)
            }
        }
    }

    /**
     * Touches are kept by the board, not passed through, and a cursor is shown; the BLE handler
     * casts the inner board to IBleDrawable and fails if it does not implement it.
     */
    override fun InitControls(view: View) {
        FDrawBoard = view.findViewById<QhNoteDrawingBoardWithBgImg>(R.id.drawboard) as QhNoteDrawingBoardWithBgImg
        FDrawBoard.GetDrawingBoard().setClickThrough(false)
        FDrawBoard.GetDrawingBoard().setDisplayCursor(true)
        FPnlDocument = view.findViewById<LinearLayout>(R.id.pnl_document) as LinearLayout

        bleDrawHandler = QhBleDrawHandler(FDrawBoard.GetDrawingBoard() as QhBleDrawHandler.IBleDrawable)
    }

    fun InitFile(homeWork: HqHomeWork) {
        HqHomeworkConvertor.Instance(context!!)
                .ConvertDoHomework(homeWork){ noteFile->
                    if (noteFile != null) {
                        InitNoteFile(noteFile, homeWork.needSign)
                    }
                }
    }

    /**
     * Requires a non-null file with a first page; the title is drawn left-aligned at 16 scaled by
     * screen density, for example 32 px at density 2.
     */
    fun InitNoteFile(noteFile: QhNoteFile?, needsign: Boolean = false) {
        FNoteFile = noteFile
        FCurrentPage = FNoteFile!!.GetFirstPage()
        NeedSign = needsign
        FDrawBoard.SetPage(FCurrentPage)

        FDrawBoard.GetDrawingBoard().SetText(FNoteFile!!.GetMeta().Title, Layout.Alignment.ALIGN_NORMAL,
                16 * context!!.resources.displayMetrics.density, Color.BLACK)
        FDrawBoard.GetDrawingBoard().ReDraw()
        if (onPageChanged != null) onPageChanged!!.invoke(1, FNoteFile!!.GetPageCount())
        // Preloads the background of page 2 while page 1 is shown.
        PreLoadImage(FNoteFile!!.GetNextPage(FCurrentPage!!.guid))
    }

    /**
     * The new page takes the last page's background colour, goes right after the current page and
     * becomes current.
     */
    fun InsertPageAfter() {
        val newPage = QhNotePage(FNoteFile)
        newPage.backColor = FNoteFile!!.GetLastPageColor()
        FNoteFile!!.AddPage(newPage, FCurrentPage)
        FDrawBoard.SetPage(newPage)
        FCurrentPage = newPage
        if (onPageChanged != null) onPageChanged!!.invoke(1 + FNoteFile!!.GetPageIndex(FCurrentPage), FNoteFile!!.GetPageCount())
    }

    fun InsertHomeworkPage() {
        // the signature page stays last, so a new page goes in before it
        if (NeedSign && FNoteFile!!.IsLastPage(FCurrentPage)) {
            val newPage = QhNotePage(FNoteFile)
            newPage.backColor = FNoteFile!!.GetLastPageColor()
            // Adding after the previous page puts the new page just before the signature page:
            // with pages A, B, S and S current, the result is A, B, N, S and the callback gets (3,
            // 4).
            FNoteFile!!.AddPage(newPage, FNoteFile!!.GetPrevPage(FCurrentPage!!.guid))
            FDrawBoard.SetPage(newPage)
            FCurrentPage = newPage
            if (onPageChanged != null) onPageChanged!!.invoke(1 + FNoteFile!!.GetPageIndex(FCurrentPage), FNoteFile!!.GetPageCount())
        } else {
            InsertPageAfter()
        }
    }

    fun IsFirstPage(): Boolean {
        return FNoteFile!!.IsFirstPage(FCurrentPage)
    }

    fun IsLastPage(): Boolean {
        return FNoteFile!!.IsLastPage(FCurrentPage)
    }

    /**
     * No-op without a file or on the last page.
     */
    fun NextPage() {
        if (FNoteFile == null) return
        val nextPage = FNoteFile!!.GetNextPage(FCurrentPage!!.guid)
        if (nextPage != null) {
            FDrawBoard.SetPage(nextPage)
            FCurrentPage = nextPage
            if (NeedSign && FNoteFile!!.IsLastPage(FCurrentPage!!)) {
                // The signature caption is grey, centred and drawn at 18 scaled by density.
                FDrawBoard.GetDrawingBoard().SetText(getString(R.string.sign_title), Layout.Alignment.ALIGN_CENTER,
                        18 * context!!.resources.displayMetrics.density, Color.GRAY)
                FDrawBoard.GetDrawingBoard().ReDraw()
            }
            if (onPageChanged != null) onPageChanged!!.invoke(1 + FNoteFile!!.GetPageIndex(FCurrentPage!!), FNoteFile!!.GetPageCount())
            PreLoadImage(FNoteFile!!.GetNextPage(FCurrentPage!!.guid))
        }
    }

    override fun OnBackKeyPressed(): Boolean {

        return false
    }

    /**
     * Unlike NextPage this does not preload; it redraws the title when it reaches the first page.
     */
    fun PrePage() {
        if (FNoteFile == null) return
        val prevpage = FNoteFile!!.GetPrevPage(FCurrentPage!!.guid)
        if (prevpage != null) {
            FDrawBoard.SetPage(prevpage)
            FCurrentPage = prevpage
            if (FNoteFile!!.IsFirstPage(FCurrentPage!!)) {
                FDrawBoard.GetDrawingBoard().SetText(FNoteFile!!.GetMeta().Title, Layout.Alignment.ALIGN_NORMAL,
                        16 * context!!.resources.displayMetrics.density, Color.BLACK)
                FDrawBoard.GetDrawingBoard().ReDraw()
            }
            if (onPageChanged != null) onPageChanged!!.invoke(1 + FNoteFile!!.GetPageIndex(FCurrentPage!!), FNoteFile!!.GetPageCount())
        }
    }

    /**
     * Removes strokes from the current page only.
     */
    fun Clear() {
        FCurrentPage!!.Clear()
        FDrawBoard.GetDrawingBoard().ReDraw()
    }

    fun setDrawEventListner(listener: IQhBoardDrawListener) {
        FDrawBoard.GetDrawingBoard().setDrawEventListner(listener)
    }

    fun setDrawMode(drawType: QhDrawType) {
        FDrawBoard.GetDrawingBoard().setDrawTool(drawType)
    }

    /**
     * Only acts while the board is not already in Bluetooth pen mode: a pen-down switches the
     * tool, a pen-up calls onBlePenUp. The work is posted to the UI thread, and activity!! throws
     * if the fragment is detached.
     */
    fun OnPenAction(action: QhNoteDevice.QhNotePenAction){
        val drawBoard = FDrawBoard.GetDrawingBoard()
        if(drawBoard.drawTool != QhDrawType.BlueToothPen){
            activity!!.runOnUiThread {
                if(action == QhNoteDevice.QhNotePenAction.Down){
                    setDrawMode(QhDrawType.BlueToothPen)
                }else if(action == QhNoteDevice.QhNotePenAction.Up){
                    drawBoard.onBlePenUp()
                }
            }
        }
    }

    /**
     * Undo and Redo step the current page's own history, then repaint.
     */
    fun Undo() {
        FCurrentPage!!.UnDo()
        FDrawBoard.GetDrawingBoard().ReDraw()
    }

    fun Redo() {
        FCurrentPage!!.ReDo()
        FDrawBoard.GetDrawingBoard().ReDraw()
    }

    fun CanUndo(): Boolean {
        return FCurrentPage!!.getCanUnDo()
    }

    fun CanRedo(): Boolean {
        return FCurrentPage!!.getCanReDo()
    }

    /**
     * Writes the whole note file and returns a File for its stored path.
     */
    fun Save(): File {
        FNoteFile!!.Save()
        return File(FNoteFile!!.GetFilePath())
    }

    /**
     * Always true when no signature is needed; otherwise true only if the last page holds at least
     * one line.
     */
    fun Signatured(): Boolean {
        if (NeedSign)
            return FNoteFile!!.GetPages().get(FNoteFile!!.GetPageCount() - 1).lines != null && FNoteFile!!.GetPages().get(FNoteFile!!.GetPageCount() - 1).lines.size > 0
        else return true
    }
}
