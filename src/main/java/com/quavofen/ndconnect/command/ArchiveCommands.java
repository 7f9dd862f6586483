package com.quavofen.ndconnect.command;

import android.preference.PreferenceManager;

import com.quavofen.ndconnect.jsonparser.ArchiveJsonParser;
import com.quavofen.ndconnect.util.NetworkClient;

import java.io.IOException;

public class ArchiveCommands {
    public ArchiveCommands() {
    }

    /**
     * Type 10 selects the cube URL. Type 7 and every other value, including unknown ones, fall
     * back to the plug URL. The archive host is the setting "archive_url".
     */
    public ArchiveJsonParser.ArchiveResponse fetchArchive(NetworkClient client, int type) throws IOException {
        String baseUrl;
        String host = PreferenceManager.getDefaultSharedPreferences(client.getContext())
                .getString("archive_url", "https://archive.cloud.example/");
        switch (type) {
            case 7:
                baseUrl = host + "plug/";
                break;
            case 10:
                baseUrl = host + "cube/";
                break;
            default:
                baseUrl = host + "plug/";
                break;
        }
        return (ArchiveJsonParser.ArchiveResponse) client.fetchJsonFromUrl(baseUrl, new ArchiveJsonParser());
    }
}
