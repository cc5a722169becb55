/*
 * Ties each PCM sample width to its byte size and Android AudioFormat encoding constant; the
 * recorder uses both to size and open its capture buffer.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;

/**
 * 音频格式
 */
public enum PcmFormat {
    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private int bytesPerSample;
    private int audioEncoding;

    private PcmFormat(int bytesPerSample, int audioEncoding) {
        this.bytesPerSample = bytesPerSample;
        this.audioEncoding = audioEncoding;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getAudioEncoding() {
        return audioEncoding;
    }
}
