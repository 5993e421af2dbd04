package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533212$16 implements TrackInfoCallback
{
	final AudioItem val$item;
	final Audio533212 this$0;
	
	Audio533212$16(final Audio533212 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The progress dialog (id 3) is removed first, so it never sits over the info dialog (id
		// 2) shown at the end.
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.infoTitle = this.val$item.title;
		// A null result still opens the dialog, showing the item's title and file name with blank
		// artist, album and year.
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoFileName = this.val$item.path;
		this.this$0.updateTrackInfoViews();
		this.this$0.trackInfoLoaded = true;
		this.this$0.refreshUi();
		this.this$0.showDialog(2);
	}
}
