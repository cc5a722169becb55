/*
 * Answers two permission questions: whether a runtime permission is granted, and whether the
 * microphone really yields audio, which it tests with a live recording.
 */
package com.melnoto.verifyutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;

public class QhPermissionUtils {
    /**
     * Compares only the grant state recorded for this app and never asks the user for the
     * permission.
     */
    public static boolean HasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the microphone can really record: starts a short recording and reads from it, since
     * some systems grant the permission but deliver no audio.
     */
    public static boolean GetAudioRecordPermission() {
        int sampleRate = 44100;
        // A zero or negative result is an error code, meaning the device cannot record mono 16-bit
        // PCM at 44100 Hz, so the probe fails at once.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
            // Starting can fail without throwing and leave the recorder stopped, so the state is
            // checked before any read.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            // Reads one buffer, and both zero and a negative error code count as no audio.
            return record.read(new byte[bufferSize], 0, bufferSize) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            // Stop can throw when recording never started, so it is caught on its own to make sure
            // release still frees the microphone.
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception e) {
                }
                record.release();
            }
        }
    }
}
