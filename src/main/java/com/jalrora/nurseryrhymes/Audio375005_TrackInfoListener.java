package com.jalrora.nurseryrhymes;

final class Audio375005_TrackInfoListener implements TrackInfoListener {

  final Audio375005 owner;
  final AudioItem item;

  Audio375005_TrackInfoListener(final Audio375005 theOwner, final AudioItem audioItem) {
    owner = theOwner;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Clears the getting-info dialog and any pending lookup before filling the fields. A null trackInfo leaves
    // artist, album and year empty, and shoutcast is always cleared.
    owner.removeDialog(Audio375005.DIALOG_GETTING_INFO);
    owner.cancelGetTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Art and every field are set before the info dialog is shown.
    owner.loadTrackArt();
    owner.showingTrackInfo = true;
    owner.hideMediaButtons();
    owner.showDialog(Audio375005.DIALOG_TRACK_INFO);

  }
}
