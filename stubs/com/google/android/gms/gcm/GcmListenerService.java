// Stand-in for GcmListenerService of Google Play services (com.google.android.gms.gcm; not served by any registry): push messages are handed over by deliver().
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The app's push listener. A push message arrives as a start intent with the RECEIVE action whose
 * extras are the message fields plus "from" (the sender); onMessageReceived gets the sender and
 * the remaining fields, on the thread that started the service.
 */
public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            // Runs on the thread that started the service, unlike Play services, which calls
            // onMessageReceived on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Does what the push gateway does on a phone: starts the app's own GcmListenerService (the
     * service of its manifest that extends this class) with the message. Under Robolectric the
     * service is created, started and destroyed right here.
     *
     * @return the listener service's class, or null when the app declares none
     */
    public static Class<?> deliver(Context context, String from, Bundle data) {
        // deliver has no counterpart in Play services, where the push gateway starts the listener
        // itself.
        Class<?> listener = findListenerService(context);
        if (listener == null) {
            return null;
        }
        Intent intent = new Intent(ACTION_RECEIVE).setComponent(new ComponentName(context, listener));
        intent.putExtras(data);
        intent.putExtra(EXTRA_FROM, from);
        if ("robolectric".equals(Build.FINGERPRINT)) {
            startUnderRobolectric(listener.asSubclass(Service.class), intent);
        } else {
            context.startService(intent);
        }
        return listener;
    }

    private static <T extends Service> void startUnderRobolectric(Class<T> service, Intent intent) {
        org.robolectric.Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
    }

    private static Class<?> findListenerService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    try {
                        Class<?> type = Class.forName(service.name, false, context.getClassLoader());
                        if (GcmListenerService.class.isAssignableFrom(type)) {
                            return type;
                        }
                    } catch (ClassNotFoundException e) {
                        // a service of another library: not the listener
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always known
        }
        return null;
    }
}
