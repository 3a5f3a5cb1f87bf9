/*
 * Receives the tags that a file or asset lookup read for one Audio374825 item, copies them into
 * the screen's track info fields and opens the info dialog. A null TrackInfo, which
 * AssetMetadataTask delivers on failure, still opens the dialog, showing only the title and
 * description.
 */
package com.jalrora.nurseryrhymes;

// Shows the track info dialog once the track info has been fetched
final class Audio374825_TrackInfoListener implements TrackInfoListener {
	final Audio374825 activity;
	final AudioItem item;

	Audio374825_TrackInfoListener(Audio374825 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first and the info dialog shown last, once every field is set.
		activity.removeDialog(Audio374825.DIALOG_GETTING_INFO);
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
		// clears it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArt();

		activity.showingTrackInfo = true;
		activity.hideMediaButtons();
		activity.showDialog(Audio374825.DIALOG_TRACK_INFO);
	}
}
