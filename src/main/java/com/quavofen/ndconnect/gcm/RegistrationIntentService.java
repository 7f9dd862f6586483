/*
 * Registers this install for push. For each intent it gets a GCM token for the app's sender id and
 * posts it, with app and locale details, to the push gateway. It then records in the default
 * shared preferences whether the gateway answered 200, and broadcasts "registrationComplete"
 * locally. onHandleIntent runs on the IntentService worker thread, so the blocking token request
 * and the HTTP call stay off the main thread.
 */
package com.quavofen.ndconnect.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String[] DEFAULT_TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("RegIntentService", "onHandleIntent()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getBoolean("sentTokenToServer", false);

        try {
            // Make a call to Instance API
            InstanceID instanceID = InstanceID.getInstance(this);

            // request token that will be used by the server to send push notifications
            String senderId = getString(R.string.gcm_defaultSenderId);
            String token = instanceID.getToken(senderId, "GCM", null);
            Log.i("RegIntentService", "GCM Registration Token: " + token);

            boolean result = subscribeToServer(NextDriveApplication.uuid, token);
            // The flag mirrors the last attempt: true only for a 200 reply, and false for any
            // other status or for any exception below.
            sharedPreferences.edit().putBoolean("sentTokenToServer", result).apply();

        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed.
        Intent resultIntent = new Intent("registrationComplete");
        // Sent on success and failure alike, so a receiver must read sentTokenToServer to learn
        // the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private boolean subscribeToServer(String uuid, String token) throws PackageManager.NameNotFoundException, IOException {
        boolean result = false;

        Log.d("RegIntentService", "subcriptToServer():" + uuid + "/" + token);

        HttpClient client = HttpClientFactory.createHttpClient();
        HttpPost post = new HttpPost(HttpClientFactory.getPushGatewayUrl(this));

        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageInfo(getPackageName(),0);
        String version = info.versionName;

        Map<String,String> payload = new HashMap<String, String>();
        payload.put("action", "subscribe");
        payload.put("uuid", uuid);
        payload.put("pns_type", "GCM");
        payload.put("token", token);
        payload.put("app_name", info.packageName);
        payload.put("version", version);
        payload.put("device_type", "android");
        // getISO3Language gives the three-letter code of the default locale's language, for
        // example "eng" for English.
        payload.put("language", Locale.getDefault().getISO3Language());

        JSONObject data = new JSONObject(payload);
        StringEntity input = new StringEntity(data.toString());
        post.setEntity(input);

        HttpResponse response = client.execute(post);

        // Any status other than exactly 200 returns false. The body of a 200 reply is read only to
        // log it, and its content does not change the result.
        if (200 == response.getStatusLine().getStatusCode()) {
            String returnJson = EntityUtils.toString(response.getEntity());

            Log.w("Response", returnJson);
            result = true;
        }

        return result;
    }

}
