package com.melnoto.runtime.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the listener's executeTimerTask every interval milliseconds on a background thread, until
 * stopped. It can be started again after a stop.
 */
public class QhTimerTaskMgr {
    public interface IQhTimerTaskListener {
        void executeTimerTask();
    }

    private final IQhTimerTaskListener FListener;
    private final long FInterval;
    private ScheduledExecutorService FExecutor;
    private ScheduledFuture<?> FFuture;

    public QhTimerTaskMgr(IQhTimerTaskListener listener, int interval) {
        this.FListener = listener;
        this.FInterval = interval;
    }

    /**
     * Runs the task at once and then every interval.
     */
    public void start() {
        start(true);
    }

    /**
     * runNow false waits one interval before the first run. A timer already running is left as it
     * is.
     */
    public synchronized void start(boolean runNow) {
        if (FFuture != null && !FFuture.isDone()) {
            return;
        }
        if (FExecutor == null) {
            FExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        FFuture = FExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    FListener.executeTimerTask();
                } catch (Exception e) {
                    // A failing run must not cancel the later ones.
                    e.printStackTrace();
                }
            }
        }, runNow ? 0 : FInterval, FInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops later runs and lets a run in progress finish.
     */
    public synchronized void stop() {
        if (FFuture != null) {
            FFuture.cancel(false);
            FFuture = null;
        }
    }

    /**
     * Stops later runs, interrupts a run in progress and ends the timer thread.
     */
    public synchronized void stopNow() {
        if (FFuture != null) {
            FFuture.cancel(true);
            FFuture = null;
        }
        if (FExecutor != null) {
            FExecutor.shutdownNow();
            FExecutor = null;
        }
    }
}
