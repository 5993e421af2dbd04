/*
 * Passes download results, with the item this listener was made for, to
 * Audio533220.onTrackDownloaded; error text is kept in trackErrorMessage only for codes -3 and -1,
 * others are dropped.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533220DownloadListener implements TrackDownloader.DownloadCallback {

	final Audio533220 outer;
	final AudioItem item;

	Audio533220DownloadListener(Audio533220 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audio533220.onTrackDownloaded(outer, item, result);
	}

	@Override
	public final void onDownloadError(String errorMessage, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			outer.trackErrorMessage = errorMessage;
		}
	}

}
