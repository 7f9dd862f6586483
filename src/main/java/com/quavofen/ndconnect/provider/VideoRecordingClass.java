/*
 * Carries a recording between screens as a Parcelable. setRecording copies a parsed hub entry in,
 * writeToParcel flattens it, and the Parcel constructor rebuilds it through CREATOR. Reads and
 * writes must follow the same field order, and the event ids travel as one long array.
 */
package com.quavofen.ndconnect.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One hub recording handed from the event list to the recording detail screen: local row id,
 * the hub's video id, the file url (a path on the hub), size, length in ms, start time, bookmark
 * and the ids of the events it shows.
 */
public class VideoRecordingClass implements Parcelable {
	/**
	 * A raw, unparameterised creator that Android looks up by this name when unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new VideoRecordingCreator();

	public String hostUid;
	public long id;
	public long recordId;
	public String url;
	public long size;
	public int duration;
	public long startTime;
	public boolean bookmarked;
	public List<Long> eventIds = new ArrayList<Long>();

	public VideoRecordingClass() {
	}

	public VideoRecordingClass(Parcel in) {
		hostUid = in.readString();
		id = in.readLong();
		recordId = in.readLong();
		url = in.readString();
		size = in.readLong();
		duration = in.readInt();
		startTime = in.readLong();
		// The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
		bookmarked = in.readInt() != 0;
		// Reads the array written by writeLongArray and boxes each element into eventIds, which
		// starts empty.
		long[] ids = in.createLongArray();
		for (long eventId : ids) {
			eventIds.add(eventId);
		}
	}

	public void setRecording(String hostUid, RecordingListJsonParser.RecordingVideo video) {
		this.hostUid = hostUid;
		this.id = video._id;
		this.recordId = video.video_id;
		this.url = video.url;
		this.size = video.size;
		this.duration = video.length;
		this.startTime = video.timestamp;
		this.bookmarked = video.bookmark;
		// A fresh list replaces any earlier ids, and a missing associated_events leaves it empty
		// rather than null.
		this.eventIds = new ArrayList<Long>();
		if (video.associated_events != null) {
			this.eventIds.addAll(video.associated_events);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hostUid);
		dest.writeLong(id);
		dest.writeLong(recordId);
		dest.writeString(url);
		dest.writeLong(size);
		dest.writeInt(duration);
		dest.writeLong(startTime);
		dest.writeInt(bookmarked ? 1 : 0);
		// The ids are unboxed into a primitive array, so a null list or a null element throws
		// here.
		long[] ids = new long[eventIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = eventIds.get(i);
		}
		dest.writeLongArray(ids);
	}
}
