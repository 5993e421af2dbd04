/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2 after closing dialog
 * 3 and stopping the request. Title and path always come from the item.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533217TrackInfoListener implements TrackInfoCallback {
	final Audio533217 owner;
	final AudioItem item;
	Audio533217TrackInfoListener(Audio533217 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio533217.stopTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null result leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum  = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoExtra = "";
		owner.infoPath = item.path;
		Audio533217.updateTrackInfo(owner);
		owner.trackInfoLoaded = true;
		// Controls are refreshed only after the fields are set and marked loaded.
		Audio533217.refreshControls(owner);
		owner.showDialog(2);
	}
}
