// Stand-in for InstanceID of Google Play services (com.google.android.gms.iid; not served by any registry): ids and tokens are made on this machine.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The app's instance id and its push tokens. Each is made once from secure random bytes and kept
 * in the app's preferences, so a sender and scope always get the same token back.
 */
public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.standin";
    private static final String KEY_ID = "id";
    private static InstanceID instance;

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public synchronized String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomText(8);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /** The token for this sender and scope; IOException when either is missing. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made here with no network call, unlike Play services, which gets the token from
            // Google's servers, so no push server knows it.
            token = getId() + ":" + randomText(105);
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
