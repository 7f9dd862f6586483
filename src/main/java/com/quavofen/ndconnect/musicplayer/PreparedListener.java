/*
 * Completes MultiPlayer's asynchronous open once MediaPlayer is prepared. It announces the audio
 * session for effect control, updates the wrapper's flags and reports the prepare and metadata
 * changes. It then starts playback unless the open was held.
 */
package com.quavofen.ndconnect.musicplayer;

import android.content.Intent;
import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final MultiPlayer player;

	PreparedListener(MultiPlayer player) {
		this.player = player;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		/* use broadcast to communicate with audio library */
		Intent commandIntent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");// AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
		commandIntent.putExtra("android.media.extra.AUDIO_SESSION", player.getAudioSessionId()); // AudioEffect.EXTRA_AUDIO_SESSION
		commandIntent.putExtra("android.media.extra.PACKAGE_NAME", player.service.getPackageName());	//AudioEffect.EXTRA_PACKAGE_NAME
		player.service.sendBroadcast(commandIntent);
		// The flags are updated before play() runs, so isPrepared() reads true during that call.
		player.prepared = true;
		player.preparing = false;

		player.service.notifyChange("com.quavofen.ndconnect.musicplayer.preparechanged");
		player.service.notifyChange("com.quavofen.ndconnect.musicplayer.metachanged");
		if (!player.holdStart) {
			player.service.play();
		}
	}
}
