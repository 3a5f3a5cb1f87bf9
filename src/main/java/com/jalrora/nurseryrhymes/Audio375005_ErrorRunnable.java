package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.widget.Toast;

final class Audio375005_ErrorRunnable implements Runnable {

  final Audio375005 owner;

  Audio375005_ErrorRunnable(final Audio375005 theOwner) {
    owner = theOwner;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows the unable_to_get_track_info text as a long toast, using owner as
    // the Context.
    owner.removeDialog(3);
    final Context context = owner;
    final int text = R.string.unable_to_get_track_info;
    final int duration = Toast.LENGTH_LONG;
    final Toast toast = Toast.makeText(context, text, duration);
    toast.show();
  }
}
