/*
 * Refreshes the fragment's event list adapter when message code 11, 12 or 13 arrives; every other
 * code is ignored.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Handler;
import android.os.Message;

class ControlMessageHandler extends Handler {

    final EventListFragment fragment;


    ControlMessageHandler(final EventListFragment fragment) {
        // The no-argument super() binds the handler to the looper of the thread that constructs
        // it, so messages are handled there.
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 11:
            case 12:
            case 13:
                fragment.eventAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
