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
    // Clears dialog 3 and any pending lookup before filling the fields. A null trackInfo leaves
    // artist, album and year empty, and shoutcast is always cleared.
    owner.removeDialog(3);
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
    // Art and every field are set before showDialog(2) is called.
    owner.loadTrackArt();
    owner.showingTrackInfo = true;
    owner.hideMediaButtons();
    owner.showDialog(2);

  }
}
