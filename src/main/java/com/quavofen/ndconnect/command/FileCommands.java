/*
 * Wraps the device's file commands as NetworkClient requests, and each method except downloadFile
 * builds a parameter map with command_type=file and a sub_command_type naming the operation, with
 * "target" carrying the caller's mode. Listing, create, rename and remove go through fetchXml,
 * where DirectoryListXmlParser or DoneOrFailedXmlParser turns the XML reply into a list or a
 * success flag. Transfers go through NetworkClient.downloadFile and uploadFile, with the caller's
 * DownloadProgressCallback wrapped in a DownloadProgressListener or an UploadProgressListener. The
 * two EXIF thumbnail methods send identical parameters: one fetches the thumbnail into a cache
 * file, the other returns the string buildApiUrl forms from them.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DirectoryListXmlParser;
import com.quavofen.ndconnect.xmlparser.DoneOrFailedXmlParser;
import com.quavofen.ndconnect.xmlparser.FileEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class FileCommands {
    public FileCommands() {
    }

    public List<FileEntry> listFiles(NetworkClient client, String host, String email, String password, String path, String mode) throws UnauthorizedException, IOException, XmlPullParserException {
        // list files
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "list");
        parameters.put("name", path);
        parameters.put("target", mode);
        // The cast checks only that a List came back; its FileEntry element type rests on
        // DirectoryListXmlParser.
        return (List<FileEntry>) client.fetchXml(host, email, password, parameters, new DirectoryListXmlParser());
    }

    public boolean createFile(NetworkClient client, String host, String email, String password, String path, String mode) throws UnauthorizedException, IOException, XmlPullParserException {
        // create entry
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "create");
        parameters.put("name", path);
        // The creation time is sent as whole Unix seconds, so a currentTimeMillis of 12345678
        // becomes 12345 by integer division.
        parameters.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        parameters.put("target", mode);
        // Unboxing to boolean throws NullPointerException if the parser yields null instead of a
        // Boolean; the same holds for the rename and remove results.
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public boolean renameFile(NetworkClient client, String host, String email, String password, String oldPath, String newPath, String mode) throws UnauthorizedException, IOException, XmlPullParserException {
        // rename files
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "rename");
        // Rename is the one file command that names its paths with source and destination instead
        // of name.
        parameters.put("source", oldPath);
        parameters.put("destination", newPath);
        parameters.put("target", mode);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    public boolean deleteFile(NetworkClient client, String host, String email, String password, String path, String mode) throws UnauthorizedException, IOException, XmlPullParserException {
        // remove files
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "remove");
        parameters.put("name", path);
        parameters.put("target", mode);
        return (Boolean) client.fetchXml(host, email, password, parameters, new DoneOrFailedXmlParser());
    }

    /**
     * No parameter map is built here: the device path and local file go straight to
     * NetworkClient.downloadFile, and the File that call returns is passed back.
     */
    public File downloadFile(NetworkClient client, String host, String email, String password, String path, File file, DownloadProgressCallback progressCallback) throws IOException {
        // download file
        return client.downloadFile(host, email, password, path, file, new DownloadProgressListener(this, progressCallback));
    }

    public boolean uploadFile(NetworkClient client, String host, String email, String password, File file, String path, String mode, DownloadProgressCallback progressCallback) throws IOException, XmlPullParserException {
        // upload file
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "upload");
        parameters.put("name", path);
        // Sends the local file's modification time in seconds; File.lastModified gives 0 when the
        // file does not exist or cannot be read, which is then sent as "0".
        parameters.put("time", String.valueOf(file.lastModified() / 1000L));
        parameters.put("target", mode);
        // Unlike the fetchXml calls, uploadFile already returns a boolean, so no cast is needed;
        // UploadProgressListener forwards to the same DownloadProgressCallback type used for
        // downloads.
        return client.uploadFile(
                host, email, password, parameters, file, new DoneOrFailedXmlParser(),
                new UploadProgressListener(this, progressCallback)
        );
    }

    /**
     * Fetches the EXIF thumbnail through NetworkClient.downloadToCache and returns the File that
     * call gives back; no parser is involved.
     */
    public File getExifThumbnailFile(NetworkClient client, String host, String email, String password, String path, String mode) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "get_exif_thumbnail");
        parameters.put("name", path);
        parameters.put("target", mode);
        return client.downloadToCache(host, email, password, parameters);
    }

    /**
     * Returns the string NetworkClient.buildApiUrl forms from host, credentials and the same
     * parameters getExifThumbnailFile sends, without any parser.
     */
    public String getExifThumbnailData(NetworkClient client, String host, String email, String password, String path, String mode) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command_type", "file");
        parameters.put("sub_command_type", "get_exif_thumbnail");
        parameters.put("name", path);
        parameters.put("target", mode);
        return client.buildApiUrl(host, email, password, parameters);
    }
}
