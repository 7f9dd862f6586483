/*
 * Receives Paho completion callbacks for one MQTT operation and records the outcome on the
 * matching MqttConnection. The constructor fixes the action, the client id and the format
 * parameters. onSuccess and onFailure switch on the action to a private handler, which looks the
 * connection up in MqttConnectionRegistry and does nothing if none is found. Handlers set the
 * connection's status, append readable history lines and call recordHistory with params[0] as the
 * topic; each of these fires the connection's property-change listeners.
 */
package com.quavofen.ndconnect.mqttclient;

import android.content.Context;
import android.util.Log;

import com.quavofen.ndconnect.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttActionListener implements IMqttActionListener {

    private Context context;
    private MqttAction action;
    private String clientId;
    /**
     * Format arguments for the result strings. params[0] is also the topic passed to
     * recordHistory, so listeners for publish, subscribe and unsubscribe need at least one value.
     */
    private String[] params;

    public MqttActionListener(Context context, MqttAction action, 
            String clientId, String... params) {
        this.context = context;
        this.action = action;
        this.clientId = clientId;
        this.params = params;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        switch (action) {
            case CONNECT:
                onConnectSuccess();
                break;
            case DISCONNECT:
                onDisconnectSuccess();
                break;
            case SUBSCRIBE:
                onSubscribeSuccess();
                break;
            case UNSUBSCRIBE:
                onUnsubscribeSuccess();
                break;
            case PUBLISH:
                onPublishSuccess();
                break;
        }
    }

    /**
     * Records a successful publish for topic params[0], which stamps that topic's last-activity
     * time; no history line is appended.
     */
    private void onPublishSuccess() {
        // The lookup uses the clientId given at construction; a null result skips all recording.
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        context.getString(R.string.toast_pub_success, params);
        if(conn!=null){
            conn.recordHistory("PUBLISH", params[0], true);
        }
    }

    private void onSubscribeSuccess() {
        Log.d("ActionListener", "subscribe(): success");
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        String text = context.getString(R.string.toast_sub_success, params);
        if(conn!=null){
            conn.appendHistory(text);
            conn.recordHistory("SUBSCRIBE", params[0], true);
        }
    }

    private void onUnsubscribeSuccess() {
        Log.d("ActionListener", "unsubscribe(): success");
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        String text = context.getString(R.string.toast_sub_success, params);
        if(conn!=null){
            conn.appendHistory(text);
            conn.recordHistory("UNSUBSCRIBE", params[0], true);
        }
    }

    /**
     * Sets DISCONNECTED, which notifies status listeners, and appends the localized disconnect
     * text.
     */
    private void onDisconnectSuccess() {
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        if(conn!=null){
            conn.setStatus(ConnectionStatus.DISCONNECTED);
            conn.appendHistory(context.getString(R.string.toast_disconnected));
        }        
    }

    /**
     * CONNECTED status makes both isConnected and isActive return true.
     */
    private void onConnectSuccess() {
        Log.d("ActionListener", "connect(): connected");
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        if(conn!=null){
            conn.setStatus(ConnectionStatus.CONNECTED);
            conn.appendHistory("Client Connected");
        }
    }

    @Override
    public void onFailure(IMqttToken token, Throwable th) {
        switch (action) {
            case CONNECT:
                onConnectFailure(th);
                break;
            case DISCONNECT:
                onDisconnectFailure(th);
                break;
            case SUBSCRIBE:
                onSubscribeFailure(th);
                break;
            case UNSUBSCRIBE:
                onUnsubscribeFailure(th);
                break;
            case PUBLISH:
                onPublishFailure(th);
                break;
        }
    }

    /**
     * A failed publish appends a history line and records the attempt with success false, which
     * still updates the topic's last-activity time.
     */
    private void onPublishFailure(Throwable th) {
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        String text = context.getString(R.string.toast_pub_failed, params);
        if(conn!=null){
            conn.appendHistory(text);
            conn.recordHistory("PUBLISH", params[0], false);
        }         
    }

    private void onSubscribeFailure(Throwable th) {
        Log.d("ActionListener", "subscribe(): exception");
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        String text = context.getString(R.string.toast_sub_failed, params);
        if(conn!=null){
            conn.appendHistory(text);
            conn.recordHistory("SUBSCRIBE", params[0], false);
        }       
    }

    private void onUnsubscribeFailure(Throwable th) {
        Log.d("ActionListener", "subscribe(): exception");
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        String text = context.getString(R.string.toast_sub_failed, params);
        if(conn!=null){
            conn.appendHistory(text);
            conn.recordHistory("UNSUBSCRIBE", params[0], false);
        }        
    }

    /**
     * A failed disconnect still marks the connection DISCONNECTED and appends a fixed history
     * line.
     */
    private void onDisconnectFailure(Throwable th) {
        MqttConnection conn = MqttConnectionRegistry.getInstance(context)
                .getConnection(clientId);
        if(conn!=null){
            conn.setStatus(ConnectionStatus.DISCONNECTED);
            conn.appendHistory("Disconnect Failed - an error occured");
        }          
    }

    /**
     * Logs the Paho reason code and cause when the throwable is an MqttException, then sets ERROR,
     * which isActive treats as inactive.
     */
    private void onConnectFailure(Throwable th) {
        if (th instanceof MqttException) {
            MqttException ex = (MqttException) th;
            Log.e("ActionListener", "connect error: code = " + ex.getReasonCode() + ", " + ex.getCause());
        }
        MqttConnection conn = MqttConnectionRegistry.getInstance(context).getConnection(clientId);
        if(conn!=null){
            conn.setStatus(ConnectionStatus.ERROR);
            conn.appendHistory("Client failed to connect");
        }
    }
}
