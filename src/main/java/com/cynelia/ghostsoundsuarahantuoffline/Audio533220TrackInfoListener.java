/*
 * Handles a track info reply for Audio533220: it closes dialog 3, stops the request, fills the
 * track fields from the item and the returned info, refreshes display and controls, and opens
 * dialog 2.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533220TrackInfoListener implements TrackInfoCallback {

	final Audio533220 outer;
	final AudioItem item;

	Audio533220TrackInfoListener(Audio533220 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio533220.stopTrackInfoRequest(outer);
		outer.trackTitle = item.title;
		// A null trackInfo leaves artist, album and genre blank, just as the fallback runnable
		// does; the comment is blank in both cases.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audio533220.refreshDisplay(outer);
		outer.showTrackInfo = true;
		// The controls are refreshed after the display refresh here, whereas the Runnable fallback
		// refreshes them before.
		Audio533220.refreshControls(outer);
		outer.showDialog(2);
	}

}
