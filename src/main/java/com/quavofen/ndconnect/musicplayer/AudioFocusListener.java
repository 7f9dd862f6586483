package com.quavofen.ndconnect.musicplayer;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final MediaPlaybackService service;
    
    AudioFocusListener(MediaPlaybackService service) {
        this.service = service;
    }
    
    /**
     * The focus code travels in arg1 of message 4, so it is handled on the handler's thread.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // forward to the player handler as a focus change message
        service.mediaPlayerHandler.obtainMessage(4, focusChange, 0).sendToTarget();
    }

}
