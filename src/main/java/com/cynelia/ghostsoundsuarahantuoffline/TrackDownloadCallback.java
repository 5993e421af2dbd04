package com.cynelia.ghostsoundsuarahantuoffline;

final class TrackDownloadCallback
implements TrackDownloader.DownloadCallback
{
	final Audio533216 activity;
	final AudioItem item;

	TrackDownloadCallback(Audio533216 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String message, int code)
	{
		// Only the codes -3 and -1 record the message on the activity; all other codes are
		// ignored.
		if (code == -3 || code == -1)
			activity.trackErrorMessage = message;
	}
	@Override
	public final void onDownloadResult( DownloadResult result )
	{
		// This passes on the item given at construction, so each download reports back for its own
		// track.
		activity.onTrackDownloaded( item, result );
	}
}
