/*
 * Plays back a note file, replaying each page's pen strokes on a read-only drawing board in step
 * with the page's audio or, on silent pages, a fixed page time. onResume loads the file and calls
 * StartPlay, which prepares the page's player and seek bar and starts a repeating timer. Each tick
 * runs UpdateProgress on the UI thread to move the time display and call DrawLine. A page ends
 * when the player reports a stop or a silent page's counter passes DEFAULT_PAGETIME;
 * ProcessPlayEnd then loads the next page in one-by-one mode or resets the controls. The flags
 * FPlayEnd, FIsPaused and FSeekBarTouch coordinate timer, player callbacks, play button and seek
 * bar.
 */
package com.talrara.heqia.weclass

import android.app.Activity
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.talrara.hqcommon.HqBaseActivity
import com.e.a.RadioPlayer
import com.e.a.RadioPlayerListener
import com.melnoto.fileutils.QhDateUtils
import com.melnoto.qhnote.Base.QhNoteResType
import com.melnoto.qhnote.Bean.QhNoteFile
import com.melnoto.qhnote.Bean.QhNotePage
import com.melnoto.qhnote.Common.QhNoteConst
import com.melnoto.qhnote.Control.QhNoteDrawingBoard
import com.melnoto.qhnote.Control.QhSimpleDraweeBoard
import com.melnoto.runtime.util.QhTimerTaskMgr

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The activity is its own player listener and timer listener, so player callbacks and timer ticks
 * arrive in the override methods at the end of the class.
 */
class HqWeClassPlayActivity : HqBaseActivity(), RadioPlayerListener,
        QhTimerTaskMgr.IQhTimerTaskListener {

    internal var FImagePlayBtn: ImageView? = null
    private var FTvStartTime: TextView? = null
    private var FTvEndTime: TextView? = null
    private var FSeekBar: SeekBar? = null
    private var FDrwBoardWithBgImg: QhSimpleDraweeBoard? = null
    private var FDrwBoard: QhNoteDrawingBoard? = null
    /**
     * Position across the whole file: the summed length of FPassedPages plus the time reached
     * within the current page; it is written to the seek bar on each tick.
     */
    private var FCurrTotalPlayTime: Long = 0
    private var FTimerTask: QhTimerTaskMgr? = null
    /**
     * Both cursors are reset by InitDrawBoard and advance only inside DrawLine, so each tick
     * continues drawing where the previous one stopped.
     */
    private var FDrawLineIndex: Int = 0     // 每个页面划线的初始index
    private var FDrawPointIndex: Int = 0    // 每行划线的点的初始index
    internal var FCurrentPage: QhNotePage? = null
    /**
     * Pages counted as already played; their summed length is the starting offset of the current
     * page. GetSeekToPageRate rebuilds it and ProcessPlayEnd appends to it.
     */
    internal var FPassedPages: MutableList<QhNotePage> = ArrayList()
    private var FPlayer: RadioPlayer? = null            // 声音播放器
    private var FCurrPageAudioFilePath = ""             // 页面的声音路径
    internal var FCurPagePlayedTime: Long = 0           // 当前播放的页面的当前进度
    /**
     * Pause flag for silent pages; it is also set when an audio page is paused, and for audio
     * pages only onRadioPlayerPlaybackStarted clears it, which holds UpdateProgress back until the
     * player reports playback.
     */
    private var FIsPaused = false
    private var FDestroyed = false
    /**
     * Lets onResume load the file and start playback only once.
     */
    private var FIsFirstTime = true
    /**
     * Set only when onPause itself paused playback, so onResume resumes only in that case.
     */
    private var FPausedByLeave = false
    internal var FIsCurrPageHasAudio = false
    /**
     * True while the user drags the seek bar; it freezes UpdateProgress and keeps
     * onRadioPlayerStopped from ending the page.
     */
    internal var FSeekBarTouch = false
    internal var FIsOneByOnePlayMode = true             // 一页一页的播放模式
    internal var FNoteFile: QhNoteFile? = null

    // 如果一页没有语音，则默认播放一页的时间
    private val DEFAULT_PAGETIME = 1000000              // 一页默认的播放时间
    /**
     * Added to a silent page's counter on every tick, while the timer itself is constructed with
     * UPDATE_INTERVAL / 1000, that is 30.
     */
    private val UPDATE_INTERVAL = 30 * 1000             // 更新时间线的间隔

    /**
     * Starts true so the first click of the play button starts playback; StartPlay's delayed block
     * and the next-page path of ProcessPlayEnd set it back to false.
     */
    internal var FPlayEnd = true                        // 标识整个教案播放结束了

    /**
     * Returns false and leaves the current page unchanged when GetNextPage finds nothing after it;
     * otherwise clears the board and prepares the new page's audio.
     */
    private fun ChangeToNextPage(): Boolean {
        var result = false

        val nextPage = FNoteFile!!.GetNextPage(FCurrentPage!!.guid)
        if (nextPage != null) {
            FCurrentPage = nextPage
            LoadCurrPageData()
            result = true
        }
        return result
    }

    /**
     * 回放当前页面的划线数据
     */
    private fun DrawLine(curMills: Int) {

        Log.e("HqWeClassPlayActivity","drawLine curMills:"+curMills)


        // An empty board, as left by InitDrawBoard, gets a fresh page carrying only the current
        // page's background image and colour, so strokes are replayed onto a blank copy.
        if (FDrwBoard!!.page == null) {
            val page = QhNotePage(FCurrentPage!!.noteFile)
            // 设置页面的数据
            if (FCurrentPage!!.getBackImageRes() != null) {
                page.SetBackImage(FCurrentPage!!.getBackImageRes().guid)
            }
            page.setBackColor(FCurrentPage!!.getBackColor())
            // 设置页面
            FDrwBoardWithBgImg!!.SetPage(page)
        }


        Log.e("HqWeClassPlayActivity","drawLine FDrawLineIndex:"+FDrawLineIndex)
        // Strokes before FDrawLineIndex are already on the board and are skipped; the whole pass
        // ends at the first stroke whose startTime is still later than curMills.
        for (i in 0 .. FCurrentPage!!.lines.size - 1) {
            if (i >= FDrawLineIndex) {
                val line = FCurrentPage!!.lines!![i]
                Log.e("HqWeClassPlayActivity","line StartTime :"+line.startTime +"curMills:"+curMills)
                // 总时间小于该划线的开始时间，不予执行
                if (curMills < line.startTime) {
                    return
                }
                // 正常划线
                FDrwBoard!!.setPenColor(line.getColor())
                FDrwBoard!!.setPenSizeLevel(line.getSizeLevel())

                // Points are drawn in order from FDrawPointIndex: each drawn point advances the
                // cursor so the next j matches, and the loop stops at the first point still ahead.
                // E.g. startTime 1000, avgPointTime 20 and curMills 1050 draw points 0 to 2 (times
                // 1000, 1020, 1040) and stop at point 3 (1060).
                for (j in 0 .. line.points.size - 1) {

                    Log.e("HqWeClassPlayActivity","FDrawPointIndex :" +FDrawPointIndex)
                    if (j < FDrawPointIndex) {
                        continue
                    } else if (j == FDrawPointIndex) {

                        Log.e("HqWeClassPlayActivity","j :" +j)
                        val curPoint = line.points!![j]
                        val pointTime = line.startTime + line.avgPointTime * j
                        Log.e("HqWeClassPlayActivity","pointTime :" +pointTime)

                        if (curMills < pointTime) {
                            break
                        }
                        Log.e("HqWeClassPlayActivity","draw point j :" +j)
                        val event: MotionEvent
                        // 转化坐标,为UI线程
                        when (j) {
                            0 -> {  //MotionEvent.ACTION_DOWN
                                // 判断转化后的坐标
                                if (FDrwBoard!!.isConverted) {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_DOWN, FDrwBoard!!.ToDrawBoardY(curPoint.Y), (FDrwBoard!!.GetHeight() - FDrwBoard!!.ToDrawBoardX(curPoint.X)).toFloat(), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                } else {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_DOWN, FDrwBoard!!.ToDrawBoardX(curPoint.X), FDrwBoard!!.ToDrawBoardY(curPoint.Y), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                }
                                FDrwBoard!!.HandleTouchEvent(event, line.penType)
                            }
                            line.points.size - 1 -> {  //MotionEvent.ACTION_UP
                                // 判断转化后的坐标
                                if (FDrwBoard!!.isConverted) {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_UP, FDrwBoard!!.ToDrawBoardY(curPoint.Y), (FDrwBoard!!.GetHeight() - FDrwBoard!!.ToDrawBoardX(curPoint.X)).toFloat(), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                } else {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_UP, FDrwBoard!!.ToDrawBoardX(curPoint.X), FDrwBoard!!.ToDrawBoardY(curPoint.Y), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                }
                                FDrwBoard!!.HandleTouchEvent(event, line.penType)
                            }
                            else -> {               //MotionEvent.ACTION_MOVE
                                // 判断转化后的坐标
                                if (FDrwBoard!!.isConverted) {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_MOVE, FDrwBoard!!.ToDrawBoardY(curPoint.Y), (FDrwBoard!!.GetHeight() - FDrwBoard!!.ToDrawBoardX(curPoint.X)).toFloat(), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                } else {
                                    event = MotionEvent.obtain(
                                            0, 0, MotionEvent.ACTION_MOVE, FDrwBoard!!.ToDrawBoardX(curPoint.X), FDrwBoard!!.ToDrawBoardY(curPoint.Y), curPoint.P, 0f, 0, 0f, 0f, 0, 0)
                                }
                                FDrwBoard!!.HandleTouchEvent(event, line.penType)
                            }
                        }
                        FDrawPointIndex++
                    }
                }

                // 进行下个line的回放
                if (curMills > line.startTime + line.duration) {
                    FDrawLineIndex++
                    FDrawPointIndex = 0
                }
            }
        }
    }

    /**
     * 获得播放过的页面的总播放时长
     */
    private fun GetPassedPagesDuration(): Int {
        // A silent page counts DEFAULT_PAGETIME and an audio page its duration times 1000, the
        // same rule as GetSeekToPageRate and GetWholeFileDuration, so the three sums agree.
        var result = 0
        for (page in FPassedPages) {
            if (page != null) {
                if (TextUtils.isEmpty(page.noteAudioResId)) {
                    result += DEFAULT_PAGETIME
                } else {
                    result += page.duration * 1000
                }
            }
        }
        return result
    }

    /**
     * 根据要跳转到的播放进度，返回相应最接近的页面guid，和跳转到页面的历史时长
     */
    internal fun GetSeekToPageRate(progress: Int): Array<String>? {
        // FPassedPages is rebuilt from scratch so that after a seek GetPassedPagesDuration matches
        // the chosen page.
        FPassedPages.clear()
        val info = arrayOf("", "")
        var totalDuration = 0
        for (page in FNoteFile!!.GetPages()) {
            if (page == null) continue
            val pageEnd: Int
            if (TextUtils.isEmpty(page.noteAudioResId)) {
                pageEnd = totalDuration + DEFAULT_PAGETIME
            } else {
                pageEnd = totalDuration + page.duration * 1000
            }
            // Pages ending strictly before progress are passed; the first page ending at or after
            // it is chosen. E.g. an audio page of duration 10 then a silent page, progress 15000:
            // the first ends at 10000 and is passed, the second ends at 1010000, giving its guid
            // and offset "5000".
            if (pageEnd < progress) {
                FPassedPages.add(page)
                totalDuration = pageEnd
                continue
            } else {
                info[0] = page.guid
                info[1] = (progress - totalDuration).toString()
                return info
            }
        }
        // Reached only when every page ends before progress or the file yields no pages.
        return null
    }

    /**
     * 获得该文件总的播放时长
     */
    private fun GetWholeFileDuration(): Int {
        // Used as the seek bar maximum in one-by-one mode, so seek bar positions map directly onto
        // GetSeekToPageRate.
        var total = 0
        for (page in FNoteFile!!.GetPages()) {
            if (page != null) {
                if (TextUtils.isEmpty(page.noteAudioResId)) {
                    total += DEFAULT_PAGETIME
                } else {
                    total += page.duration * 1000
                }
            }
        }
        return total
    }

    private fun InitControls() {
        // 初始化界面控件
        FImagePlayBtn = findViewById(R.id.img_play) as ImageView
        FSeekBar = findViewById(R.id.seekBar) as SeekBar
        FTvStartTime = findViewById(R.id.tv_startTime) as TextView
        FTvEndTime = findViewById(R.id.tv_endTime) as TextView
        FDrwBoardWithBgImg = findViewById(R.id.drawboard) as QhSimpleDraweeBoard
        FDrwBoard = FDrwBoardWithBgImg!!.GetDrawingBoard()
        // The board only shows replayed strokes: user input, click-through, clicks and the cursor
        // are all turned off.
        FDrwBoard!!.isClickThrough = false
        FDrwBoard!!.setIsUserEnable(false)
        FDrwBoard!!.isClickable = false
        FDrwBoard!!.setFocusableInTouchMode(true)
        FDrwBoard!!.setPenSizeUnit(QhNoteConst.PEN_SIZE_UNIT)
        FDrwBoard!!.setDisplayCursor(false)
        val metrics = DisplayMetrics()
        val wm = this.windowManager
        wm.defaultDisplay.getMetrics(metrics)
        FDrwBoard!!.setDensity(metrics.density)

        // 初始化抽象计时器
        FTimerTask = QhTimerTaskMgr(this, UPDATE_INTERVAL / 1000)
        // 初始化事件
        InitEvent()
    }

    /**
     * 初始化仪表盘
     */
    private fun InitDashBoard() {
        // 初始化仪表盘
        if (FIsOneByOnePlayMode) {        // 一页页播放-获取整个文件的时长总和
            val totalDuration = GetWholeFileDuration()
            FSeekBar!!.max = totalDuration
            FTvEndTime!!.text = QhDateUtils.formatTime((totalDuration / 1000).toLong())
        } else {
            if (FIsCurrPageHasAudio) {      // 该页有声音
                // FPlayer must exist here; StartPlay calls LoadCurrPageData first, and on the UI
                // thread the runOnUiThread block in PrepareCurrPageAudio runs at once.
                FSeekBar!!.max = FPlayer!!.duration.toInt()
                FTvEndTime!!.text = QhDateUtils.formatTime(FPlayer!!.duration / 1000)
            } else {                        // 该页无声音
                FSeekBar!!.max = DEFAULT_PAGETIME
                FTvEndTime!!.text = QhDateUtils.formatTime((DEFAULT_PAGETIME / 1000).toLong())
            }
        }
    }

    /**
     * Clearing the board's page makes the next DrawLine build a blank page and replay every stroke
     * from the start up to the current time, which is how seeks redraw the board.
     */
    private fun InitDrawBoard() {
        FDrawLineIndex = 0
        FDrawPointIndex = 0
        FDrwBoardWithBgImg!!.SetPage(null)
    }

    /**
     * 初始化事件
     */
    private fun InitEvent() {

        // Play button
        FImagePlayBtn!!.setOnClickListener {
            // The button has three states: after the end it restarts playback, from the first page
            // in one-by-one mode; when paused it resumes; otherwise it pauses.
            if (FPlayEnd) {
                // 开始播放
                if (FIsOneByOnePlayMode) {
                    FCurrentPage = FNoteFile!!.GetFirstPage()
                }
                StartPlay()
            } else if (IsPaused()) {
                FImagePlayBtn!!.setImageResource(R.mipmap.note_stopplay_single)
                if (FIsCurrPageHasAudio) {
                    // Resuming an audio page only unpauses the player; FIsPaused stays set until
                    // onRadioPlayerPlaybackStarted clears it.
                    FPlayer!!.isPaused = false
                } else
                    FIsPaused = false
            } else {
                FIsPaused = true
                FImagePlayBtn!!.setImageResource(R.mipmap.note_play_single)
                if (FIsCurrPageHasAudio) {
                    FPlayer!!.isPaused = true
                }
            }
        }

        // Seekbar event handler.
        FSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // 用户拖动进度条发生变化时
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, b: Boolean) {
            }

            // 用户开始拖动进度条时的处理
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                FSeekBarTouch = true
            }

            // 用户停止拖动进度条时的处理
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // 闪念笔记-跳转到指定位置播放
                StopTimeTask()
                // The timer stays stopped until the seek target is set up, and remains stopped
                // when GetSeekToPageRate returns null.
                if (FIsOneByOnePlayMode) {
                    val seekResultArray = GetSeekToPageRate(seekBar.progress)
                    if (seekResultArray != null) {
                        val pageGuid = seekResultArray[0]
                        val seekTime = Integer.parseInt(seekResultArray[1])
                        // Within the same page only the position changes; FPassedPages was already
                        // rebuilt by GetSeekToPageRate.
                        if (pageGuid == FCurrentPage!!.guid) {       // 当前页播放
                            SeekToPosition(seekTime)
                            StartTimeTask()
                        } else {                                    // 新的页播放
                            // The old audio is stopped while FSeekBarTouch is still true, so
                            // onRadioPlayerStopped does not run ProcessPlayEnd for it.
                            StopAudio()
                            FCurrentPage = FNoteFile!!.GetPageByGuid(pageGuid)
                            PrepareCurrPageAudio()
                            if (FIsCurrPageHasAudio) {
                                StartAudio { StartTimeTask() }
                            } else {
                                StartTimeTask()
                            }
                            // The seek comes after the start, so a silent page gets its
                            // FCurPagePlayedTime set and an audio page is moved within the freshly
                            // started player.
                            SeekToPosition(seekTime)
                        }
                    }
                } else {
                    SeekToPosition(seekBar.progress)
                    StartTimeTask()
                }
                // For audio pages the flag stays set until onRadioPlayerPlaybackStarted clears it.
                if (!FIsCurrPageHasAudio)
                    FSeekBarTouch = false

            }
        })
    }

    /**
     * 初始化教案的显示数据，初始化第一个页面
     */
    private fun InitWeClassData(): Boolean {
        var result = false

        val filePath = intent.getStringExtra("filePath")
        FIsOneByOnePlayMode = intent.getBooleanExtra("onebyone", true)
        FNoteFile = QhNoteFile.FromFile(filePath)
        // On a load failure or an empty file the activity reports RESULT_CANCELED and closes after
        // one second; returning false keeps onResume from starting playback.
        if (FNoteFile == null) {
            Toast.makeText(this, R.string.toast_loadfilefail, Toast.LENGTH_LONG).show()
            setResult(Activity.RESULT_CANCELED)
            fHandler!!.postDelayed({   // 延时1s
                finish()
            }, 1000)

        } else if (FNoteFile!!.GetPageCount() == 0) {
            Toast.makeText(this, R.string.note_file_not_found, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_CANCELED)
            fHandler!!.postDelayed({   // 延时1s
                finish()
            }, 1000)

        } else {
            var pageGuid  = intent.getStringExtra("pageGuid")
            // A pageGuid is used only outside one-by-one mode; a missing one falls back to the
            // first page.
            if (FIsOneByOnePlayMode || TextUtils.isEmpty(pageGuid)) {
                // 一页页播放
                FCurrentPage = FNoteFile!!.GetFirstPage()
            } else {
                FCurrentPage = FNoteFile!!.GetPageByGuid(pageGuid)
            }

            var title = intent.getStringExtra("title")
            // Without a title extra the title comes from the file's metadata.
            if (TextUtils.isEmpty(title)) {
                val noteMeta = FNoteFile!!.GetMeta()
                title = noteMeta.title
            }
            (findViewById(R.id.tv_title) as TextView).text = title
            result = true
        }
        return result
    }

    /**
     * Pause state comes from the player on audio pages and from FIsPaused on silent ones.
     */
    private fun IsPaused(): Boolean {
        return if (FIsCurrPageHasAudio) {
            FPlayer!!.isPaused
        } else
            FIsPaused
    }

    /**
     * 加载当前页面的数据
     * 初始化画板的数据，准备播放音频资源
     */
    private fun LoadCurrPageData() {
        // A null current page leaves board and audio untouched.
        if (FCurrentPage != null) {
            // 初始化画板的数据
            InitDrawBoard()
            // 准备播放音频资源
            PrepareCurrPageAudio()
        }
    }

    /**
     * Sets FIsCurrPageHasAudio from the current page and, for audio pages, writes the audio to a
     * file and replaces the player with one prepared on it.
     */
    internal fun PrepareCurrPageAudio() {
        // 准备播放音频资源
        if (FCurrentPage != null) {
            val audioResId = FCurrentPage!!.noteAudioResId
            if (TextUtils.isEmpty(audioResId)) {    // 该页无语音
                FIsCurrPageHasAudio = false
            } else {                                // 该页有语音
                FIsCurrPageHasAudio = true
                val res = FNoteFile!!.GetResByGuid(audioResId)
                // Only an Audio resource is written out; its bytes overwrite a single
                // tempAudio.mp3 in the external cache, so every page reuses the same file.
                if (res!!.type == QhNoteResType.Audio) {
                    try {
                        // 获得二进制流数据
                        val audioData = res.ToBytes()
                        // 写入文件，用于播放器播放
                        val audiofile = this.externalCacheDir.absolutePath + "/tempAudio.mp3"
                        val file = File(audiofile)
                        FileOutputStream(file).use { fos ->
                            fos.write(audioData)
                            fos.flush()
                        }
                        FCurrPageAudioFilePath = file.path
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // On a write failure the page is treated as silent and no new player is
                        // created.
                        FIsCurrPageHasAudio = false
                        return
                    }

                }

                // 播放器转至主线程处理
                runOnUiThread {
                    if (FPlayer != null) {
                        StopAudio()
                    }
                    FPlayer = RadioPlayer()
                    FPlayer!!.setDataSource(FCurrPageAudioFilePath)
                    // 播放器状态设置监听事件
                    FPlayer!!.setListener(this@HqWeClassPlayActivity)
                    FPlayer!!.prepare()
                }
            }
        }
    }

    /**
     * Runs when a page finishes, from onRadioPlayerStopped or from UpdateProgress for silent
     * pages; both reach it on the UI thread.
     */
    private fun ProcessPlayEnd() {
        // 处理播放结束的情况
        // 停掉播放器的语音
        if (FIsCurrPageHasAudio) {
            StopAudio()
            StopTimeTask()
        }
        FPlayEnd = true
        FCurPagePlayedTime = 0

        // The contains check keeps a page from being counted twice in GetPassedPagesDuration.
        if (!FPassedPages.contains(FCurrentPage))
            FPassedPages.add(FCurrentPage!!)

        if (FIsOneByOnePlayMode) {
            // Advances while fewer pages have passed than the file holds; with 3 pages, the end of
            // the third makes the sizes equal and falls through to the reset below. The method
            // returns here whether or not a next page was found.
            if (FNoteFile!!.GetPageCount() != FPassedPages.size) {
                if (ChangeToNextPage()) {
                    FPlayEnd = false
                    if (FIsCurrPageHasAudio) {
                        StartAudio { StartTimeTask() }
                    } else {
                        StartTimeTask()
                    }
                }
                return
            }
        }

        // 计时器停掉
        StopTimeTask()
        // 播放开始键的背景图
        FImagePlayBtn!!.setImageResource(R.mipmap.note_play_single)
        // 开始时间重置为00：00
        FTvStartTime!!.text = "00:00"
        // 一个页面播放结束
        FSeekBar!!.progress = FSeekBar!!.max
    }

    /**
     * msec is relative to the current page; clearing the board makes the following ticks redraw
     * every stroke up to the new position.
     */
    internal fun SeekToPosition(msec: Int) {
        // 跳到页面的指定位置播放
        // 初始画板，定位到画板的指定划线位置
        InitDrawBoard()
        if (FIsCurrPageHasAudio)
            FPlayer!!.seekTo(msec)
        else
            FCurPagePlayedTime = msec.toLong()
    }

    /**
     * The callback runs only if start() returns normally; on IOException it is skipped, so the
     * timer is not started.
     */
    internal fun StartAudio(callback: (() -> Unit)?) {
        // 从播放器开始播放
        try {
            FPlayer!!.start()
            if (callback != null) {
                callback()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Page data and dashboard are set up at once, while starting audio and timer is posted 200 ms
     * later; FPassedPages is cleared in that block so totals start from zero.
     */
    private fun StartPlay() {
        LoadCurrPageData()
        // 初始化仪表盘
        InitDashBoard()
        // 延迟200ms后开始播放
        fHandler!!.postDelayed({
            // 播放结束为false
            FPlayEnd = false
            // 更改图标状态
            FImagePlayBtn!!.setImageResource(R.mipmap.note_stopplay_single)

            FPassedPages.clear()

            if (FIsCurrPageHasAudio) {
                // 开始播放
                StartAudio { StartTimeTask() }
            } else {
                StartTimeTask()
            }
            FCurPagePlayedTime = 0
        }, 200)
    }

    internal fun StartTimeTask() {
        // 开始计时
        FTimerTask!!.start()
    }

    internal fun StopAudio() {
        if (FPlayer != null) {
            FPlayer!!.stop()
        }
    }

    internal fun StopTimeTask() {
        // 停止计时
        FTimerTask!!.stopNow()
    }

    /**
     * 更新显示的时间
     */
    private fun UpdateProgress() {
        // Audio pages read their position from the player; silent pages advance a counter by
        // UPDATE_INTERVAL per tick.
        if (FIsCurrPageHasAudio) {
            if (!FPlayEnd && FPlayer != null && !FIsPaused && !FSeekBarTouch) {
                FCurrTotalPlayTime = GetPassedPagesDuration() + FPlayer!!.position()
                // A zero total, with nothing passed and nothing played yet, skips the update.
                if (FCurrTotalPlayTime > 0) {
                    FTvStartTime!!.text = QhDateUtils.formatTime(FCurrTotalPlayTime / 1000)
                    // 直接获取播放器的播放进度
                    FSeekBar!!.progress = FCurrTotalPlayTime.toInt()
                    // 划线回放进度
                    // the player's position is in ms already, as the strokes' times are
                    DrawLine(FPlayer!!.position().toInt())
                }
            }
        } else {
            if (!FPlayEnd && !FIsPaused && !FSeekBarTouch) {
                FCurPagePlayedTime += UPDATE_INTERVAL.toLong()
                FCurrTotalPlayTime = FCurPagePlayedTime + GetPassedPagesDuration()
                if (FCurrTotalPlayTime > 0) {
                    FTvStartTime!!.text = QhDateUtils.formatTime(FCurrTotalPlayTime / 1000)
                    FSeekBar!!.progress = FCurrTotalPlayTime.toInt()
                    // 划线回放进度
                    // the page time is in ms already, as the strokes' times are
                    val curMills = FCurPagePlayedTime.toInt()
                    DrawLine(curMills)
                    // Past the default page time the silent page is finished and handed to
                    // ProcessPlayEnd.
                    if (FCurPagePlayedTime > DEFAULT_PAGETIME) {
                        ProcessPlayEnd()
                    }
                }
            }
        }
    }

    /**
     * InitControls must follow setContentView, as it looks up views from this layout.
     */
    override fun SetContentView() {
        setContentView(R.layout.activity_weclass_play)
        // 初始化顶部actionbar
        SetupActionbar(R.id.toolbar)
        // 初始化需要的控件
        InitControls()
    }

    /**
     * Ticks are moved to the UI thread because UpdateProgress updates views and may call
     * ProcessPlayEnd.
     */
    override fun executeTimerTask() {
        runOnUiThread { UpdateProgress() }
    }


    /**
     * Leaving by the back key reports RESULT_OK to the caller.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // 页面回收时关闭计时器
        // stop Timer.
        StopTimeTask()

        if (!FPlayEnd)
            StopAudio()//停止播放录音

        // FDestroyed keeps a later onRadioPlayerStopped callback from running ProcessPlayEnd on
        // this destroyed activity.
        FDestroyed = true

        FPassedPages.clear()

        if (FDrwBoardWithBgImg != null) {
            FDrwBoardWithBgImg!!.dispose()
        }
        System.gc()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Pausing goes through the play button's click handler so icon and flags change as for a
        // user pause.
        if (!FPlayEnd && !IsPaused()) {
            FPausedByLeave = true
            FImagePlayBtn!!.performClick()
        }
    }

    override fun onRadioPlayerBuffering(player: RadioPlayer) {

    }

    /**
     * After a player error the play button is disabled; nothing in this class enables it again.
     */
    override fun onRadioPlayerError(player: RadioPlayer) {
        runOnUiThread {
            FPlayEnd = true
            FImagePlayBtn!!.isEnabled = false
            StopTimeTask()
        }
    }

    /**
     * Clearing FIsPaused and FSeekBarTouch here lets UpdateProgress run again after a resume or a
     * seek on an audio page.
     */
    override fun onRadioPlayerPlaybackStarted(player: RadioPlayer) {
        runOnUiThread {
            FPlayEnd = false
            FImagePlayBtn!!.setImageResource(R.mipmap.note_stopplay_single)
            if (FIsPaused)
                FIsPaused = false
            if (FSeekBarTouch)
                FSeekBarTouch = false
        }
    }

    override fun onRadioPlayerStopped(player: RadioPlayer) {
        runOnUiThread {
            // A stop during seeking or after destruction is not treated as the end of the page.
            if (!FDestroyed && !FSeekBarTouch) {
                ProcessPlayEnd()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume starts playback only if loading succeeded; FIsFirstTime is cleared
        // either way.
        if (FIsFirstTime) {
            if (InitWeClassData()) {
                StartPlay()
            }
            FIsFirstTime = false
        } else {
            // On later resumes the play button is pressed again to undo the pause made in onPause, if any.
            if (FPausedByLeave) {
                FPausedByLeave = false
                FImagePlayBtn!!.performClick()
            }
        }
    }
}
