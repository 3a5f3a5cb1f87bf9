/*
 * A Runnable that Audio374960 posts when track info cannot be shown. It removes the progress
 * dialog and shows a long error toast.
 */
package com.jalrora.nurseryrhymes;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Audio374960_ErrorRunnable implements Runnable {
	final Audio374960 activity;

	Audio374960_ErrorRunnable(Audio374960 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio374960.DIALOG_GETTING_INFO);
		// Only the progress dialog is removed; the track info fields stay unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
