/*
 * Sends the device's system commands with command_type=system: reset, firmware upload, device
 * name, eject, and get/set pairs for debug, signaling_dns and upload_url. All but updateFirmware
 * go through fetchXml and cast the parsed reply, using DoneOrFailedXmlParser for every change and
 * a dedicated parser for each read. In each get/set pair both requests share one sub_command_type
 * and only the setter adds "value", so dropping that parameter turns a set into a read.
 * updateFirmware instead uploads a file through NetworkClient.uploadFile and reports progress
 * through a FirmwareProgressListener.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DataUploadUrlXmlParser;
import com.quavofen.ndconnect.xmlparser.DebugInfo;
import com.quavofen.ndconnect.xmlparser.DebugXmlParser;
import com.quavofen.ndconnect.xmlparser.DoneOrFailedXmlParser;
import com.quavofen.ndconnect.xmlparser.SignalingDnsXmlParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SystemCommands {
    public SystemCommands() {
    }

    public boolean resetToDefault(NetworkClient client, String host, String email, String password, String devicePassword) throws UnauthorizedException, IOException, XmlPullParserException {
        // reset default
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "reset_to_default");
        // devicePassword goes in the "password" parameter, separate from the password argument
        // that fetchXml uses as the login credential for the request.
        parameters.put("password", devicePassword);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public boolean updateFirmware(
            NetworkClient client, String host, String email, String password,
            String devicePassword, File file, FirmwareProgressCallback progressCallback
    ) throws IOException, XmlPullParserException {
        // Update firmware
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "firmware_update");
        parameters.put("password", devicePassword);
        // The firmware file is sent like a file upload, but the device password is its only extra
        // parameter, so no name, time or target accompanies it; uploadFile returns the boolean
        // directly.
        return client.uploadFile(
                host, email, password, parameters, file,
                new DoneOrFailedXmlParser(), new FirmwareProgressListener(this, progressCallback));
    }

    public boolean setDeviceName(NetworkClient client, String host, String email, String password, String name) throws UnauthorizedException, IOException, XmlPullParserException {
        // set device name
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "device_name");
        // The new name travels as "value", the same parameter the setters below use.
        parameters.put("value", name);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }


    public boolean ejectDevice(NetworkClient client, String host, String email, String password, String target) throws UnauthorizedException, IOException, XmlPullParserException {
        // eject device
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "eject");
        // target is passed through unchanged; nothing here checks it.
        parameters.put("target", target);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public DebugInfo getDebugInfo(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // get debug
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "debug");
        // This is the read form of the debug command: without "value", the reply is parsed into a
        // DebugInfo instead of a success flag.
        return (DebugInfo) client.fetchXml(host, email, password, parameters, new DebugXmlParser());
    }

    public boolean setDebugValue(NetworkClient client, String host, String email, String password, String value) throws UnauthorizedException, IOException, XmlPullParserException {
        // set debug level value
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "debug");
        parameters.put("value", value);
        // Uses the same sub_command_type as getDebugInfo; the added value is the debug level to
        // set, sent as a string.
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public String getSignalingDns(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // get signaling_dns
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "signaling_dns");
        return (String) client.fetchXml(host, email, password, parameters, new SignalingDnsXmlParser());
    }

    public boolean setSignalingDns(NetworkClient client, String host, String email, String password, String value) throws UnauthorizedException, IOException, XmlPullParserException {
        // set signaling_dns
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "signaling_dns");
        parameters.put("value", value);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public String getUploadUrl(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "upload_url");
        // Returns the upload URL string that DataUploadUrlXmlParser extracts from the reply;
        // setUploadUrl writes it under the same sub_command_type.
        return (String) client.fetchXml(host, email, password, parameters, new DataUploadUrlXmlParser());
    }

    public boolean setUploadUrl(NetworkClient client, String host, String email, String password, String value) throws UnauthorizedException, IOException, XmlPullParserException {
        // set upload_url
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "system");
        parameters.put("sub_command_type", "upload_url");
        parameters.put("value", value);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }
}
