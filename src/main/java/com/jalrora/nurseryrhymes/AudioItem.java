/*
 * Holds one playlist track: its uri, its display text and a TrackType that decides whether it is
 * an asset, a downloadable remote file or a live stream. Identity goes by uri alone through
 * isSameAs and areSame. The Parcelable part writes and reads every field in one fixed order.
 */
package com.jalrora.nurseryrhymes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or a web URL
 * for live streams and remote files. Parcelable, so it can travel in intents and bundles.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track. The names are the strings of the *_track_types array resources.
	 */
	public enum TrackType {
		/** A file shipped in the APK assets, under the playlist folder. */
		ASSET,
		/** A remote file that can be downloaded to the cache. */
		REMOTE,
		/** A live stream; it is never downloaded. */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/** The "no item" sentinel; it matches no item, not even itself. */
	private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, so items built here always have a type for writeToParcel to
		// name.
		this.trackType = trackType != null ? trackType : TrackType.ASSET;
	}

	public static AudioItem none() {
		return NONE;
	}

	/** True when both are non-null and name the same track; see isSameAs. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null a gives false at once; a null b is handled by isSameAs.
		return a != null && a.isSameAs(b);
	}

	/** Items are the same track when their uris are equal; a null uri matches nothing. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Remote files can be downloaded to the cache; assets and live streams cannot. */
	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	/** True when the uri is a web URL, which is worth showing in shared text. */
	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	// =========================== Parcelable ===========================

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads in exactly this order; a new field has to go in at the same place
		// in both.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// valueOf throws IllegalArgumentException for a name this enum lacks, so both sides of
			// a parcel need the same TrackType constants.
			AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
			// artist, album and year are not constructor arguments, so they are set afterwards.
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
