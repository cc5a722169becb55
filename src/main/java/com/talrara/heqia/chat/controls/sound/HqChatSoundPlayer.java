/*
 * Plays one audio source at a time through a MediaPlayer created on demand. playSound stops and
 * resets any current playback, prepares the new source asynchronously, starts it in the prepared
 * listener and then calls OnPrepared. On completion it calls OnComplite and releases the player,
 * so the next call builds a new one.
 */
package com.talrara.heqia.chat.controls.sound;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class HqChatSoundPlayer {
    private MediaPlayer FMediaPlayer;

    public HqChatSoundPlayer() {
    }

    public final void playSound(String fileurl, final Function0<Unit> OnPrepared, final Function0<Unit> OnComplite) {
        Intrinsics.checkParameterIsNotNull(fileurl, "fileurl");
        Intrinsics.checkParameterIsNotNull(OnPrepared, "OnPrepared");
        Intrinsics.checkParameterIsNotNull(OnComplite, "OnComplite");
        try {
            if (this.FMediaPlayer == null) {
                this.FMediaPlayer = new MediaPlayer();
            }

            // Stopping first means a sound still playing is dropped, and the new call replaces it.
            if (this.FMediaPlayer.isPlaying()) {
                this.FMediaPlayer.stop();
            }

            this.FMediaPlayer.reset();// 把各项参数恢复到初始状态
            this.FMediaPlayer.setDataSource(fileurl);
            this.FMediaPlayer
                    .setOnPreparedListener((MediaPlayer.OnPreparedListener) (new MediaPlayer.OnPreparedListener() {
                        public final void onPrepared(MediaPlayer mp) {
                            Intrinsics.checkParameterIsNotNull(mp, "mp");
                            mp.start();
                            OnPrepared.invoke();
                        }
                    }));
            this.FMediaPlayer.prepareAsync();// prepare之后自动播放
            this.FMediaPlayer
                    .setOnCompletionListener((MediaPlayer.OnCompletionListener) (new MediaPlayer.OnCompletionListener() {
                        public final void onCompletion(MediaPlayer mp) {
                            Intrinsics.checkParameterIsNotNull(mp, "mp");
                            OnComplite.invoke();
                            // Releasing frees the player between sounds; the null field makes the
                            // next playSound create another one.
                            HqChatSoundPlayer.this.FMediaPlayer.release();
                            HqChatSoundPlayer.this.FMediaPlayer = (MediaPlayer) null;
                        }
                    }));
        } catch (Exception exception) {
            // Any failure, such as a bad data source, still reports OnComplite, while OnPrepared
            // is never called.
            exception.printStackTrace();
            OnComplite.invoke();
        }

    }
}
