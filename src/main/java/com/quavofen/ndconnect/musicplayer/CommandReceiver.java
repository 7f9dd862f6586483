/*
 * Turns broadcast intents into playback calls on the shared MediaPlaybackService: next, previous,
 * toggle, pause, stop and two notification actions. The pause paths also set the service's
 * pausedByFocusLoss and pausedByTransientLoss flags. MediaPlayerHandler reads those flags to
 * decide whether to resume on focus gain, and StopServiceHandler reads them to decide whether the
 * service may stop.
 */
package com.quavofen.ndconnect.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CommandReceiver extends BroadcastReceiver {

    final MediaPlaybackService service;
    
    CommandReceiver (MediaPlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each branch matches either the "command" extra or the full action string, so one
        // receiver serves both kinds of sender; "stop" is matched only through the extra.
        String command = intent.getStringExtra("command");
        PlayerLog.log((Object) ("mIntentReceiver.onReceive " + action + " / " + command));
        if ("next".equals(command) || "com.quavofen.ndconnect.musicplayer.musicservicecommand.next".equals(action)) {
            service.moveToNext(true);
        } else if ("previous".equals(command) || "com.quavofen.ndconnect.musicplayer.musicservicecommand.previous".equals(action)) {
        	service.previousTrack();
        } else if ("togglepause".equals(command) || "com.quavofen.ndconnect.musicplayer.musicservicecommand.togglepause".equals(action)) {
            if (service.isPlaying()) {
                service.pause();
                // Clearing both flags marks this as the user's own pause: the focus handler
                // resumes on AUDIOFOCUS_GAIN only when pausedByFocusLoss is set, and
                // StopServiceHandler may stop an idle service only when both flags are clear.
                service.pausedByFocusLoss = false;
                service.pausedByTransientLoss = false;
            } else {
                service.play();
            }
        } else if ("pause".equals(command) || "com.quavofen.ndconnect.musicplayer.musicservicecommand.pause".equals(action)) {
            service.pause();
            service.pausedByFocusLoss = false;
            service.pausedByTransientLoss = false;
        } else if ("stop".equals(command)) {
            service.pause();
            service.pausedByFocusLoss = false;
            service.pausedByTransientLoss = false;
            service.seek(0);
        } else if("com.quavofen.ndconnect.musicplayer.musicservicecommand.notificationtogglepause".equals(action)){                	
        	if(service.isPlaying()){
                service.pausePlayback(false);
                service.pausedByFocusLoss = false;
                // Unlike the other pause branches, this one sets pausedByTransientLoss, which
                // keeps StopServiceHandler from stopping the service after this pause.
                service.pausedByTransientLoss = true;
            }else{
                service.play();
            }
        } else if("com.quavofen.ndconnect.musicplayer.musicservicecommand.notificationclose".equals(action)){
            service.pause();
            service.pausedByFocusLoss = false;
            service.pausedByTransientLoss = false;
            // Passing true also removes the notification when the service leaves the foreground.
            service.stopForeground(true);
        }  
    }
}
