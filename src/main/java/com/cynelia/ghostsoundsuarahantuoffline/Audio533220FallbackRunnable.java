/*
 * Fills the Audio533220 track fields from the item alone, leaving artist, album, genre and comment
 * blank, after closing dialog 3 and stopping the request, then refreshes the display and opens
 * dialog 2.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533220FallbackRunnable implements Runnable {

	final Audio533220 outer;
	final AudioItem item;

	Audio533220FallbackRunnable(Audio533220 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio533220.stopTrackInfoRequest(outer);
		Audio533220.refreshControls(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audio533220.refreshDisplay(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}

}
