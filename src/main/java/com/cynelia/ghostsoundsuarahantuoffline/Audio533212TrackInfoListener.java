/*
 * Receives tags read on the worker thread, once back on the UI thread. It closes dialog 3, ends
 * the request, and copies artist, album and year into the screen. It blanks the comment and uses
 * the item's path as the file name. Last, it marks the track ready, refreshes Download and opens
 * dialog 2. A null info blanks the three tag fields instead of keeping a previous track's.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533212TrackInfoListener implements TrackInfoCallback
{
	final AudioItem item;
	final Audio533212 audio;
	
	Audio533212TrackInfoListener(final Audio533212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		this.audio.infoTitle = this.item.title;
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoComment = "";
		this.audio.infoFileName = this.item.path;
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoLoaded = true;
		this.audio.refreshUi();
		this.audio.showDialog(2);
	}
}
