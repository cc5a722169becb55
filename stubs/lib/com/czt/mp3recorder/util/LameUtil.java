// Stand-in for the native LameUtil (libmp3lame over JNI) of the vendored AndroidMP3Recorder library: the same calls on de.sciss:jump3r, the pure-Java LAME.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;

    /** 16-bit PCM in, constant bitrate MP3 out; quality 0 best … 9 fastest. */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        channels = inChannel;
        AudioFormat pcm = new AudioFormat(inSamplerate, 16, inChannel, true, false);
        encoder = new LameEncoder(pcm, outBitrate,
                inChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
        // Only the target's sample rate is read: without it LAME picks a lower rate for low bitrates.
        encoder.setFormat(pcm, new AudioFormat(outSamplerate, 16, inChannel, true, false));
    }

    /** Encodes samples per channel (bufferRight is read only for stereo); returns the MP3 byte count written to mp3buf. */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? bufferLeft[i] : bufferRight[i];
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    public static synchronized int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
