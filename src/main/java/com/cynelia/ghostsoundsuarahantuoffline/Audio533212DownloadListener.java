package com.cynelia.ghostsoundsuarahantuoffline;

import com.cynelia.ghostsoundsuarahantuoffline.TrackDownloader.DownloadCallback;

/**
 * The screen's download callback for one request, bound to the item it was started for.
 */
final class Audio533212DownloadListener implements DownloadCallback
{
	/**
	 * The item is captured at creation, so each result is reported for the item its download began
	 * with, even after another selection.
	 */
	final AudioItem item;
	final Audio533212 audio;
	
	Audio533212DownloadListener(final Audio533212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadError(final String message, final int code) {
		// Only codes -3 and -1 keep their message for the activity; other codes are ignored.
		if (code == -3 || code == -1) {
			this.audio.trackErrorMessage = message;
		}
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult result) {
		// A message kept by onDownloadError reaches the result through the activity's
		// trackErrorMessage field.
		this.audio.onTrackDownloaded(this.item, result);
	}
}
