// Stand-in for the Opus echo canceller of the IceLink 2 examples (aopus, JNI, not published): inert.
package aopus;

public class OpusEchoCanceller {
    public OpusEchoCanceller(int clockRate, int channels) {
    }

    public void start() {
    }

    public void stop() {
    }
}
