/*
 * At the end of the video, stops the progress timer, marks and shows the player as paused, and
 * moves the seek bar and start time back to zero against the known duration.
 */
package com.quavofen.ndconnect.pixi;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;

class PlayerCompletionListener implements OnCompletionListener {
	
	final EventDetailFragment fragment;
	
	PlayerCompletionListener(EventDetailFragment parent){
		fragment = parent;
	}
	
	@Override
	public void onCompletion(IMediaPlayer mp) {
		fragment.stopTrickPlayTimer();
		fragment.playerState = PlaybackState.PAUSED;
		fragment.updatePlayerState(PlaybackState.PAUSED);
		fragment.updateProgress(0, fragment.videoDuration);
	}
}
