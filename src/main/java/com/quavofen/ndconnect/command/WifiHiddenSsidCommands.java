/*
 * Reads and sets the hidden SSID setting through fetchXml, with command_type=wifi and
 * sub_command_type=hidden_ssid for both requests. The read parses the reply into a HiddenSsidInfo.
 * The write differs only by adding "value" and parsing a success flag with DoneOrFailedXmlParser,
 * and nothing here checks or converts the value string before it is sent.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DoneOrFailedXmlParser;
import com.quavofen.ndconnect.xmlparser.HiddenSsidInfo;
import com.quavofen.ndconnect.xmlparser.HiddenSsidXmlParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class WifiHiddenSsidCommands {
    public WifiHiddenSsidCommands() {
    }

    public HiddenSsidInfo getHiddenSsid(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // fetch hidden_ssid status
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "hidden_ssid");
        return (HiddenSsidInfo) client.fetchXml(host, email, password, parameters, new HiddenSsidXmlParser());
    }

    public boolean setHiddenSsid(NetworkClient client, String host, String email, String password, String value) throws UnauthorizedException, IOException, XmlPullParserException {
        // update hidden_ssid status
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "hidden_ssid");
        parameters.put("value", value);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }
}
