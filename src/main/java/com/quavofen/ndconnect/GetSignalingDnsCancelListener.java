/*
 * Cancel listener for the signaling DNS progress dialog that calls cancel(true) on its
 * GetSignalingDnsTask.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class GetSignalingDnsCancelListener implements DialogInterface.OnCancelListener {
    final GetSignalingDnsTask task;

    GetSignalingDnsCancelListener(GetSignalingDnsTask getsignalingdnstask) {
        task = getsignalingdnstask;
    }

    public void onCancel(DialogInterface dialoginterface) {
        task.cancel(true);
    }
}
