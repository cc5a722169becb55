// Stand-in for the Frozen Mountain audio capture module (fm.audio, commercial, not published): the capturer's delegate.
package fm.audio;

public interface CaptureEvent {
    void onBufferCaptured(Buffer buffer);

    void onDebugMessageLogged(String message);

    void onInfoMessageLogged(String message);

    void onWarnMessageLogged(String message);

    void onErrorMessageLogged(String message);
}
