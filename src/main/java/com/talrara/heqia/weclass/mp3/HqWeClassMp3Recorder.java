/*
 * Records audio into one MP3 file and tracks its status as IDLE, RECORDING, PAUSE or STOP, pushing
 * each change after construction to an optional status listener. startRecord attaches an error
 * handler, starts the recorder and sets RECORDING. resolvePause toggles between PAUSE and
 * RECORDING, and resolveStop sets STOP only while the recorder reports recording. A permission
 * message from the handler or an exception from start2 goes first to the error listener and then
 * to resolveError, which deletes the file at the save path. Volume and mute calls forward straight
 * to the recorder.
 */
package com.talrara.heqia.weclass.mp3;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.czt.mp3recorder.Mp3Recorder;
import com.czt.mp3recorder.StopListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Wraps an Mp3Recorder for one file and reports status and errors through optional callbacks. If
 * savePath is empty, no recorder is made. The volume and mute methods then return defaults or do
 * nothing, and startRecord throws NullPointerException.
 */
public final class HqWeClassMp3Recorder {
    /**
     * Fixed at construction. It is also the path that resolveError deletes after either kind of
     * failure.
     */
    private String FSaveAudioPath;
    /**
     * Null when the save path is empty. startRecord is the only method that does not check it
     * before use.
     */
    private Mp3Recorder FmRecorder;
    private Function1<? super RecordErr, Unit> OnRecordErr;
    private Function1<? super RecordStat, Unit> OnRecordStatChanged;
    /**
     * Starts as IDLE without notifying, since no listener can be set inside the constructor. Later
     * changes go through setCurrRecordStatus.
     */
    private RecordStat CurrRecordStatus;

    /**
     * NO_AUDIO_PERMISSION comes from the recorder's handler message, and EXCEPTION from anything
     * thrown while starting.
     */
    public enum RecordErr {
        NO_AUDIO_PERMISSION,
        EXCEPTION
    }

    /**
     * IDLE is only the initial value; no method sets it again.
     */
    public enum RecordStat {
        IDLE,
        RECORDING,
        PAUSE,
        STOP
    }

    public final Function1<RecordErr, Unit> getOnRecordErr() {
        return (Function1<RecordErr, Unit>) this.OnRecordErr;
    }

    public final void setOnRecordErr(Function1<? super RecordErr, Unit> listener) {
        this.OnRecordErr = listener;
    }

    public final Function1<RecordStat, Unit> getOnRecordStatChanged() {
        return (Function1<RecordStat, Unit>) this.OnRecordStatChanged;
    }

    public final void setOnRecordStatChanged(Function1<? super RecordStat, Unit> listener) {
        this.OnRecordStatChanged = listener;
    }

    public HqWeClassMp3Recorder(String savePath) {
        Intrinsics.checkParameterIsNotNull(savePath, "savePath");
        this.FSaveAudioPath = savePath;
        this.CurrRecordStatus = RecordStat.IDLE;
        InitRecorder();
    }

    private final void InitRecorder() {
        if (!TextUtils.isEmpty(this.FSaveAudioPath)) {
            this.FmRecorder = new Mp3Recorder(new File(this.FSaveAudioPath));
        }
    }

    /**
     * Assigns before notifying, so a listener that calls getCurrRecordStatus sees the new value.
     * The listener runs synchronously on the calling thread.
     */
    private final void setCurrRecordStatus(RecordStat recordStat) {
        this.CurrRecordStatus = recordStat;
        Function1<? super RecordStat, Unit> listener = this.OnRecordStatChanged;
        if (listener != null) {
            listener.invoke(recordStat);
        }
    }

    public final int GetVolume() {
        Mp3Recorder mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            return mp3Recorder.getVolume();
        }
        return 0;
    }

    public final boolean IsMute() {
        Mp3Recorder mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            return mp3Recorder.isMuted();
        }
        return false;
    }

    public final void Mute() {
        Mp3Recorder mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            mp3Recorder.mute();
        }
    }

    public final void UnMute() {
        Mp3Recorder mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            mp3Recorder.unmute();
        }
    }

    public final RecordStat getCurrRecordStatus() {
        return this.CurrRecordStatus;
    }

    /**
     * Always passes filePath to Mp3Recorder.deleteFile. Only when isRecording() is true does it call setStopListener(null), with no stop
     * callback. Status is left unchanged.
     */
    public final void resolveError(String filePath) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        Mp3Recorder.deleteFile(filePath);
        if (this.FmRecorder != null) {
            Mp3Recorder mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            if (mp3Recorder.isRecording()) {
                Mp3Recorder runningRecorder = this.FmRecorder;
                if (runningRecorder == null) {
                    Intrinsics.throwNpe();
                }
                runningRecorder.setStopListener((StopListener) null);
            }
        }
    }

    /**
     * Acts as a toggle. When isPaused() is true it calls setPaused(false) and reports RECORDING, otherwise
     * setPaused(true) and PAUSE. It does nothing without a recorder.
     */
    public final void resolvePause() {
        if (this.FmRecorder != null) {
            Mp3Recorder mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            if (mp3Recorder.isPaused()) {
                Mp3Recorder resumeRecorder = this.FmRecorder;
                if (resumeRecorder == null) {
                    Intrinsics.throwNpe();
                }
                resumeRecorder.setPaused(false);
                // Status changes only after the recorder's paused flag has been flipped, so
                // listeners see a consistent pair.
                setCurrRecordStatus(RecordStat.RECORDING);
                return;
            }
            Mp3Recorder pauseRecorder = this.FmRecorder;
            if (pauseRecorder == null) {
                Intrinsics.throwNpe();
            }
            pauseRecorder.setPaused(true);
            setCurrRecordStatus(RecordStat.PAUSE);
        }
    }

    /**
     * callBack must be non-null even when nothing is recording. It is only attached here, and STOP
     * is reported straight away without waiting for it.
     */
    public final void resolveStop(StopListener callBack) {
        Intrinsics.checkParameterIsNotNull(callBack, "callBack");
        if (this.FmRecorder != null) {
            Mp3Recorder mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            // Acts only when isRecording() is true. Otherwise the status stays unchanged and callBack is
            // never called.
            if (mp3Recorder.isRecording()) {
                Mp3Recorder unpauseRecorder = this.FmRecorder;
                if (unpauseRecorder == null) {
                    Intrinsics.throwNpe();
                }
                // setPaused(false) runs before setStopListener(callBack), so a paused recorder is switched back the same
                // way resolvePause resumes it before stopping.
                unpauseRecorder.setPaused(false);
                Mp3Recorder stopRecorder = this.FmRecorder;
                if (stopRecorder == null) {
                    Intrinsics.throwNpe();
                }
                stopRecorder.setStopListener(callBack);
                setCurrRecordStatus(RecordStat.STOP);
            }
        }
    }

    /**
     * With no recorder this throws NullPointerException before the handler is set and outside the
     * try block, so the error listener is not called.
     */
    public final void startRecord() {
        Mp3Recorder mp3Recorder = this.FmRecorder;
        if (mp3Recorder == null) {
            Intrinsics.throwNpe();
        }
        // Created with no Looper argument, so it binds to the calling thread, and that thread must
        // have a Looper or construction throws.
        mp3Recorder.setHandler(new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // message 22 is reported as missing audio permission
                if (message != null && message.what == 22) {
                    Function1<RecordErr, Unit> onRecordErr = HqWeClassMp3Recorder.this.getOnRecordErr();
                    if (onRecordErr != null) {
                        onRecordErr.invoke(RecordErr.NO_AUDIO_PERMISSION);
                    }
                    // The status is left alone, so it can stay RECORDING after a permission
                    // failure.
                    HqWeClassMp3Recorder.this.resolveError(HqWeClassMp3Recorder.this.FSaveAudioPath);
                }
            }
        });
        try {
            Mp3Recorder startingRecorder = this.FmRecorder;
            if (startingRecorder == null) {
                Intrinsics.throwNpe();
            }
            startingRecorder.start2();
            // Reached only if start2 returns normally; otherwise the status keeps its previous
            // value, IDLE on a first call.
            setCurrRecordStatus(RecordStat.RECORDING);
        } catch (Exception e) {
            e.printStackTrace();
            // The listener hears the error before the file at the save path is deleted.
            Function1<? super RecordErr, Unit> listener = this.OnRecordErr;
            if (listener != null) {
                listener.invoke(RecordErr.EXCEPTION);
            }
            resolveError(this.FSaveAudioPath);
        }
    }
}
