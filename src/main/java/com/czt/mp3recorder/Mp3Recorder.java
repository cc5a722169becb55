/*
 * Records mono 16-bit microphone audio at 44.1 kHz and hands each filled buffer to an Mp3Encoder
 * that writes the output file. start2 sets up the AudioRecord and encoder, then runs a background
 * read loop; unless paused, the loop passes samples to the encoder and to the volume and peak
 * trackers, and muting zeroes the buffer first. The volatile recording flag is the shared stop
 * signal: setStopListener clears it, and a failed read clears it too after sending message 22 to
 * the handler. When the loop ends, the thread releases the AudioRecord and asks the encoder to
 * finish, or finish on error, with the stop listener.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.BaseRecorder;
import com.czt.mp3recorder.util.AudioSink;
import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class Mp3Recorder extends BaseRecorder {

    // 音量上限
    private final static int MAX_VOLUME = 2000;
    // 采样率
    private final static int DEFAULT_SAMPLING_RATE = 44100;
    // 每个峰值统计段的样本数
    private final static int SAMPLE_PERIOD_SIZE = 300;

    private final static PcmFormat DEFAULT_FORMAT = PcmFormat.PCM_16BIT;
    /**
     * Frame granularity: the buffer is rounded up to a multiple of this many frames, and the same
     * count is used as the position notification period.
     */
    private static final int SAMPLE_DIVIDER = 160;

    private File outputFile;
    private Mp3Encoder encoder;
    private AudioRecord audioRecord = null;
    private int bufferSize;
    private short[] audioBuffer;
    /**
     * Written by caller threads and read by the recording thread on each loop pass, so clearing it
     * is what ends recording.
     */
    private volatile boolean recording = false;
    protected AudioSink sink;
    private Handler handler;

    public Mp3Recorder(File file) {
        this.outputFile = file;
    }

    /**
     * 删除文件或文件夹
     */
    public static void deleteFile(String folderPath) {

        // Children are removed depth-first before their folder, since File.delete does not remove
        // a non-empty directory.
        File file = new File(folderPath);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                String[] files = file.list();
                for (String fileItem : files) {
                    String path = folderPath + File.separator + fileItem;
                    deleteFile(path);
                }
                file.delete();
            }
        }
    }

    private boolean muted;
    private boolean paused;
    private boolean stopSent;
    private ArrayList<Short> peakHistory;
    private int maxHistorySize;

    /**
     * Splits the read samples into whole segments of SAMPLE_PERIOD_SIZE and appends one peak per
     * segment; e.g. readLength 1920 gives 6 segments, and the last 120 samples are not counted.
     * Does nothing while peakHistory is null.
     */
    private void updatePeaks(short[] data, int readLength) {
        if (peakHistory != null) {
            int peakTempSize = readLength / SAMPLE_PERIOD_SIZE;
            short tempPeak = 0;
            for (short j = 0, i = 0; i < peakTempSize; i++, j += SAMPLE_PERIOD_SIZE) {
                short minVolume = (short) 1000;
                short maxVolume = 0;
                for (short k = j; k < j + SAMPLE_PERIOD_SIZE; k++) {
                    if (data[k] > maxVolume) {
                        maxVolume = data[k];
                        // tempPeak is not reset per segment, so a segment with no sample above 0
                        // records the previous segment's peak, or 0 for the first segment of the
                        // call.
                        tempPeak = maxVolume;
                    } else if (data[k] < minVolume) {
                        minVolume = data[k];
                    }
                }
                // The oldest entry is dropped only when the size already exceeds maxHistorySize,
                // so the list can hold maxHistorySize + 1 entries after the add.
                if (peakHistory.size() > maxHistorySize) {
                    peakHistory.remove(0);
                }
                peakHistory.add(tempPeak);
            }
        }
    }

    /**
     * 初始化录音机和编码器
     */
    private void initRecorder() throws FileNotFoundException {
        bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, DEFAULT_FORMAT.getAudioEncoding());
        int bytesPerFrame = DEFAULT_FORMAT.getBytesPerSample();
        // Example: if getMinBufferSize returned 3584 bytes, frameSize is 1792; 1792 % 160 = 32, so
        // 128 is added to reach 1920 frames, and bufferSize becomes 3840 bytes.
        int frameSize = bufferSize / bytesPerFrame;
        if (frameSize % SAMPLE_DIVIDER != 0) {
            frameSize += (SAMPLE_DIVIDER - frameSize % SAMPLE_DIVIDER);
            bufferSize = frameSize * bytesPerFrame;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                DEFAULT_SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                DEFAULT_FORMAT.getAudioEncoding(), bufferSize);

        // Sized by the byte count, so the array holds bufferSize shorts; the read loop requests
        // that many samples.
        audioBuffer = new short[bufferSize];

        LameUtil.init(DEFAULT_SAMPLING_RATE, 1, DEFAULT_SAMPLING_RATE, 32, 7);

        encoder = new Mp3Encoder(outputFile, bufferSize);
        encoder.setAudioSink(sink);
        // The encoder is started before its handler is fetched and registered, so position
        // notifications every SAMPLE_DIVIDER frames reach the encoder on that handler.
        encoder.start();
        audioRecord.setRecordPositionUpdateListener(encoder, encoder.getHandler());
        audioRecord.setPositionNotificationPeriod(SAMPLE_DIVIDER);
    }

    public void start2() throws FileNotFoundException {
        // Calling again while recording does nothing; a new AudioRecord and encoder are built only
        // on a fresh start.
        if (!recording) {
            initRecorder();
            recording = true;
            try {
                // A failure to start is only logged; the read thread is still launched.
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Thread() {

                boolean requestedStop = false;
                // Captured so the cleanup releases this thread's AudioRecord even if a later start
                // replaces the field.
                final AudioRecord record = audioRecord;

                @Override
                public void run() {
                    //设置线程优先级为紧急音频处理
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                    while (recording) {
                        int readLength = record.read(audioBuffer, 0, bufferSize);
                        // Muting zeroes the whole buffer after the read, so silence is encoded
                        // rather than a gap.
                        if(muted) {
                            for(int i = 0;i < audioBuffer.length; i++) {
                                audioBuffer[i] = 0;
                            }
                        }
                        // Both error codes, and any other non-positive result, end the loop the
                        // same way; stopSent keeps message 22 from being sent more than once.
                        switch (readLength) {
                            case AudioRecord.ERROR_INVALID_OPERATION:
                            case AudioRecord.ERROR_BAD_VALUE:
                                if (handler != null && !stopSent) {
                                    stopSent = true;
                                    // 通知录音已停止
                                    handler.sendEmptyMessage(22);
                                }
                                recording = false;
                                requestedStop = true;
                                break;
                            default:
                                if (readLength > 0) {
                                    // While paused, the read still drains the microphone, but
                                    // nothing is encoded or measured.
                                    if (!paused) {
                                        encoder.addTask(audioBuffer, readLength);
                                        updateVolume(audioBuffer, readLength);
                                        updatePeaks(audioBuffer, readLength);
                                    }
                                } else {
                                    if (handler != null && !stopSent) {
                                        stopSent = true;
                                        handler.sendEmptyMessage(22);
                                    }
                                    recording = false;
                                    requestedStop = true;
                                }
                        }
                    }

                    try {
                        record.stop();
                        record.release();
                        // Clears the field only if no later start has installed another recorder.
                        if (audioRecord == record) {
                            audioRecord = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // requestedStop marks a stop caused by a read failure, which selects
                    // finishOnError; a stop from setStopListener goes through finish.
                    if(requestedStop){
                        encoder.finishOnError(stopListener);
                    }else{
                        encoder.finish(stopListener);
                    }
                }
            }.start();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Also acts as the stop request: clearing recording ends the read loop on its next check,
     * after which the thread passes this listener to the encoder. It also clears paused.
     */
    public void setStopListener(StopListener listener) {
        this.paused = false;
        this.recording = false;
        stopListener = listener;
    }
    protected StopListener stopListener;
    /**
     * 暂停录制
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void mute(){
        muted = true;
    }

    public void unmute(){
        muted = false;
    }

    public boolean isMuted(){
        return muted;
    }

    /**
     * Clamps the volume kept by the base class to at most MAX_VOLUME; e.g. 3500 returns 2000.
     */
    public int getVolume() {
        // 返回的音量不超过MAX_VOLUME
        if(volume < MAX_VOLUME)
            return volume;

        return MAX_VOLUME;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return paused;
    }
}
