package com.talrara.heqia.weclass.mp3;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.czt.mp3recorder.c_2;
import com.shuyu.waveview.a_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Wraps a c_2 recorder for one file and reports status and errors through optional callbacks. If
 * savePath is empty, no recorder is made. The volume and mute methods then return defaults or do
 * nothing, and startRecord throws NullPointerException.
 */
public final class HqWeClassMp3Recorder {
    private String FSaveAudioPath;
    private c_2 FmRecorder;
    private Function1<? super RecordErr, Unit> OnRecordErr;
    private Function1<? super RecordStat, Unit> OnRecordStatChanged;
    private RecordStat CurrRecordStatus;

    public enum RecordErr {
        NO_AUDIO_PERMISSION,
        EXCEPTION
    }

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
            this.FmRecorder = new c_2(new File(this.FSaveAudioPath));
        }
    }

    /**
     * Every status change goes through here, so the listener is invoked synchronously with each
     * new status.
     */
    private final void setCurrRecordStatus(RecordStat recordStat) {
        this.CurrRecordStatus = recordStat;
        Function1<? super RecordStat, Unit> listener = this.OnRecordStatChanged;
        if (listener != null) {
            listener.invoke(recordStat);
        }
    }

    public final int GetVolume() {
        c_2 mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            return mp3Recorder.e();
        }
        return 0;
    }

    public final boolean IsMute() {
        c_2 mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            return mp3Recorder.d();
        }
        return false;
    }

    public final void Mute() {
        c_2 mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            mp3Recorder.b();
        }
    }

    public final void UnMute() {
        c_2 mp3Recorder = this.FmRecorder;
        if (mp3Recorder != null) {
            mp3Recorder.c();
        }
    }

    public final RecordStat getCurrRecordStatus() {
        return this.CurrRecordStatus;
    }

    /**
     * Always passes filePath to a_2.a. Only when f() is true does it call a(null), with no stop
     * callback. Status is left unchanged.
     */
    public final void resolveError(String filePath) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        a_2.a(filePath);
        if (this.FmRecorder != null) {
            c_2 mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            if (mp3Recorder.f()) {
                c_2 runningRecorder = this.FmRecorder;
                if (runningRecorder == null) {
                    Intrinsics.throwNpe();
                }
                runningRecorder.a((com.czt.mp3recorder.b_2) null);
            }
        }
    }

    /**
     * Acts as a toggle. When g() is true it calls a(false) and reports RECORDING, otherwise
     * a(true) and PAUSE. It does nothing without a recorder.
     */
    public final void resolvePause() {
        if (this.FmRecorder != null) {
            c_2 mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            if (mp3Recorder.g()) {
                c_2 resumeRecorder = this.FmRecorder;
                if (resumeRecorder == null) {
                    Intrinsics.throwNpe();
                }
                resumeRecorder.a(false);
                setCurrRecordStatus(RecordStat.RECORDING);
                return;
            }
            c_2 pauseRecorder = this.FmRecorder;
            if (pauseRecorder == null) {
                Intrinsics.throwNpe();
            }
            pauseRecorder.a(true);
            setCurrRecordStatus(RecordStat.PAUSE);
        }
    }

    public final void resolveStop(com.czt.mp3recorder.b_2 callBack) {
        Intrinsics.checkParameterIsNotNull(callBack, "callBack");
        if (this.FmRecorder != null) {
            c_2 mp3Recorder = this.FmRecorder;
            if (mp3Recorder == null) {
                Intrinsics.throwNpe();
            }
            // Acts only when f() is true. Otherwise the status stays unchanged and callBack is
            // never called.
            if (mp3Recorder.f()) {
                c_2 unpauseRecorder = this.FmRecorder;
                if (unpauseRecorder == null) {
                    Intrinsics.throwNpe();
                }
                // a(false) runs before a(callBack), so a paused recorder is switched back the same
                // way resolvePause resumes it before stopping.
                unpauseRecorder.a(false);
                c_2 stopRecorder = this.FmRecorder;
                if (stopRecorder == null) {
                    Intrinsics.throwNpe();
                }
                stopRecorder.a(callBack);
                setCurrRecordStatus(RecordStat.STOP);
            }
        }
    }

    public final void startRecord() {
        c_2 mp3Recorder = this.FmRecorder;
        if (mp3Recorder == null) {
            Intrinsics.throwNpe();
        }
        // new Handler() binds to the calling thread's Looper, so startRecord must run on a thread
        // that has one. The handler is attached before the start so later messages are caught.
        mp3Recorder.a(new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // message 22 is reported as missing audio permission
                if (message != null && message.what == 22) {
                    Function1<RecordErr, Unit> onRecordErr = HqWeClassMp3Recorder.this.getOnRecordErr();
                    if (onRecordErr != null) {
                        onRecordErr.invoke(RecordErr.NO_AUDIO_PERMISSION);
                    }
                    HqWeClassMp3Recorder.this.resolveError(HqWeClassMp3Recorder.this.FSaveAudioPath);
                }
            }
        });
        try {
            c_2 startingRecorder = this.FmRecorder;
            if (startingRecorder == null) {
                Intrinsics.throwNpe();
            }
            startingRecorder.a();
            setCurrRecordStatus(RecordStat.RECORDING);
        } catch (Exception e) {
            e.printStackTrace();
            Function1<? super RecordErr, Unit> listener = this.OnRecordErr;
            if (listener != null) {
                listener.invoke(RecordErr.EXCEPTION);
            }
            resolveError(this.FSaveAudioPath);
        }
    }
}
