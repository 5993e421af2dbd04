package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533215$15 implements ItemSelector.ExpansionListener
{
	final Audio533215 outer;
	final AudioItem item;

	Audio533215$15(Audio533215 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onExpanded(ExpansionResult er)
	{
		Audio533215.access$2700(outer, item, er);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if ((code == -3) || (code == -1))
			outer.errorText = message;
	}
}
