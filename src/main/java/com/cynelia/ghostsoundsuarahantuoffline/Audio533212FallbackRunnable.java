/*
 * UI-thread fallback for a failed tag read. It closes dialog 3, ends the request, and opens dialog
 * 2 with only the item's title and path; the other fields are blank.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533212FallbackRunnable implements Runnable
{
	final AudioItem item;
	final Audio533212 audio;
	
	Audio533212FallbackRunnable(final Audio533212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		this.audio.refreshUi();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoFileName = this.item.path;
		// This must come before showDialog(2), because dialog 2's first build reads the stored
		// fields.
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
