/*
 * Fallback that opens the Audio374825 track info dialog using only the item's own title and
 * description. It closes the progress dialog, stops any running lookup, hides the controls bar and
 * sets every info field. Only then does it call showDialog, whose prepare step reads those fields.
 */
package com.jalrora.nurseryrhymes;

// Shows the track info dialog without fetched track info
final class Audio374825_ShowInfoRunnable implements Runnable {
	final Audio374825 activity;
	final AudioItem item;

	Audio374825_ShowInfoRunnable(Audio374825 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio374825.DIALOG_GETTING_INFO);
		activity.cancelGetTrackInfo();
		activity.hideMediaButtons();

		// Fields are blanked, not left as they are, so values from an earlier track never appear
		// in the info dialog.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadTrackArt();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio374825.DIALOG_TRACK_INFO);
	}
}
