// Stand-in for the encoder thread of the vendored AndroidMP3Recorder library (missing from the tree): encodes queued PCM through LameUtil into the MP3 file.
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.czt.mp3recorder.util.AudioSink;
import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3Encoder extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private static final int PROCESS = 1;
    private static final int FINISH = 2;
    private static final int FINISH_ON_ERROR = 3;

    private final FileOutputStream os;
    private final byte[] mp3Buffer;
    private final ConcurrentLinkedQueue<short[]> tasks = new ConcurrentLinkedQueue<short[]>();
    private AudioSink sink;
    private Handler handler;

    public Mp3Encoder(File file, int bufferSize) throws FileNotFoundException {
        super("Mp3Encoder");
        os = new FileOutputStream(file);
        mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    public void setAudioSink(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public synchronized void start() {
        super.start();
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROCESS) {
                    processData();
                } else {
                    // On a read error the queued blocks are dropped; otherwise they are encoded first.
                    if (msg.what == FINISH) {
                        processData();
                    }
                    flushAndRelease();
                    if (msg.obj != null) {
                        ((StopListener) msg.obj).stopped();
                    }
                    quit();
                }
            }
        };
    }

    public Handler getHandler() {
        return handler;
    }

    /** Queues a copy of the first readLength samples; the recorder reuses its buffer. */
    public void addTask(short[] data, int readLength) {
        tasks.add(Arrays.copyOf(data, readLength));
        handler.sendEmptyMessage(PROCESS);
    }

    public void finish(StopListener listener) {
        handler.sendMessage(handler.obtainMessage(FINISH, listener));
    }

    public void finishOnError(StopListener listener) {
        handler.sendMessage(handler.obtainMessage(FINISH_ON_ERROR, listener));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        processData();
    }

    private void processData() {
        short[] task;
        while ((task = tasks.poll()) != null) {
            write(LameUtil.encode(task, task, task.length, mp3Buffer));
        }
    }

    private void write(int length) {
        if (length > 0) {
            try {
                os.write(mp3Buffer, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (sink != null) {
                sink.onMp3Data(mp3Buffer, length);
            }
        }
    }

    private void flushAndRelease() {
        write(LameUtil.flush(mp3Buffer));
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LameUtil.close();
    }
}
