/*
 * Issues the info queries as fetchXml requests with command_type=info, each paired with the XML
 * parser for its reply. Sub_command_type nextdrive yields a DeviceInfo, storage yields a list of
 * StorageInfo, and disc yields a DiscInfo. Results are cast straight to the method's return type,
 * so a parser returning another type makes the cast throw ClassCastException.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;
import com.quavofen.ndconnect.xmlparser.NextDriveInfoXmlParser;
import com.quavofen.ndconnect.xmlparser.DiscInfo;
import com.quavofen.ndconnect.xmlparser.DiscInfoXmlParser;
import com.quavofen.ndconnect.xmlparser.StorageInfo;
import com.quavofen.ndconnect.xmlparser.StorageInfoXmlParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class InfoCommands {
    public InfoCommands() {
    }

    public DeviceInfo getDeviceInfo(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "info");
        parameters.put("sub_command_type", "nextdrive");
        return (DeviceInfo) client.fetchXml(host, email, password, parameters, new NextDriveInfoXmlParser());
    }

    public List<StorageInfo> getStorageInfo(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "info");
        parameters.put("sub_command_type", "storage");
        // The cast checks only that a List came back; the StorageInfo element type rests on
        // StorageInfoXmlParser.
        return (List<StorageInfo>) client.fetchXml(host, email, password, parameters, new StorageInfoXmlParser());
    }

    public DiscInfo getDiscInfo(NetworkClient client, String host, String email, String password, String target) throws UnauthorizedException, IOException, XmlPullParserException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "info");
        parameters.put("sub_command_type", "disc");
        // Target is the only parameter that varies per call here; the other two queries send no
        // target.
        parameters.put("target", target);
        return (DiscInfo) client.fetchXml(host, email, password, parameters, new DiscInfoXmlParser());
    }
}
