/*
 * Stand-in for the native part of com.quavofen.cloudclient.TcpProxyOverUdpCall (peer-to-peer tunnel of
 * the native cloud client libraries, not available): a Robolectric shadow, named in
 * robolectric.properties. A call to a device the CloudStandIn knows opens a loopback TCP proxy to it
 * and reports CALLING, PICKED_UP, HOLE_PUNCHED, IN_CALL; when the device is unknown or hole punching
 * fails it reports the failed action, then FAILED.
 */
package standin.cloud;

import com.quavofen.cloudclient.LinkNextCloudClient;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TcpProxyOverUdpCall.class)
public class ShadowTcpProxyOverUdpCall {

    @RealObject
    private TcpProxyOverUdpCall call;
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
        state(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_CALLING);
        CloudStandIn cloud = ShadowLinkNextCloudClient.cloudOf(client);
        Integer target = cloud == null ? null : cloud.targetPort(deviceId, devicePort);
        if (target == null) {
            fail(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_ACTION_CALL,
                    TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_FAILED_REASON_NOT_FOUND);
            return;
        }
        state(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_CALL_PICKED_UP);
        if (!cloud.holePunching()) {
            fail(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_ACTION_PUNCH_HOLE,
                    TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_FAILED_REASON_CAN_NOT_CREATE_STUN_MAPPED_PORT);
            return;
        }
        state(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_HOLE_PUNCHED);
        try {
            proxy = LoopbackProxy.open(target);
        } catch (IOException e) {
            fail(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_ACTION_CREATE_TCP_PROXY_TUNNEL,
                    TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_FAILED_REASON_PROXY_SERVER_CREATE_ERROR);
            return;
        }
        state(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL);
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
        state(TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_FAILED);
    }
}
