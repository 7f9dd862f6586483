/*
 * Answers the file-already-exists dialog: on yes it pauses playback and shows the paused state,
 * deletes the existing recording file, then saves the recording again with SaveRecordingTask; on
 * no nothing changes.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DownloadConfirmListener implements DualChoiceListener {
	
	final EventDetailFragment fragment;
	
	DownloadConfirmListener(EventDetailFragment parent) {
		fragment = parent;
	}

		@Override
	        public void onPositive() {
	            // Overwrite file
						
						fragment.mediaPlayer.pause();
						fragment.playerState = PlaybackState.PAUSED;
						fragment.updatePlayerState(PlaybackState.PAUSED);
						fragment.deleteRecordingFile();
						new SaveRecordingTask(fragment).execute(fragment.recording);
	        }

	        @Override
	        public void onNegative() {

	        }
}
