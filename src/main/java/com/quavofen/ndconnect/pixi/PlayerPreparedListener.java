/*
 * Runs once the stream is prepared: it records the duration for the seek bar and end-time text,
 * marks the player PLAYING and updates the controls, then starts playback itself, since initPlayer
 * turns off starting on prepare.
 */
package com.quavofen.ndconnect.pixi;

import android.util.Log;
import android.view.View;

import com.google.sample.castcompanionlibrary.utils.Utils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;

class PlayerPreparedListener implements OnPreparedListener {
	
	final EventDetailFragment fragment;
	
	PlayerPreparedListener(EventDetailFragment parent){
		fragment = parent;
	}
		
		@Override
	        public void onPrepared(IMediaPlayer mp) {
	            Log.d("EventDetailFragment", "onPrepared is reached");
							
							fragment.videoDuration = (int) mp.getDuration();
							fragment.endTimeText.setText(Utils.formatMillis(fragment.videoDuration));
							fragment.seekBar.setMax(fragment.videoDuration);
							fragment.playerState = PlaybackState.PLAYING;

							fragment.updatePlayerState(fragment.playerState);
							
							fragment.mediaPlayer.start();

							fragment.startTrickPlayTimer();
							
							fragment.bufferingIndicator.setVisibility(View.GONE);

							// Sizing waits until now because it needs the video width and height
							// that the prepared player reports.
							fragment.adjustVideoSize();
	        }
}
