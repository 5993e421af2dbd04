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
	public final void onDownloadResult(DownloadResult er)
	{
		Audio533215.access$2700(outer, item, er);
	}

	@Override
	public final void onDownloadError(String message, int code)
	{
		if ((code == -3) || (code == -1))
			outer.errorText = message;
	}
}
