// Stand-in for MediaInfo of Google Play services' cast API (com.google.android.gms.cast; not served by any registry).
package com.google.android.gms.cast;

/** A media item to play on a cast device: its address (content id), stream type, MIME type and metadata. */
public final class MediaInfo {
    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /**
         * Returns the item without checking it, unlike Play services, whose build throws
         * IllegalArgumentException for an empty content type or an invalid stream type.
         */
        public MediaInfo build() {
            return info;
        }
    }
}
