/*
 * Receives playlist lookup events for one audio item on behalf of Audio375005. A result is passed
 * with that item to showTrackInfo, and certain error codes record the failing stream URL.
 */
package com.jalrora.nurseryrhymes;

final class Audio375005_PlaylistListener implements PlaylistEvents.PlaylistListener {

  final Audio375005 owner;
  final AudioItem item;

  Audio375005_PlaylistListener(final Audio375005 theOwner, final AudioItem audioItem) {
    owner = theOwner;
    item = audioItem;
  }

  @Override
  public final void onPlaylistResult(final StreamInfo streamInfo) {
    owner.showTrackInfo(item, streamInfo);

  }

  @Override
  public final void onError(final String streamUrl, final int queryResult) {
    // Only query results -3 and -1 store the stream's URL. Other codes leave lastBadHtml unchanged.
    if (queryResult == -3 || queryResult == -1) {
      owner.lastBadHtml = streamUrl;
    }
  }

}
