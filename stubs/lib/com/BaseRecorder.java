// Stand-in for BaseRecorder of the vendored AndroidMP3Recorder library (missing from the tree): the volume of the last PCM block.
package com;

public abstract class BaseRecorder {
    protected int volume;

    /** Root mean square of the first readLength samples. */
    protected void updateVolume(short[] data, int readLength) {
        if (readLength > 0) {
            double sum = 0;
            for (int i = 0; i < readLength; i++) {
                sum += data[i] * data[i];
            }
            volume = (int) Math.sqrt(sum / readLength);
        }
    }
}
