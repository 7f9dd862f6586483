/*
 * Stand-in for the native part of com.quavofen.cloudclient.LinkNextCloudClient
 * (libLinkNextCloudClient-Android / libCloudClientTest, not available): a Robolectric shadow, named in
 * robolectric.properties, that registers with the CloudStandIn running under the client's server
 * address and reports states and events as the native library does.
 */
package standin.cloud;

import android.util.Base64;

import com.quavofen.cloudclient.DeviceStatus;
import com.quavofen.cloudclient.LinkNextCloudClient;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(LinkNextCloudClient.class)
public class ShadowLinkNextCloudClient {

    /** The cloud each registered client reached, for the calls made through it. */
    private static final Map<LinkNextCloudClient, CloudStandIn> REGISTERED =
            new WeakHashMap<LinkNextCloudClient, CloudStandIn>();

    @RealObject
    private LinkNextCloudClient client;
    private String serverAddress;
    private volatile boolean destroyed;

    static CloudStandIn cloudOf(LinkNextCloudClient client) {
        synchronized (REGISTERED) {
            return REGISTERED.get(client);
        }
    }

    @Implementation
    protected void nativeCreate(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
    }

    /**
     * CONNECTING, then CONNECTED, REGISTERING and REGISTERED; an unknown server address fails the
     * connect and a client without a token fails authentication, each ending DISCONNECTED.
     */
    @Implementation
    protected void nativeStart(int role, String deviceToken) {
        state(LinkNextCloudClient.CLIENT_STATE_CONNECTING);
        CloudStandIn cloud = CloudStandIn.find(serverAddress);
        if (cloud == null) {
            failed(LinkNextCloudClient.CLIENT_ACTION_CONNECT, LinkNextCloudClient.FAILED_REASON_ADDRESS_UNKNOWN);
            state(LinkNextCloudClient.CLIENT_STATE_DISCONNECTED);
            return;
        }
        state(LinkNextCloudClient.CLIENT_STATE_CONNECTED);
        state(LinkNextCloudClient.CLIENT_STATE_REGISTERING);
        if (deviceToken == null || deviceToken.length() == 0) {
            failed(LinkNextCloudClient.CLIENT_ACTION_AUTHENTICATION, LinkNextCloudClient.FAILED_REASON_FORBIDDEN);
            state(LinkNextCloudClient.CLIENT_STATE_DISCONNECTED);
            return;
        }
        synchronized (REGISTERED) {
            REGISTERED.put(client, cloud);
        }
        state(LinkNextCloudClient.CLIENT_STATE_REGISTERED);
    }

    /**
     * One DEVICE_STATUS event per uuid of the colon-separated list: the device's last discovery
     * packet, or NOT_FOUND for a device that never announced itself.
     */
    @Implementation
    protected int nativeGetDeviceStatus(String uuids) {
        CloudStandIn cloud = cloudOf(client);
        if (cloud == null || destroyed) {
            return -1;
        }
        for (String uuid : uuids.split(":")) {
            DeviceStatus status = new DeviceStatus();
            byte[] packet = cloud.announcement(uuid);
            if (packet != null) {
                status.type = DeviceStatus.TYPE_LINKNEXT_SERVICE_DISCOVERY;
                status.uuid = uuid;
                status.statusString = Base64.encodeToString(packet, Base64.NO_WRAP);
            } else {
                status.type = DeviceStatus.TYPE_STATUS_CODE;
                status.statusCode = DeviceStatus.CODE_NOT_FOUND;
                status.uuid = uuid;
            }
            Native.report(client, "ClientEventCallback", LinkNextCloudClient.CLIENT_EVENT_DEVICE_STATUS, status);
        }
        return 0;
    }

    /** Leaves the cloud; no callback follows. */
    @Implementation
    protected void nativeDestroy() {
        destroyed = true;
        synchronized (REGISTERED) {
            REGISTERED.remove(client);
        }
    }

    private void state(int state) {
        Native.report(client, "ClientStateChangedCallback", state);
    }

    private void failed(int action, int reason) {
        Native.report(client, "ClientActionFailedCallback", action, reason);
    }
}
