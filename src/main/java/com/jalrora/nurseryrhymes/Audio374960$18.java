package com.jalrora.nurseryrhymes;

// Shows the track info dialog without fetched track info
final class Audio374960$18 implements Runnable {
	final Audio374960 activity;
	final AudioItem item;

	Audio374960$18(Audio374960 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio374960.access$5300(activity);
		Audio374960.access$5500(activity);

		// Fields are blanked, not left as they are, so values from an earlier track never appear
		// in dialog 2.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio374960.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
