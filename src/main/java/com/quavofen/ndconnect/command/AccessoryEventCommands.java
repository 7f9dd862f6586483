/*
 * Builds JSON request bodies for the accessory event endpoint and posts them through
 * NetworkClient.postBody. Every request carries the fixed query pair command_type=accessory and
 * sub_command_type=accessory_event. The three methods differ only in the "method" field of the
 * body and in the parser handed to postBody, whose result is cast to the return type. Reading and
 * setting the update interval both use method "update_interval", and a request is a set only when
 * the body also carries an "update_interval" number.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.jsonparser.GenericJsonParser;
import com.quavofen.ndconnect.jsonparser.ThermoDataJsonParser;
import com.quavofen.ndconnect.jsonparser.UpdateIntervalJsonParser;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccessoryEventCommands {
    public AccessoryEventCommands() {
    }

    public ThermoDataJsonParser.ThermoAggregationData getThermoAggregation(
            NetworkClient client, String host, String email, String password,
            String accessoryId, String serviceType, String characteristicType,
            long startTime, long endTime, long interval
    ) throws UnauthorizedException, IOException {
        // fetch thermo aggregation
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "accessory_event");
        // Locale.ROOT keeps the %d numbers in ASCII digits whatever the device locale. The three
        // strings are placed between quotes without escaping, so they must hold no quote or
        // backslash for the body to stay valid JSON. For example, startTime 100, endTime 200 and
        // interval 60 give "time_start":100, "time_end":200, "interval":60.
        String payload = String.format(Locale.ROOT,
                "{\"method\":\"aggregate\", \"accessory_id\":\"%s\", \"srv_type\":\"%s\", \"char_type\":\"%s\", \"time_start\":%d, \"time_end\":%d, \"interval\":%d}",
                accessoryId, serviceType, characteristicType, startTime, endTime, interval
        );
        return (ThermoDataJsonParser.ThermoAggregationData) client.postBody(host, email, password, parameters, payload, new ThermoDataJsonParser());
    }

    public UpdateIntervalJsonParser.UpdateIntervalResponse getUpdateInterval(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException {
        // fetch accessory update_interval
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "accessory_event");
        String payload = "{\"method\":\"update_interval\"}";
        return (UpdateIntervalJsonParser.UpdateIntervalResponse) client.postBody(host, email, password, parameters, payload, new UpdateIntervalJsonParser());
    }

    public Boolean setUpdateInterval(NetworkClient client, String host, String email, String password, int interval) throws UnauthorizedException, IOException {
        // set accessory update_interval
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "accessory_event");
        String payload = String.format(Locale.ROOT, "{\"method\":\"update_interval\", \"update_interval\":%d}", interval);
        return (Boolean) client.postBody(host, email, password, parameters, payload, new GenericJsonParser());
    }
}
