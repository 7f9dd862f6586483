/*
 * Watches vertical finger movement on a view while the owner's storage info is visible. When the
 * finger lifts, it calls showStorageInfo if the last move went down and hideStorageInfo(200L) if
 * it went up. It follows a single pointer by id and switches to another finger when the tracked
 * one lifts. It always returns false, so the view still handles every event itself.
 */
package com.quavofen.ndconnect.activity;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

class PullTouchListener implements View.OnTouchListener {
    int activePointerId;
    float deltaY;
    float lastY;
    final StorageBrowserFragment owner;
    float totalDy;

    PullTouchListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
        this.activePointerId = 345;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = MotionEventCompat.getActionMasked(motionEvent);
        // While the info is not visible, events are ignored and no tracking state changes.
        if (this.owner.storageInfoVisible) {
            switch (action) {
                case 0:
                    this.lastY = MotionEventCompat.getY(motionEvent, MotionEventCompat.getActionIndex(motionEvent));
                    this.activePointerId = MotionEventCompat.getPointerId(motionEvent, 0);
                    break;
                // Only the sign of the last move step decides: lastY 300 then y 310 gives deltaY
                // 10, so the lift shows the info, and a deltaY of zero does nothing.
                case 1:
                    this.activePointerId = 345;
                    if (this.deltaY <= 0.0f) {
                        if (this.deltaY < 0.0f) {
                            this.owner.hideStorageInfo(200L);
                            break;
                        }
                    } else {
                        this.owner.showStorageInfo();
                        break;
                    }
                    break;
                case 2:
                    float y = MotionEventCompat.getY(motionEvent, MotionEventCompat.findPointerIndex(motionEvent, this.activePointerId));
                    this.deltaY = y - this.lastY;
                    this.totalDy += this.deltaY;
                    view.invalidate();
                    this.lastY = y;
                    break;
                case 3:
                    this.activePointerId = 345;
                    break;
                // ACTION_POINTER_UP: if the tracked finger lifted, the other of indexes 0 and 1
                // takes over and lastY restarts from it, so the next delta does not jump.
                case 6:
                    int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
                    if (MotionEventCompat.getPointerId(motionEvent, pointerIndex) == this.activePointerId) {
                        int i = pointerIndex == 0 ? 1 : 0;
                        this.lastY = MotionEventCompat.getY(motionEvent, i);
                        this.activePointerId = MotionEventCompat.getPointerId(motionEvent, i);
                        break;
                    }
                    break;
            }
        }
        return false;
    }
}
