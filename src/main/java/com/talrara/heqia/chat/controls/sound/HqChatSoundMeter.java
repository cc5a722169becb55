/*
 * Records microphone audio to a file under the chat resource "voice" directory and reports the
 * recording level. start(appDirName, fileName) creates and starts the one MediaRecorder held in
 * mRecorder. After that, pause and start() pause and resume it, and stop releases it and clears
 * the field so that a new start(...) can record again. While recording, a caller polls
 * getAmplitudeEMA, which scales the recorder's peak and smooths it with an exponential moving
 * average kept in mEMA.
 */
package com.talrara.heqia.chat.controls.sound;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.talrara.heqia.chat.HqChatConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class HqChatSoundMeter {
    private static double EMA_FILTER = 0.6;
    public static final Companion Companion = new Companion(null);
    private MediaRecorder mRecorder;
    private double mEMA = 0.0D;

    public final void start(String appDirName, String fileName) {
        Intrinsics.checkParameterIsNotNull(appDirName, "appDirName");
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        // When external storage is not mounted, the method returns without recording and without
        // reporting anything.
        if (!Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) {
            return;
        }
        // A call while a recorder already exists is ignored, so the earlier recording keeps its
        // file.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            // Source, format and encoder are set in the order MediaRecorder requires, and all of
            // them before setOutputFile and prepare.
            mRecorder.setAudioSource(1);
            mRecorder.setOutputFormat(1);
            mRecorder.setAudioEncoder(3);
            String path = HqChatConfig.Companion.GetStoreChatResPath(appDirName, "voice", fileName);
            mRecorder.setOutputFile(path);
            try {
                mRecorder.prepare();
                mRecorder.start();
                // Clearing the average here makes each recording's smoothing start from zero.
                mEMA = 0.0D;
            } catch (IllegalStateException ex) {
                System.out.print(ex.getMessage());
                // On failure the recorder is released and cleared so that a later call can build a
                // fresh one. The cause is then rethrown as an IOException, even though the method
                // declares none.
                mRecorder.release();
                mRecorder = (MediaRecorder) null;
                throw rethrow(new IOException(ex));
            } catch (IOException ex) {
                mRecorder.release();
                mRecorder = (MediaRecorder) null;
                throw rethrow(ex);
            }
        }
    }

    /**
     * Resumes a recording that pause paused. Before Android 7.0 a recorder cannot pause, and one
     * that pause stopped cannot start again.
     */
    public final void start() {
        if (mRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mRecorder.resume();
            } else {
                mRecorder.start();
            }
        }
    }

    public final void stop() {
        if (mRecorder != null) {
            mRecorder.setOnErrorListener(null);
            try {
                // stop throws if no audio was captured; that exception is ignored so release still
                // runs.
                mRecorder.stop();
            } catch (Exception ignored) {
            }
            mRecorder.release();
            mRecorder = (MediaRecorder) null;
        }
    }

    public final void pause() {
        if (mRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mRecorder.pause();
            } else {
                mRecorder.stop();
            }
        }
    }

    public final double getAmplitude() {
        // getMaxAmplitude gives the peak since the previous call, so each poll measures only the
        // interval since the last one. For example, a peak of 5400 becomes 2.0, and no recorder
        // gives 0.0.
        return mRecorder != null ? mRecorder.getMaxAmplitude() / 2700.0 : 0.0D;
    }

    public final double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights the new reading by 0.6 and the previous average by 0.4. Starting from 0.0, two
        // readings of 2.0 give 1.2 and then 1.68.
        mEMA = amp * Companion.getEMA_FILTER() + (1.0D - Companion.getEMA_FILTER()) * mEMA;
        return mEMA;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call site, so a
        // checked exception passes without a throws clause. Callers write throw only for flow
        // analysis, since this method never returns.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final double getEMA_FILTER() {
            return HqChatSoundMeter.EMA_FILTER;
        }
    }
}
