/*
 * Runs the player's message loop on the service: track completion, wake-lock release, a
 * conditional skip, audio focus changes and two volume ramps. AudioFocusListener posts each focus
 * change as message 4, with the focus code in arg1. The focus cases pause or resume through the
 * service and set its pausedByFocusLoss and pausedByTransientLoss flags. Ducking and unducking
 * post messages 5 and 6, which repost themselves every 10 ms and share mCurrentVolume as the
 * ramp's current level.
 */
package com.quavofen.ndconnect.musicplayer;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;

class MediaPlayerHandler extends Handler {
    
    /**
     * Current gain applied to both channels. It starts at full volume, and cases 5 and 6 keep it
     * between 0.2 and 1.0, except that regaining focus after a transient loss resets it to 0.
     */
    float mCurrentVolume = 1.0f;

	final MediaPlaybackService service;

   MediaPlayerHandler(MediaPlaybackService service) {
       super();
       this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {
        PlayerLog.log((Object) ("mMediaplayerHandler.handleMessage " + msg.what));
        switch (msg.what) {
            case 1: // track ended
                // Repeat mode 1 replays the same track from the start; any other value advances
                // with moveToNext(false).
                if (service.repeatMode == 1) {
                    service.seek(0);
                    service.play();
                } else {
                    service.moveToNext(false);
                }
                break;
                
            case 2:
                service.wakeLock.release();
                
                break;
                
            case 3:
                // When shouldResume is false the message is dropped.
                if(service.shouldResume)
                {
                    service.moveToNext(true);
                }
                    break;
                
            case 4: // audio focus change
                switch (msg.arg1) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    NdLog.logVerbose("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS");
                    if(service.isPlaying()) {
                        // A permanent loss leaves pausedByFocusLoss false, so a later
                        // AUDIOFOCUS_GAIN does not resume playback.
                        service.pausedByFocusLoss = false;
                        if(DeviceUtil.isTransientPauseSupported()) {
                            service.pausedByTransientLoss = true;
                            service.pausePlayback( false);
                        }
                        else {
                            service.pausedByTransientLoss = false;
                            service.pause();
                        }
                    } 
                    // This pause runs whether or not playback was active, after either of the
                    // pause paths above.
                    service.pause();
                    break;
                    
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    NdLog.logVerbose("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    if(service.isPlaying()) {
                        // Unlike a permanent loss, a transient loss sets pausedByFocusLoss, so the
                        // AUDIOFOCUS_GAIN case below restarts playback.
                        service.pausedByFocusLoss = true;
                        if(DeviceUtil.isTransientPauseSupported()) {
                            service.pausedByTransientLoss = true;
                            service.pausePlayback( false);
                        }
                        else {
                            service.pausedByTransientLoss = false;
                            service.pause();
                        }
                    }
                    service.pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    NdLog.logVerbose("MediaPlaybackService", "AudioFocus: received AUDIOFOCUS_GAIN");
                    // Playback resumes only if a transient loss paused it. Otherwise this restores
                    // volume after a duck, by cancelling any pending fade-down and starting the
                    // fade-up.
                    if(!service.isPlaying() && service.pausedByFocusLoss) {
                        service.pausedByFocusLoss = false;
                        service.pausedByTransientLoss = false;
                        mCurrentVolume = 0f;
                        service.multiPlayer.setVolume( mCurrentVolume);
                        service.play();
                    } else {
                        service.mediaPlayerHandler.removeMessages(5);
                        service.mediaPlayerHandler.sendEmptyMessage(6);
                    }
                    break; 
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Only decrease the volume
                    service.mediaPlayerHandler.removeMessages(6);
                    service.mediaPlayerHandler.sendEmptyMessage(5);
                    break;
                default:
                	NdLog.logError("MediaPlaybackService", "Unknown audio focus change code");
                }
                break;
            
            case 5: // fade volume down
            	// Each step lowers gain by 0.05 and reposts after 10 ms. From 1.0 it takes about
            	// 16 steps, some 160 ms, to reach the 0.2 floor, where the value is clamped and
            	// reposting stops.
            	mCurrentVolume -= .05f;
                if (mCurrentVolume > .2f) {
                	service.mediaPlayerHandler.sendEmptyMessageDelayed(5, 10);
                } else {
                	mCurrentVolume = .2f;
                }
                service.multiPlayer.setVolume( mCurrentVolume);
                break;
                
            case 6: // fade volume up
            	// Each step raises gain by 0.01 every 10 ms. From the 0.2 duck level that is about
            	// 80 steps, some 800 ms, before the value clamps at 1.0 and the ramp stops.
            	mCurrentVolume += .01f;
                if (mCurrentVolume < 1.0f) {
                	service.mediaPlayerHandler.sendEmptyMessageDelayed(6, 10);
                } else {
                	mCurrentVolume = 1.0f;
                }
                service.multiPlayer.setVolume( mCurrentVolume);
                break;    
        }
    }

}
