/*
 * Stand-in for the native part of com.quavofen.cloudclient.TcpProxyOverTcpRelayCall (relay tunnel of
 * the native cloud client libraries, not available): a Robolectric shadow, named in
 * robolectric.properties. A call to a device the CloudStandIn knows opens a loopback TCP proxy to it
 * and reports CALLING, RELAY_CONNECTING, IN_CALL; an unknown device, or a relay server set as out of
 * reach, fails the call (then FAILED).
 */
package standin.cloud;

import com.quavofen.cloudclient.LinkNextCloudClient;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TcpProxyOverTcpRelayCall.class)
public class ShadowTcpProxyOverTcpRelayCall {

    @RealObject
    private TcpProxyOverTcpRelayCall call;
    private LinkNextCloudClient client;
    private int devicePort;
    private LoopbackProxy proxy;

    @Implementation
    protected void nativeCreate(LinkNextCloudClient cloudClient, int devicePort) {
        this.client = cloudClient;
        this.devicePort = devicePort;
    }

    @Implementation
    protected void nativeCall(String deviceId, String secret) {
        state(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_CALLING);
        CloudStandIn cloud = ShadowLinkNextCloudClient.cloudOf(client);
        Integer target = cloud == null ? null : cloud.targetPort(deviceId, devicePort);
        if (target == null) {
            fail(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CALL,
                    TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_NOT_FOUND);
            return;
        }
        state(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_RELAY_CONNECTING);
        if (!cloud.relayServer()) {
            fail(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CONNECT_RELAY_SERVER,
                    TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_CONNECT_OVER_RETRY_COUNT);
            return;
        }
        try {
            proxy = LoopbackProxy.open(target);
        } catch (IOException e) {
            fail(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CREATE_PROXY,
                    TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_PROXY_SERVER_CREATE_ERROR);
            return;
        }
        state(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_IN_CALL);
    }

    @Implementation
    protected int nativeGetProxyServerPort() {
        return proxy == null ? 0 : proxy.port();
    }

    /** Closes the proxy; no callback follows. */
    @Implementation
    protected void nativeDestroy() {
        if (proxy != null) {
            proxy.close();
            proxy = null;
        }
    }

    private void state(int state) {
        Native.report(call, "CallStateChangedCallback", state);
    }

    private void fail(int action, int reason) {
        Native.report(call, "CallActionFailedCallback", action, reason);
        state(TcpProxyOverTcpRelayCall.TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED);
    }
}
