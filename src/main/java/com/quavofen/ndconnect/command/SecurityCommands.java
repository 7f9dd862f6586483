/*
 * Sends the device's security commands as fetchXml requests with command_type=security, parsing
 * replies into a success flag or an info object. Several requests carry a "password" parameter
 * that differs from the password given to fetchXml. The latter is the login credential passed with
 * host and email, while the parameter holds an old password or a security code. Guest access is
 * read and written under the same sub_command_type, guest_access, and a request counts as a write
 * only when it adds "value".
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.AssociationInfo;
import com.quavofen.ndconnect.xmlparser.AssociationXmlParser;
import com.quavofen.ndconnect.xmlparser.AuthenticationInfo;
import com.quavofen.ndconnect.xmlparser.AuthenticationXmlParser;
import com.quavofen.ndconnect.xmlparser.DoneOrFailedXmlParser;
import com.quavofen.ndconnect.xmlparser.GuestAccessInfo;
import com.quavofen.ndconnect.xmlparser.GuestAccessXmlParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SecurityCommands {
    public SecurityCommands() { }

    public boolean setPassword(
            NetworkClient client, String host, String email, String password,
            String mode, String newPassword, String oldPassword
    ) throws UnauthorizedException, IOException, XmlPullParserException {
        // change password
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "security");
        parameters.put("sub_command_type", "set_password");
        parameters.put("target", mode);
        parameters.put("new_password", newPassword);
        // Here the "password" parameter is the current password being replaced, sent alongside
        // new_password; the password argument serves only as the credential for the request.
        parameters.put("password", oldPassword);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public AssociationInfo associateDevice(NetworkClient client, String host, String email, String password, String uuid, String securityCode) throws UnauthorizedException, IOException, XmlPullParserException {
        // associate mobile device
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "security");
        parameters.put("sub_command_type", "associate");
        parameters.put("uuid", uuid);
        // The security code travels as "password", paired with the uuid of the device to
        // associate.
        parameters.put("password", securityCode);
        return (AssociationInfo) client.fetchXml(host, email, password, parameters, new AssociationXmlParser());
    }

    public GuestAccessInfo getGuestAccess(NetworkClient client, String host, String email, String password) throws UnauthorizedException, IOException, XmlPullParserException {
        // get guest access
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "security");
        parameters.put("sub_command_type", "guest_access");
        return (GuestAccessInfo) client.fetchXml(host, email, password, parameters, new GuestAccessXmlParser());
    }

    public boolean setGuestAccess(NetworkClient client, String host, String email, String password, String value) throws UnauthorizedException, IOException, XmlPullParserException {
        // set guest access
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "security");
        parameters.put("sub_command_type", "guest_access");
        parameters.put("value", value);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    /**
     * Unlike the other methods, this one passes a token where they pass the login password, so
     * fetchXml gets email and token as credentials and the security code rides in the "password"
     * parameter.
     */
    public AuthenticationInfo authenticate(NetworkClient client, String host, String email, String token, String securityCode) throws UnauthorizedException, IOException, XmlPullParserException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "security");
        parameters.put("sub_command_type", "authenticate");
        parameters.put("password", securityCode);
        return (AuthenticationInfo) client.fetchXml(host, email, token, parameters, new AuthenticationXmlParser());
    }
}
