/*
 * Callback handed to the encoder when the recording thread ends, on normal or error stops.
 */
package com.czt.mp3recorder;

public interface StopListener{

    void stopped();
}
