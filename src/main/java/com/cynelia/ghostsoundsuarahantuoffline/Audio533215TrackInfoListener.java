/*
 * Receives the result of a track-info request for one AudioItem and copies it into the Audio533215
 * activity, after removing dialog 3 and stopping the request. Title and path always come from the
 * item; artist, album and genre come from the result.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533215TrackInfoListener implements TrackInfoCallback
{
	Audio533215TrackInfoListener(Audio533215 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio533215.stopTrackInfoRequest(this.outer);
		this.outer.trackName = this.item.title;
		// A null trackInfo blanks artist, album and genre, the same values
		// Audio533215FallbackRunnable uses; comment is blanked in both cases.
		if (trackInfo != null)
		{
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
			this.outer.genre = trackInfo.genre;
		}
		else
		{
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		this.outer.comment = "";
		this.outer.trackPath = this.item.path;
		Audio533215.updateTrackInfo(this.outer);
		this.outer.infoReady = true;
		// Controls are refreshed after infoReady is set here, whereas Audio533215FallbackRunnable
		// refreshes them before updating the fields.
		Audio533215.refreshControls(this.outer);
		this.outer.showDialog(2);
	}

	final Audio533215 outer;
	final AudioItem item;
}
