// Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common; not served by any registry).
package com.google.android.gms.common;

/** Result codes of the services availability check. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
