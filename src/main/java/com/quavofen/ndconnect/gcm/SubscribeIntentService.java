/*
 * Sends one subscription request to the push gateway for each intent and reports the outcome on
 * the EventBus. onHandleIntent copies the extras into fields, sendSubscription builds a JSON body
 * from those fields and posts it, and afterwards a SubscribeEvent carrying the extras and the
 * result is posted. The fields are overwritten for every intent. IntentService handles intents one
 * at a time on its worker thread, so each request sees only its own extras.
 */
package com.quavofen.ndconnect.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quavofen.ndconnect.util.NdLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeIntentService extends IntentService {

    private String action;
    private String receiverUuid;
    private String thingUuid;
    private String[] thingEventTypes;
    private String thing;

    public SubscribeIntentService() {
        super("SubscribeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {   // bypass NULL pointer exception

            action = intent.getStringExtra("action");
            receiverUuid = intent.getStringExtra("receiver_uuid");
            thingUuid = intent.getStringExtra("thing_uuid");
            // thing_event_type is a String array extra and thing is JSON array text. Either may be
            // absent, which leaves the field null and changes the body that is sent.
            thingEventTypes = intent.getStringArrayExtra("thing_event_type");
            thing = intent.getStringExtra("thing");

            NdLog.logDebug("SubscribeIntentService", "onHandleIntent(): things=" + thing);

            boolean result = false;
            try {
                // The event is posted after sendSubscription finishes. If one of the
                // caught exceptions is thrown, the event reports false.
                result = sendSubscription();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SubscribeEvent event = new SubscribeEvent(this, action, receiverUuid, thingUuid, thingEventTypes, result);
            EventBus.getDefault().post(event);
        }
    }

    private boolean sendSubscription() throws PackageManager.NameNotFoundException, IOException, JSONException
    {
        boolean result = false;
        StringBuilder eventTypeString = new StringBuilder(32);

        HttpClient client = HttpClientFactory.createHttpClient();
        HttpPost post = new HttpPost(HttpClientFactory.getPushGatewayUrl(this));

        JSONObject data = new JSONObject();
        // org.json drops a key whose value is null, so a missing action or receiver_uuid extra is
        // left out of the body rather than sent as null.
        data.put("action", action);
        data.put("receiver_uuid", receiverUuid);

        // thing_uuid goes out only together with an event type list. Types {"a","b"} give
        // "thing_event_type":["a","b"] alongside thing_uuid.
        if (null != thingEventTypes) {
            JSONArray types = new JSONArray();
            for (String thingEventType : thingEventTypes) {
                types.put(thingEventType);

                eventTypeString.append(thingEventType);
                eventTypeString.append("\t");
            }

            data.put("thing_uuid", thingUuid);
            data.put("thing_event_type", types);

            NdLog.logDebug("SubscribeIntentService", "subcriptToServer():"
                    + thingUuid + ", thing_event_type:" + types.toString());
        }

        if (null != thing) {
            // The thing extra is parsed here, so text that is not a JSON array throws
            // JSONException and the request is never sent.
            JSONArray jsonThing = new JSONArray(thing);
            data.put("thing", jsonThing);

            NdLog.logDebug("SubscribeIntentService", "subcriptToServer():"
                    + thingUuid + ", thing:" + jsonThing.toString());
        }


        StringEntity input = new StringEntity(data.toString());
        post.setEntity(input);

        HttpResponse response = client.execute(post);
        int sc = response.getStatusLine().getStatusCode();

        if (200 == sc) {
            String returnJson = EntityUtils.toString(response.getEntity());
            NdLog.logDebug("SubscribeIntentService", "Response:" + returnJson);

            // A reply that is not JSON throws JSONException, so the event reports false.
            JSONObject json = new JSONObject(returnJson);
            // Success needs both a 200 status and a true "success" field. optBoolean treats a
            // missing field as false.
            result = json.optBoolean("success");
        } else {
            NdLog.logDebug("SubscribeIntentService", "subcriptToPushServer(): Failed:" + sc);
        }

        return result;
    }
}
