// Stand-in for the unidentified audio player library behind com.e.a (RadioPlayer): plays one file with android.media.MediaPlayer.
package com.e.a;

import android.media.MediaPlayer;

import java.io.IOException;

public class RadioPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer();
    private RadioPlayerListener mListener;
    private String mDataSource;
    private boolean mPrepared;
    private boolean mPaused;
    private boolean mStopped;

    public RadioPlayer() {
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    mListener.onRadioPlayerError(RadioPlayer.this);
                }
                return true;
            }
        });
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp.isPlaying() && mListener != null) {
                    mListener.onRadioPlayerPlaybackStarted(RadioPlayer.this);
                }
            }
        });
    }

    public void setDataSource(String path) {
        mDataSource = path;
    }

    public void setListener(RadioPlayerListener listener) {
        mListener = listener;
    }

    public void prepare() {
        if (mListener != null) {
            mListener.onRadioPlayerBuffering(this);
        }
        try {
            mPlayer.setDataSource(mDataSource);
            mPlayer.prepare();
            mPrepared = true;
        } catch (IOException | RuntimeException e) {
            if (mListener != null) {
                mListener.onRadioPlayerError(this);
            }
        }
    }

    public void start() throws IOException {
        if (!mPrepared) {
            throw new IOException("RadioPlayer not prepared: " + mDataSource);
        }
        mStopped = false;
        mPaused = false;
        mPlayer.start();
        if (mListener != null) {
            mListener.onRadioPlayerPlaybackStarted(this);
        }
    }

    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        if (mPrepared) {
            mPlayer.stop();
        }
        mPlayer.release();
        mPrepared = false;
        if (mListener != null) {
            mListener.onRadioPlayerStopped(this);
        }
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mPlayer.seekTo(msec);
        }
    }

    public long position() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setPaused(boolean paused) {
        if (!mPrepared || paused == mPaused) {
            return;
        }
        mPaused = paused;
        if (paused) {
            mPlayer.pause();
        } else {
            mPlayer.start();
            if (mListener != null) {
                mListener.onRadioPlayerPlaybackStarted(this);
            }
        }
    }
}
