/*
 * On any message, stops the playback service with its start id, but only when it is idle. Idle
 * means not playing, neither pause flag set, serviceInUse false, and no pending track-ended
 * message (1).
 */
package com.quavofen.ndconnect.musicplayer;

import android.os.Handler;
import android.os.Message;

class StopServiceHandler extends Handler {
    
	final MediaPlaybackService service;

    StopServiceHandler(MediaPlaybackService service) {
        super();
        this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (!service.isPlaying() && !service.pausedByFocusLoss && !service.pausedByTransientLoss && !service.serviceInUse
                && !service.mediaPlayerHandler.hasMessages(1)) {
            service.stopSelf(service.serviceStartId);
        }
    }

}
