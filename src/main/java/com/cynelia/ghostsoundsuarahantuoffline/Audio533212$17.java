package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * Fallback when track info cannot be fetched: it shows the same dialog with only the item's own
 * title and file name.
 */
final class Audio533212$17 implements Runnable
{
	final AudioItem val$item;
	final Audio533212 this$0;
	
	Audio533212$17(final Audio533212 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.refreshUi();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoFileName = this.val$item.path;
		this.this$0.updateTrackInfoViews();
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
