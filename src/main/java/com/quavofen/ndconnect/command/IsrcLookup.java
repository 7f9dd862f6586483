package com.quavofen.ndconnect.command;

import android.preference.PreferenceManager;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.xmlparser.IsrcResultParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class IsrcLookup {
    public IsrcLookup() {
    }

    public String lookupIsrc(NetworkClient client, String code) throws IOException, XmlPullParserException {
        // code is appended to the MusicBrainz ISRC path as is, so it must already be URL-safe. The
        // lookup host is the setting "isrc_url".
        String host = PreferenceManager.getDefaultSharedPreferences(client.getContext())
                .getString("isrc_url", "http://musicbrainz.org");
        return (String) client.fetchXmlFromUrl(host + "/ws/2/isrc/" + code, new IsrcResultParser());
    }
}
