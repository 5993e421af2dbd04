package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533217DownloadListener implements TrackDownloader.DownloadCallback {
	final Audio533217 owner;
	final AudioItem item;

	Audio533217DownloadListener(Audio533217 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult downloadResult) {
		Audio533217.access$2700(owner, item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String url, final int errorFlag) {
		// Codes -3 and -1 record the failed url and fall through to return; -2 and any other code
		// do nothing.
		switch (errorFlag) {
		case -3:
		case -1:
			owner.failedUrl = url;
		case -2:
			return;
		}
	}
}
