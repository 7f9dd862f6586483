/*
 * Connects the owner fragment's seek bar to its player. Touching the bar stops the trick-play
 * timer, pauses the player and cancels the position timer. Releasing it passes the bar's final
 * progress to seekAndResume.
 */
package com.quavofen.ndconnect.pixi;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final EventDetailFragment owner;

	SeekBarListener(EventDetailFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		owner.seekAndResume(owner.mediaPlayer, seekBar.getProgress());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		owner.stopTrickPlayTimer();
		owner.mediaPlayer.pause();
		owner.cancelPositionTimer();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is ignored, so the time label follows changes made from code as well as drags.
		owner.startTimeText.setText(com.google.sample.castcompanionlibrary.utils.Utils.formatMillis(progress));
	}

}
