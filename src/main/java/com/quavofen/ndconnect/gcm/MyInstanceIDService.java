/*
 * Reacts to an instance ID token refresh by starting RegistrationIntentService, which fetches a
 * new token and sends it to the push gateway.
 */
package com.quavofen.ndconnect.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {

    public MyInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        startRegistrationService();
    }

    private void startRegistrationService() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
