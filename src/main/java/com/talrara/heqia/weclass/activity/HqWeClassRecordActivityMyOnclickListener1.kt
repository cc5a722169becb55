/*
 * Routes taps on the recording screen's controls to the activity's state: the pen, background and
 * translate popups, undo, redo and clear on the current page, recorder start and pause, microphone
 * mute, and page navigation. Every branch reads or changes fields of the passed activity through
 * non-null assertions, so those fields must be set before a click arrives. Completing, adding a
 * page and going back a page all go through activity.StopAndSaveAudio with a task object that
 * receives this listener, so audio is handled before the page changes.
 */
package com.talrara.heqia.weclass.activity

import android.app.Activity
import android.view.View
import com.talrara.heqia.weclass.R
import com.talrara.heqia.weclass.mp3.HqWeClassMp3Recorder
import com.talrara.heqia.weclass.utils.HqWeClassLauncher
import com.melnoto.verifyutils.QhPermissionUtils
import kotlin.jvm.internal.Ref

typealias PageClickListener = HqWeClassRecordActivityMyOnclickListener1

class HqWeClassRecordActivityMyOnclickListener1(val activity: HqWeClassRecordActivity):
    View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.pnl_pen_setting -> {
                if (!activity.FIsPopupWinTouchOut)//防止既点击view外消失,又点击view区域显示的问题
                    activity.FPenPopupWin!!.showAsDropDown(v)//显示在View的左下角
            }
            R.id.pnl_bgsetting -> {
                activity.FBackgroundPopWin!!.showAsDropDown(v)
            }
            R.id.pnl_translate -> activity.FTranslatePopWin!!.showAsDropDown(v)

            R.id.pnl_redo -> {
                // RefreshUndoRedoBtn runs even when nothing can be redone, so the buttons re-sync
                // after every tap.
                if (activity.FCurrentPage!!.canReDo) {
                    activity.FCurrentPage!!.ReDo()
                    activity.FDrwBoardWithBgImg!!.RefreshPage(activity.FCurrentPage)
                }

                activity.RefreshUndoRedoBtn()
            }

            R.id.pnl_undo -> {
                if (activity.FCurrentPage!!.canUnDo) {
                    activity.FCurrentPage!!.UnDo()
                    activity.FDrwBoardWithBgImg!!.RefreshPage(activity.FCurrentPage)
                }

                activity.RefreshUndoRedoBtn()
            }

            R.id.pnl_clear -> {
                // Clearing redraws the whole drawing board instead of calling RefreshPage.
                activity.FCurrentPage!!.Clear()
                activity.FDrwBoardWithBgImg!!.GetDrawingBoard().ReDraw()

                activity.RefreshUndoRedoBtn()
            }

            R.id.btn_record -> {
                // Without audio permission the tap is ignored and the recorder state is untouched.
                if (!QhPermissionUtils.GetAudioRecordPermission())
                    return
                // IDLE or STOP start a new recording, while RECORDING and PAUSE both call
                // resolvePause, so the pause or resume choice is left to the recorder.
                when (activity.FMp3Recorder!!.currRecordStatus) {
                    HqWeClassMp3Recorder.RecordStat.IDLE, HqWeClassMp3Recorder.RecordStat.STOP ->
                        activity.FMp3Recorder!!.startRecord()

                    HqWeClassMp3Recorder.RecordStat.RECORDING -> activity.FMp3Recorder!!.resolvePause()   //暂停

                    HqWeClassMp3Recorder.RecordStat.PAUSE -> activity.FMp3Recorder!!.resolvePause()
                }
            }

            R.id.pnl_complete -> activity.StopAndSaveAudio(FinishWithPageLambda(this))

            // With no recorder the tap does nothing; otherwise the icon and FMicoPhonePlayer
            // follow the new mute state.
            R.id.img_microphone -> if (activity.FMp3Recorder != null) {
                if (activity.FMp3Recorder!!.IsMute()) {
                    activity.FMp3Recorder!!.UnMute()
                    activity.FImg_MicroPhone!!.setImageResource(R.mipmap.audio_microphone_00)
                    if (activity.FMicoPhonePlayer != null) {
                        activity.FMicoPhonePlayer!!.Play()
                    }
                } else {
                    activity.FMp3Recorder!!.Mute()
                    activity.FImg_MicroPhone!!.setImageResource(R.drawable.microphone_mute)
                    if (activity.FMicoPhonePlayer != null) {
                        activity.FMicoPhonePlayer!!.Stop()
                    }
                }
            }

            R.id.pnl_addpage -> {
                val lPauseRecord = Ref.BooleanRef()
                // Read before StopAndSaveAudio runs, so PageSlideTask learns whether recording was
                // live; a tap while RECORDING stores true, while PAUSE or STOP store false.
                lPauseRecord.element = activity.FMp3Recorder != null && activity.FMp3Recorder!!.currRecordStatus == HqWeClassMp3Recorder.RecordStat.RECORDING
                // The page switch and view updates are posted to the UI thread; 新加一页并切换到该页,
                // 加页前正在录音，则继续录音
                activity.StopAndSaveAudio(PageSlideTask(this, lPauseRecord))
            }

            R.id.pnl_prev_page -> {
                // If GetPrevPage returns null the tap does nothing and no audio is saved.
                val prevPage = activity.FNoteFile!!.GetPrevPage(activity.FCurrentPage!!.guid)
                if (prevPage != null) {
                    activity.StopAndSaveAudio(PrePageLambda(this, prevPage))
                }
            }

            // Unlike the other page moves, this one does not pass through StopAndSaveAudio here.
            R.id.pnl_next_page -> activity.GoToNextPage()

            R.id.pnl_bluetooth -> HqWeClassLauncher.ShowBluetoothActivity(activity)
        }
    }
}
