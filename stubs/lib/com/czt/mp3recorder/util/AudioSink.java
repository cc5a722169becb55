// Stand-in for AudioSink of the vendored AndroidMP3Recorder library (missing from the tree): receives each block of encoded MP3 bytes.
package com.czt.mp3recorder.util;

public interface AudioSink {
    void onMp3Data(byte[] data, int length);
}
