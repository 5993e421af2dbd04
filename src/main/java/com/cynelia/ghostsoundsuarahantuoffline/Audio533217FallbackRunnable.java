package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Fallback when no track info is available: shows dialog 2 with only the title and path.
 */
final class Audio533217FallbackRunnable implements Runnable {
	final Audio533217 owner;
	final AudioItem item;
	Audio533217FallbackRunnable(Audio533217 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio533217.stopTrackInfoRequest(owner);
		// Here refreshControls runs before the fields are filled in, while in
		// Audio533217TrackInfoListener it runs after them.
		Audio533217.refreshControls(owner);
		// The title and path come from the item. Every other slot is blanked, so no earlier
		// track's values remain.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoExtra = "";
		owner.infoPath = item.path;
		Audio533217.updateTrackInfo(owner);
		// Set only after updateTrackInfo, just before dialog 2.
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
