package com.jalrora.nurseryrhymes;

import android.widget.Toast;

final class Audio375005_ErrorRunnable implements Runnable {

  final Audio375005 owner;

  Audio375005_ErrorRunnable(final Audio375005 theOwner) {
    owner = theOwner;
  }

  @Override
  public final void run() {
    // Closes the getting-info dialog and shows the unable_to_get_track_info text as a long toast.
    owner.removeDialog(Audio375005.DIALOG_GETTING_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
