// Stand-in for the unidentified audio player library behind com.e.a (RadioPlayer): its listener.
package com.e.a;

public interface RadioPlayerListener {
    void onRadioPlayerBuffering(RadioPlayer player);

    void onRadioPlayerError(RadioPlayer player);

    void onRadioPlayerPlaybackStarted(RadioPlayer player);

    void onRadioPlayerStopped(RadioPlayer player);
}
