package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533215FallbackRunnable implements Runnable
{
	final Audio533215 outer;
	final AudioItem item;

	Audio533215FallbackRunnable(Audio533215 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio533215.access$4600(outer);
		Audio533215.access$4800(outer);
		outer.trackName = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.trackPath = item.path;
		Audio533215.access$4400(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
