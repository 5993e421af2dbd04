/*
 * Fills the activity's track fields from the AudioItem alone: title and path come from the item,
 * while artist, album, genre and comment are blanked.
 */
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
		Audio533215.stopTrackInfoRequest(outer);
		Audio533215.refreshControls(outer);
		outer.trackName = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.trackPath = item.path;
		Audio533215.updateTrackInfo(outer);
		// Set after updateTrackInfo and before dialog 2 is shown.
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
