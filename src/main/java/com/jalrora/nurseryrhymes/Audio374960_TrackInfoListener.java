/*
 * Receives the tags that a file or asset lookup read for one Audio374960 item, copies them into
 * the screen's track info fields and opens the info dialog. A null TrackInfo, which
 * AssetMetadataTask delivers on failure, still opens the dialog, showing only the title and
 * description.
 */
package com.jalrora.nurseryrhymes;

// Shows the track info dialog once the track info has been fetched
final class Audio374960_TrackInfoListener implements TrackInfoListener {
	final Audio374960 activity;
	final AudioItem item;

	Audio374960_TrackInfoListener(Audio374960 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first and the track info dialog is shown last, after every
		// field is set.
		activity.removeDialog(Audio374960.DIALOG_GETTING_INFO);
		activity.cancelGetTrackInfo();

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// With no track info these are blanked, so values from an earlier track never show.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		// The shoutcast text is only filled for live streams, so a file or asset track always
		// clears it here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArt();

		activity.showingTrackInfo = true;
		activity.hideMediaButtons();
		activity.showDialog(Audio374960.DIALOG_TRACK_INFO);
	}
}
