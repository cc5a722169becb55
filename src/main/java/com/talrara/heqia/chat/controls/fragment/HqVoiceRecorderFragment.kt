/*
 * Implements a press-and-hold voice recording control as a fragment. Touches on the record panel
 * go through onTouch, which on API 23+ checks microphone permission before passing events to
 * ProcessRecord. A press starts HqChatSoundMeter recording to a timestamped .aac file, and a
 * repeating poll resizes an outline to follow the amplitude. Sliding more than 5 px above the
 * panel marks the take as cancelled. Release or cancel stops recording, measures the elapsed time
 * and reports cancel, too-short, duration and path through IQhSoundRecordEvent, so the listener
 * and save directory must be set first. A separate helper estimates a file's duration by walking
 * its frame headers.
 */
package com.talrara.heqia.chat.controls.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrara.heqia.chat.HqChatConfig
import com.talrara.heqia.chat.R
import com.talrara.heqia.chat.controls.sound.HqChatSoundMeter
import com.melnoto.verifyutils.QhPermissionUtils
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class HqVoiceRecorderFragment : Fragment(), View.OnTouchListener {
    internal var FPnlRecord: FrameLayout? = null
    internal var FTvDesc: TextView? = null
    private var FListener: IQhSoundRecordEvent? = null

    private var FImgRcdVoice: ImageView? = null
    private var mSensor: HqChatSoundMeter? = null
    /**
     * Gate for ProcessRecord: 1 while idle, 2 while recording; only a successful start sets it to
     * 2.
     */
    private var flag = 1
    private val FHandler = Handler()
    /**
     * Passed both to the sound meter when recording starts and to the path builder when reporting,
     * so set it through SetSaveDir before the first press.
     */
    private var SaveDir = ""

    private val VoiceExt = ".aac"

    //录音时间
    private var startVoiceT: Long = 0
    private var endVoiceT: Long = 0

    /**
     * Millisecond start timestamp plus ".aac", so each take gets its own name unless two start
     * within the same millisecond.
     */
    private var voiceName: String? = null

    private val POLL_INTERVAL = 300
    private var FPnlOutline: LinearLayout? = null
    /**
     * Runs only between start and stop. Each tick reads the amplitude, caps it at 12 and
     * reschedules itself every 300 ms; for example, an amplitude of 20 becomes level 12.
     */
    private var mPollTask: Runnable = object : Runnable {
        override fun run() {
            val maxAmplitude = 12
            val amp = mSensor!!.amplitude.toInt()
            var tipLevel = amp / 1
            if (tipLevel > maxAmplitude)
                tipLevel = maxAmplitude
            ResizeOutline(tipLevel)
            FHandler.postDelayed(this, POLL_INTERVAL.toLong())
        }
    }

    /**
     * Set by sliding up or by ACTION_CANCEL, and cleared after it has been reported to a listener.
     */
    private var FIsCanceled: Boolean = false
    private var isTooShort: Boolean = false

    private var FHasAudioPermission: Boolean = false
    /**
     * The positive button opens this app's system details screen so the user can grant the
     * microphone there.
     */
    private fun AlertPermissionDenied() {
        val ab = AlertDialog.Builder(activity)
        ab.setTitle(R.string.sys_hint)
        ab.setMessage("没有获取到录音权限，不能进行语音录制！")
        ab.setCancelable(false)

        ab.setNegativeButton(R.string.close) { dialog, which -> dialog.dismiss() }

        ab.setPositiveButton(R.string.to_set) { dialog, which ->
            dialog.dismiss()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
        }
        ab.create().show()
    }

    /**
     * flag 1 means idle and 2 means recording, so DOWN only starts from idle and UP or CANCEL only
     * stops an active recording; repeated events cannot start or stop twice.
     */
    private  fun ProcessRecord(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN && flag == 1) {
            FImgRcdVoice!!.setImageResource(R.drawable.rcd_voice01)

            startVoiceT = System.currentTimeMillis()
            voiceName = startVoiceT.toString() + VoiceExt
            // If the meter throws IOException, flag stays 1, so no recording is considered active
            // and the next press tries again.
            try {
                start(SaveDir, voiceName!!)
                flag = 2
                FTvDesc!!.setText(R.string.slide_up_to_cancel)
            } catch (e: IOException) {
                AlertPermissionDenied()
            }

        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // getY is relative to the panel, so a negative value means the finger is above its top
            // edge; y = -10 gives 10 > 5, which marks the take for cancel. This branch does not
            // check flag.
            if (0 - event.getY() > 5) {
                FIsCanceled = true
                FTvDesc!!.setText(R.string.loosen_to_cancel)
            } else {
                FIsCanceled = false
                FTvDesc!!.setText(R.string.slide_up_to_cancel)
            }
        } else if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && flag == 2) {
            // The system cancelling the gesture is treated the same as the user sliding away.
            if (event.action == MotionEvent.ACTION_CANCEL) FIsCanceled = true
            FImgRcdVoice!!.setImageResource(R.drawable.rcd_voice)
            stop()
            endVoiceT = System.currentTimeMillis()
            flag = 1
            // Integer division into whole seconds: 999 ms gives 0 and is too short, while 1500 ms
            // gives 1 and is accepted. The listener still receives the exact milliseconds.
            val time = ((endVoiceT - startVoiceT)/1000).toInt()
            if (time < 1) {
                isTooShort = true
            }else
                isTooShort = false
            if (FListener != null) {
                FListener!!.OnRecordFinished(FIsCanceled, isTooShort, endVoiceT - startVoiceT, HqChatConfig.GetStoreChatResPath(SaveDir, "voice", voiceName!!))
                FIsCanceled = false
            }
            FTvDesc!!.setText(R.string.press_to_say)
        }
    }

    /**
     * Each denied entry shows the alert. A grant only records the flag; the press that triggered
     * the request was not processed, so the user has to press again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_AUDIO_PERMISSION) {
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    AlertPermissionDenied()
                } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    FHasAudioPermission = true
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_SETTING) {

        }
    }

    /**
     * Requires a listener to be set first. On API 23+ permission is rechecked on every touch, and
     * a press without it only requests it. Returning true keeps MOVE and UP coming to this view.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        FListener!!.OnTouchEventReached(event)
        if (Build.VERSION.SDK_INT >= 23) {
            FHasAudioPermission = QhPermissionUtils.HasPermission(activity, Manifest.permission.RECORD_AUDIO)
            if (!FHasAudioPermission) {
                if (event.action == MotionEvent.ACTION_DOWN)
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO_PERMISSION)
            } else {
                ProcessRecord(event)
            }
        } else {
            ProcessRecord(event)
        }
        return true
    }

    /**
     * 改变录音View的大小
     */
    private fun ResizeOutline(progressSize: Int) {
        val NormalSize = 110
        val EnlargeSize = 7

        val size = ((NormalSize + (progressSize - 1) * EnlargeSize) * getResources().getDisplayMetrics().density + 0.5f).toInt()
        val ll = FPnlOutline!!.layoutParams
        ll.width = size
        ll.height = size
        FPnlOutline!!.layoutParams = ll
    }

    private fun start(ppath: String, name: String) {
        mSensor!!.start(ppath, name)
        // The first amplitude read runs 50 ms after the meter starts; later reads follow
        // POLL_INTERVAL.
        FHandler.postDelayed(mPollTask, 50)
    }

    private fun stop() {
        // The poll is removed before the outline is reset, so a pending tick cannot enlarge it
        // again after the reset.
        FHandler.removeCallbacks(mPollTask)
        ResizeOutline(1)
        mSensor!!.stop()
    }

    fun SetSaveDir(saveDir: String) {
        this.SaveDir = saveDir
    }

    fun SetSoundEndListener(listener: IQhSoundRecordEvent) {
        FListener = listener
    }

    @Throws(IOException::class)
    fun getAmrDuration(file: File): Long {
        var duration = (-1).toLong()
        val packedSize = intArrayOf(12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0)
        var amrOffset = 6
        var read: Int
        var frameCount = 0
        var packedPos = -1
        val packedHeader = ByteArray(1)
        /** 读写方式 */
        val mode = "rw"
        val randomFile = RandomAccessFile(file, mode)

        try {
            val length = file.length()//文件的长度
            while (amrOffset <= length) {
                randomFile.seek(amrOffset.toLong())
                read = randomFile.read(packedHeader, 0, 1)
                if (read != 1) {
                    // 读不到帧头时按文件长度估算
                    duration = if (length > 0) {
                        ((length - 6) / 650)
                    } else {
                        0
                    }
                    break
                }
                // Bits 3 to 6 of the header byte give an index from 0 to 15 into packedSize. The
                // next header is that many bytes further on, plus one for the header itself.
                packedPos = (packedHeader[0].toInt() shr 3) and 0x0F
                amrOffset += packedSize[packedPos] + 1
                frameCount++
            }

            val secount = frameCount * 20L//帧数 * 20
            duration = secount + duration
            return duration
        } finally {
            randomFile.close()
        }
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.control_recorder_voice, container, false)
        FPnlRecord = view.findViewById(R.id.pnl_voice_chat) as FrameLayout
        FPnlOutline = view.findViewById(R.id.pnl_outline) as LinearLayout
        FImgRcdVoice = view.findViewById(R.id.img_rcd_voice) as ImageView
        FPnlRecord!!.isClickable = true
        FPnlRecord!!.setOnTouchListener(this)
        FPnlRecord!!.isLongClickable = true
        // The meter is only created here, so start and stop need the view to have been created
        // first.
        mSensor = HqChatSoundMeter()
        FTvDesc = view.findViewById(R.id.tv_desc) as TextView
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, finished recordings are no longer reported.
        FListener = null
    }

    interface IQhSoundRecordEvent {
        /**
         * fileName is built by HqChatConfig.GetStoreChatResPath from the save directory, "voice"
         * and the timestamped name.
         */
        fun OnRecordFinished(isCanceld: Boolean, isTooShort: Boolean, durationMS: Long, fileName: String)
        fun OnTouchEventReached(event: MotionEvent)
    }

    /**
     * Request codes that tell a return from the settings screen apart from a runtime permission
     * result.
     */
    internal val REQUEST_PERMISSION_SETTING = 100
    internal val REQ_AUDIO_PERMISSION = 101

    companion object {
        fun newInstance(): HqVoiceRecorderFragment {
            return HqVoiceRecorderFragment()
        }
    }
}
