package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.jsonparser.ArchiveJsonParser;
import com.quavofen.ndconnect.util.NetworkClient;

import java.io.IOException;

public class ArchiveCommands {
    public ArchiveCommands() {
    }

    /**
     * Type 10 selects the cube URL. Type 7 and every other value, including unknown ones, fall
     * back to the plug URL.
     */
    public ArchiveJsonParser.ArchiveResponse fetchArchive(NetworkClient client, int type) throws IOException {
        String baseUrl;
        switch (type) {
            case 7:
                baseUrl = "https://archive.cloud.example/plug/";
                break;
            case 10:
                baseUrl = "https://archive.cloud.example/cube/";
                break;
            default:
                baseUrl = "https://archive.cloud.example/plug/";
                break;
        }
        return (ArchiveJsonParser.ArchiveResponse) client.fetchJsonFromUrl(baseUrl, new ArchiveJsonParser());
    }
}
