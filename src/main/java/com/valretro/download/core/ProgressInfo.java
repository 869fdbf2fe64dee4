package com.valretro.download.core;

/**
 * Progress of one task. Written by the download threads and read by others, so the percent and
 * its text are set together under the lock.
 */
public class ProgressInfo {
    private int progress;
    private String progressText;
    private volatile long speed;

    public synchronized void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized String getProgressText() {
        return progressText;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public long getSpeed() {
        return speed;
    }
}
