package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.xmlparser.IsrcResultParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class IsrcLookup {
    public IsrcLookup() {
    }

    public String lookupIsrc(NetworkClient client, String code) throws IOException, XmlPullParserException {
        // code is appended to the MusicBrainz ISRC path as is, so it must already be URL-safe.
        return (String) client.fetchXmlFromUrl("http://musicbrainz.org/ws/2/isrc/" + code, new IsrcResultParser());
    }
}
