/*
 * Fallback that opens the Audio374960 track info dialog using only the item's own title and
 * description. It closes the progress dialog, stops any running lookup, hides the controls bar and
 * sets every info field. Only then does it call showDialog, whose prepare step reads those fields.
 */
package com.jalrora.nurseryrhymes;

// Shows the track info dialog without fetched track info
final class Audio374960_ShowInfoRunnable implements Runnable {
	final Audio374960 activity;
	final AudioItem item;

	Audio374960_ShowInfoRunnable(Audio374960 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio374960.DIALOG_GETTING_INFO);
		activity.cancelGetTrackInfo();
		activity.hideMediaButtons();

		// Fields are blanked, not left as they are, so values from an earlier track never appear
		// in the track info dialog.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArt();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio374960.DIALOG_TRACK_INFO);
	}
}
