// Stand-in for InstanceIDListenerService of Google Play services (com.google.android.gms.iid; not served by any registry).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Told (by a start intent) that the app's tokens must be fetched again. */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for any start intent, whereas Play services checks the intent's action first.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
