package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Download callback bound to one item. Results go to the static onTrackDownloaded together with
 * the owner.
 */
final class Audio533217DownloadListener implements TrackDownloader.DownloadCallback {
	final Audio533217 owner;
	final AudioItem item;

	Audio533217DownloadListener(Audio533217 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult downloadResult) {
		// Any kept message reaches the result through owner.trackErrorMessage, not through this
		// listener.
		Audio533217.onTrackDownloaded(owner, item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String message, final int code) {
		// Codes -3 and -1 record the message and fall through to return; -2 and any other code
		// do nothing.
		switch (code) {
		case -3:
		case -1:
			owner.trackErrorMessage = message;
		case -2:
			return;
		}
	}
}
