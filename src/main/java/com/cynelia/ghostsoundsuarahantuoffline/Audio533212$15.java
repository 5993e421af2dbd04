package com.cynelia.ghostsoundsuarahantuoffline;

import com.cynelia.ghostsoundsuarahantuoffline.TrackDownloader.DownloadCallback;

/**
 * The screen's download callback for one request, bound to the item it was started for.
 */
final class Audio533212$15 implements DownloadCallback
{
	final AudioItem val$item;
	final Audio533212 this$0;
	
	Audio533212$15(final Audio533212 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onDownloadError(final String message, final int code) {
		// Only codes -3 and -1 keep their message for the activity; other codes are ignored.
		if (code == -3 || code == -1) {
			this.this$0.expansionMessage = message;
		}
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult result) {
		this.this$0.handleExpansionResult(this.val$item, result);
	}
}
