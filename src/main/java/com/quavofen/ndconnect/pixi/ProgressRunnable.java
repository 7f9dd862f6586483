/*
 * Runs through the UI handler. During local playback it reads the media player's current position
 * and passes it with videoDuration to updateProgress; otherwise it does nothing.
 */
package com.quavofen.ndconnect.pixi;

class ProgressRunnable implements Runnable {

    final ProgressTimerTask task;


    ProgressRunnable(final ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.player.playbackMode == PlaybackSource.LOCAL) {
            int position = (int) task.player.mediaPlayer.getCurrentPosition();
            task.player.updateProgress(position, task.player.videoDuration);
        }
    }
}
