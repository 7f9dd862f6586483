/*
 * Handles a player error by logging its what and extra codes, stopping and releasing the player,
 * setting the state to IDLE and hiding the buffering indicator.
 */
package com.quavofen.ndconnect.pixi;

import android.util.Log;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;

class PlayerErrorListener implements OnErrorListener {
	
	final EventDetailFragment fragment;
	
	PlayerErrorListener(EventDetailFragment parent){
		fragment = parent;
	}
		
		@Override
	        public boolean onError(IMediaPlayer mp, int what, int extra) {
	            Log.e("EventDetailFragment",
	                    "OnErrorListener.onError(): VideoView encountered an "
	                            + "error, what: " + what + ", extra: " + extra);
							fragment.mediaPlayer.stop();		
							fragment.mediaPlayer.release();		
							fragment.playerState = PlaybackState.IDLE;
							fragment.bufferingIndicator.setVisibility(View.GONE);
	            // Returning false reports the error as not handled by this listener.
	            return false;
	        }
}
