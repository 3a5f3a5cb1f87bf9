/*
 * Carries the result of a live-stream status lookup for one item back to Audio374825. A result
 * goes to showTrackInfo, which fills and opens the info dialog. An error may record the stream URL
 * in lastBadHtml.
 */
package com.jalrora.nurseryrhymes;

// Receives a live stream's status for the track info dialog
final class Audio374825_PlaylistListener implements PlaylistEvents.PlaylistListener {
	final Audio374825 activity;
	final AudioItem item;

	Audio374825_PlaylistListener(Audio374825 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onPlaylistResult(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUrl, int errCode) {
		// Only codes -3 and -1 keep the stream URL; other errors leave lastBadHtml unchanged.
		if (errCode == -3 || errCode == -1)
			activity.lastBadHtml = streamUrl;
	}
}
