/*
 * Configures and inspects the device's Wi-Fi station mode through fetchXml requests with
 * command_type=wifi. setStaConfig sends the network settings and gets a success flag. startScan
 * and getScanResults are separate requests for do_scan and get_scan_result, and nothing here ties
 * one to the other. getWifiStatus parses the connection state into a WifiStatus.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DoneOrFailedXmlParser;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser;
import com.quavofen.ndconnect.xmlparser.WifiStatus;
import com.quavofen.ndconnect.xmlparser.WifiStatusXmlParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class WifiStaCommands {
    public WifiStaCommands() {
    }

    public boolean setStaConfig(
            NetworkClient client, String host, String email, String password,
            String ssid, String securityType, String wifiPassword, String bssid
    ) throws UnauthorizedException, IOException, XmlPullParserException {
        // set STA mode config
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "set_config");
        parameters.put("target", "sta");
        parameters.put("ssid", ssid);
        parameters.put("security", securityType);
        // This calls equals on securityType, so a null security type throws NullPointerException.
        // For "none" no passphrase is sent at all, and any other value sends wifiPassword as
        // given.
        if (!securityType.equals("none"))
            parameters.put("passphrase", wifiPassword);
        // Exactly one of scan_ssid and bssid is sent: with no bssid the request asks for
        // scan_ssid=1, otherwise the given bssid is sent instead.
        if (bssid == null)
            parameters.put("scan_ssid", "1"); // scan ssid firstly
        else
            parameters.put("bssid", bssid); // use bssid first
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public boolean startScan(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // scanning ssid
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "do_scan");
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public List<StaModeGetScanResultXmlParser.StaModeScanResult> getScanResults(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // get scanned ssids
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "get_scan_result");
        // The cast checks only that a List came back; its StaModeScanResult element type rests on
        // the parser.
        return (List<StaModeGetScanResultXmlParser.StaModeScanResult>) client.fetchXml(host, email, password, parameters, new StaModeGetScanResultXmlParser());
    }

    public WifiStatus getWifiStatus(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // get STA mode connected status
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "wifi");
        parameters.put("sub_command_type", "get_status");
        return (WifiStatus) client.fetchXml(host, email, password, parameters, new WifiStatusXmlParser());
    }
}
