/*
 * Posts JSON bodies for recordings and accessory events through NetworkClient.postBody with
 * command_type=accessory. The sub_command_type is video_recording for recording requests and
 * accessory_event for event lookups. Each method builds its body by string formatting, picks the
 * JSON parser matching the reply and casts that parser's result to the return type. ID lists are
 * written as JSON arrays, either by org.json's JSONArray or, for accessory events, by joining the
 * IDs by hand.
 */
package com.quavofen.ndconnect.command;

import android.util.Log;

import com.quavofen.ndconnect.jsonparser.AccessoryEventJsonParser;
import com.quavofen.ndconnect.jsonparser.RecordingFullJsonParser;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser;
import com.quavofen.ndconnect.jsonparser.VideoBookmarkJsonParser;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class VideoRecordingCommands {
    public VideoRecordingCommands() {
    }

    public List<RecordingListJsonParser.RecordingVideo> listRecordings(
            NetworkClient client, String host, String email, String password,
            long startTime, long endTime, int limit, SortOrder sort
    ) throws UnauthorizedException, IOException {
        // Get recording list
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "video_recording");
        // Only ASC maps to "asc"; DESC and a null sort both fall through to "desc".
        String sortStr = sort == SortOrder.ASC ? "asc" : "desc";
        // Locale.ROOT keeps the %d numbers in ASCII digits. With startTime 10, endTime 20 and
        // limit 50, the body holds "time_start":10,"time_end":20 and "limit":50.
        String paramstr = String.format(Locale.ROOT,
                "{\"time_start\":%d,\"time_end\":%d,\"method\":\"get\", \"order\":\"%s\", \"limit\":%d}",
                startTime, endTime, sortStr, limit
        );
        return (List<RecordingListJsonParser.RecordingVideo>) client.postBody(host, email, password, parameters, paramstr, new RecordingListJsonParser());
    }

    public List<RecordingFullJsonParser.RecordingVideoFull> getRecordingsFull(
            NetworkClient client, String host, String email, String password, List<Long> idArray
    ) throws UnauthorizedException, IOException {
        // Get recording list with associated_events_type=full
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "video_recording");
        // JSONArray turns the Long list into JSON text, so IDs 1 and 2 become [1,2] and fill the
        // %s directly.
        JSONArray jsonArray = new JSONArray(idArray);
        String paramstr = String.format(
                "{\"id_array\":%s, \"method\":\"get\", \"associated_events_type\":\"full\"}",
                jsonArray.toString()
        );
        return (List<RecordingFullJsonParser.RecordingVideoFull>) client.postBody(host, email, password, parameters, paramstr, new RecordingFullJsonParser());
    }

    public List<AccessoryEventJsonParser.AccessoryEvent> getAccessoryEvents(
            NetworkClient client, String host, String email, String password, Long[] idArray
    ) throws UnauthorizedException, IOException {
        // Get multiple accessory events
        StringBuilder ids = new StringBuilder(20480);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "accessory_event");
        // Joins the IDs with commas and no spaces, so {5, 9} gives "5,9" and the body
        // "id_array":[5,9]. An empty array gives [], and String.valueOf writes a null element as
        // null.
        for (int i = 0; i < idArray.length; i++) {
            if (i > 0) {
                ids.append(",");
            }
            ids.append(String.valueOf(idArray[i]));
        }
        String paramstr = String.format(
                "{\"method\":\"get\", \"id_array\":[%s], \"order\":\"desc\"}",
                ids.toString()
        );
        return (List<AccessoryEventJsonParser.AccessoryEvent>) client.postBody(host, email, password, parameters, paramstr, new AccessoryEventJsonParser());
    }

    public boolean bookmarkRecordings(NetworkClient client, String host, String email, String password, List<Long> idArray, boolean value) throws UnauthorizedException, IOException {
        // Bookmark recordings
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "accessory");
        parameters.put("sub_command_type", "video_recording");
        // %b writes the flag as true or false, so the body reads "value":true or "value":false.
        String paramstr = String.format(
                "{\"id_array\":%s, \"method\":\"bookmark\", \"value\":%b}",
                new JSONArray(idArray).toString(), value
        );
        VideoBookmarkJsonParser parser = new VideoBookmarkJsonParser();
        // The full request body is written to the debug log under the tag Debug before posting.
        Log.d("Debug", "bookmarkVideoRecording():" + paramstr);
        return (Boolean) client.postBody(host, email, password, parameters, paramstr, parser);
    }
}
