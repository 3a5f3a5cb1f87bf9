/*
 * Replaces the getting-info dialog with the track-info dialog for one item, using only its title
 * and description. It cancels any pending lookup, empties the artist, album, year and shoutcast
 * fields, and loads track art before showing the dialog.
 */
package com.jalrora.nurseryrhymes;

final class Audio375005_ShowInfoRunnable implements Runnable {

  final Audio375005 owner;
  final AudioItem item;

  Audio375005_ShowInfoRunnable(final Audio375005 theOwner, final AudioItem audioItem) {
    owner = theOwner;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio375005.DIALOG_GETTING_INFO);
    owner.cancelGetTrackInfo();
    owner.hideMediaButtons();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.loadTrackArt();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio375005.DIALOG_TRACK_INFO);

  }
}
