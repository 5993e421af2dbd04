/*
 * Forwards a track download's outcome to Audio533215: a result goes to its static
 * onTrackDownloaded together with the item, while an error only stores its message in errorText,
 * and just for codes -3 and -1.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533215DownloadListener implements TrackDownloader.DownloadCallback
{
	final Audio533215 outer;
	final AudioItem item;

	Audio533215DownloadListener(Audio533215 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		Audio533215.onTrackDownloaded(outer, item, result);
	}

	@Override
	public final void onDownloadError(String message, int code)
	{
		if ((code == -3) || (code == -1))
			outer.errorText = message;
	}
}
